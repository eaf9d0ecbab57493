/*
 * Shows the board and move-display preferences and stores them when the back button is pressed.
 * onCreate loads the current values from preferencesManager into the radio buttons, check box and
 * spinners, and builds the example drawables and PGN scroll view. Theme and piece style are only
 * saved while paid settings are unlocked; otherwise an unlock button opens the purchase dialog.
 * onResume recreates the screen once an unlock happened after it was created, so the paid section
 * changes to its unlocked look.
 */
package com.pridelio.chessboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.adapters.PieceStyleSpinnerAdapter;
import com.pridelio.chessboard.adapters.ThemeSpinnerAdapter;
import com.pridelio.chessboard.drawables.BorderExampleDrawable;
import com.pridelio.chessboard.drawables.NoBorderExampleDrawable;

public class PreferencesActivity extends MyActivity {
    private Spinner mSpinnerPieceStyle;
    private Spinner mSpinnerTheme;
    private RadioButton mRadioButtonBorder;
    private CheckBox mCheckBoxPgn;
    /**
     * Snapshot taken in onCreate; onResume compares it with the current preference to detect a
     * purchase made meanwhile.
     */
    private boolean paidSettingsUnlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        setBorderToggles();
        setSpinnerPieceStyleContent();
        setSpinnerThemeContent();
        setButtonBackListener();
        setScrollViewScrollExample();

        paidSettingsUnlocked = preferencesManager.paidSettingsUnlocked();
        if(paidSettingsUnlocked) {
            stylePaidPreferencesLayout();
        } else {
            setButtonUnlockListener();
        }
    }

    private void setButtonUnlockListener() {
        findViewById(R.id.b_unlock_paid_preferences).setOnClickListener(v -> {
            Intent intentPurchase = new Intent(PreferencesActivity.this, PurchaseDialogActivity.class);
            // The extras carry resource ids rather than text; the purchase dialog resolves them
            // with getString.
            intentPurchase.putExtra(getString(R.string.extra_purchase_sku_resource), R.string.sku_paid_preferences);
            intentPurchase.putExtra(getString(R.string.extra_purchase_greeting_resource), R.string.textview_purchase_greeting_unlock);
            intentPurchase.putExtra(getString(R.string.extra_purchase_explanation_resource), R.string.textview_purchase_explanation_unlock);
            intentPurchase.putExtra(getString(R.string.extra_purchase_toast_resource), R.string.toast_purchase_unlock_customization);
            startActivity(intentPurchase);
        });
    }

    private void stylePaidPreferencesLayout() {
        LinearLayout llPaidPreferences = findViewById(R.id.ll_paid_preferences);
        // Removes the padding, background and margins of the paid section and hides its unlock
        // row, so the unlocked controls look like the rest of the screen.
        llPaidPreferences.setPadding(0, 0, 0, 0);
        llPaidPreferences.setBackground(null);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llPaidPreferences.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        llPaidPreferences.setLayoutParams(layoutParams);
        llPaidPreferences.findViewById(R.id.ll_unlock_paid_preferences).setVisibility(View.GONE);
    }

    private void setScrollViewScrollExample() {
        mCheckBoxPgn = findViewById(R.id.cb_enable_pgn_moves);
        mCheckBoxPgn.setChecked(preferencesManager.enabledPgnMove());
        LinearLayout llPgn = (LinearLayout) mCheckBoxPgn.getParent();
        llPgn.setOnClickListener(v -> mCheckBoxPgn.toggle());
        TextView textViewPgnScroll = findViewById(R.id.tv_pgn_example);
        // Each space in the example becomes two, widening the gaps between moves.
        String pgnExampleWithBlanks = textViewPgnScroll.getText().toString().replaceAll(" ", "  ");
        textViewPgnScroll.setText(pgnExampleWithBlanks);
        // Tapping the row or the example text toggles the check box as well as tapping the box
        // itself.
        textViewPgnScroll.setOnClickListener(v -> mCheckBoxPgn.toggle());
        HorizontalScrollView scrollview = findViewById(R.id.hsv_pgn_example);
        scrollview.setSmoothScrollingEnabled(false);
        // Posted so the scroll runs after layout, when the content width is known; with smooth
        // scrolling off the view jumps straight to the right end.
        scrollview.post(() -> scrollview.fullScroll(HorizontalScrollView.FOCUS_RIGHT));
    }

    private void setButtonBackListener() {
        View ibBack = findViewById(R.id.b_back_from_preferences);
        ibBack.setOnClickListener(v -> {
            // Nothing is written until this button is pressed, so leaving another way keeps the
            // old values.
            preferencesManager.setBoardBorderEnabled(mRadioButtonBorder.isChecked());
            preferencesManager.setPgnMovesEnabled(mCheckBoxPgn.isChecked());
            // The lookup is repeated here rather than using the snapshot, so an unlock during this
            // screen's lifetime also lets theme and piece style be saved.
            if(preferencesManager.paidSettingsUnlocked()) {
                preferencesManager.setActiveTheme((String) mSpinnerTheme.getSelectedItem());
                preferencesManager.setPieceStyle((String) mSpinnerPieceStyle.getSelectedItem());
            }
            finish();
        });
    }

    private void setSpinnerPieceStyleContent() {
        mSpinnerPieceStyle = findViewById(R.id.s_piece_style);
        PieceStyleSpinnerAdapter pieceStyleAdapter = new PieceStyleSpinnerAdapter(this);
        mSpinnerPieceStyle.setAdapter(pieceStyleAdapter);
        mSpinnerPieceStyle.setSelection(pieceStyleAdapter.getIndex(
                preferencesManager.getPieceStyle("merida")));
    }

    private void setSpinnerThemeContent() {
        mSpinnerTheme = findViewById(R.id.s_theme);
        ThemeSpinnerAdapter themeAdapter = new ThemeSpinnerAdapter(this);
        mSpinnerTheme.setAdapter(themeAdapter);
        mSpinnerTheme.setSelection(themeAdapter.getIndex(preferencesManager.getActiveTheme()));
    }

    private void setBorderToggles() {
        mRadioButtonBorder = findViewById(R.id.rb_border);
        boolean preferenceBoardBorderEnabled = preferencesManager.enabledBoardBorder();
        ImageView ivBorder = findViewById(R.id.iv_border);
        ImageView ivNoBorder = findViewById(R.id.iv_no_border);
        RadioButton radioButtonNoBorder = findViewById(R.id.rb_no_border);
        (preferenceBoardBorderEnabled ? mRadioButtonBorder : radioButtonNoBorder).toggle();
        // The drawables are created in posted tasks so getWidth returns the laid-out size; a
        // quarter of that width is passed to each drawable.
        ivBorder.post(() -> {
            BorderExampleDrawable borderExampleDrawable = new BorderExampleDrawable(
                    PreferencesActivity.this,  ivBorder.getWidth() / 4);
            ivBorder.setBackground(borderExampleDrawable);
        });
        ivNoBorder.post(() -> {
            NoBorderExampleDrawable noBorderExampleDrawable = new NoBorderExampleDrawable(
                    PreferencesActivity.this, ivNoBorder.getWidth() / 4);
            ivNoBorder.setBackground(noBorderExampleDrawable);
        });
        // Tapping an example image selects its radio button.
        ivBorder.setOnClickListener(v -> mRadioButtonBorder.toggle());
        ivNoBorder.setOnClickListener(v -> radioButtonNoBorder.toggle());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!paidSettingsUnlocked && preferencesManager.paidSettingsUnlocked()) {
            recreate();
        }
    }
}
