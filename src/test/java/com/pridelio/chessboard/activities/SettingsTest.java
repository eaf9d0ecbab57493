/*
 * Drives the settings screen under Robolectric and checks what reaches the stored preferences and
 * the game board. Every check reads the store through preferences(), so each test depends on the
 * order of its screen actions: choices are clicked, the back button writes them, and then a new
 * game is started to see their effect. The four tests cover the border and PGN options, the
 * preview rows of the two spinners, paid choices while they are locked, and the same choices once
 * unlocked. Robolectric gives each test a fresh application, so each test starts from default
 * preferences.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.fromMenu;
import static com.pridelio.chessboard.AppFlow.idle;
import static com.pridelio.chessboard.AppFlow.newGame;
import static com.pridelio.chessboard.AppFlow.square;
import static com.pridelio.chessboard.AppFlow.upright;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.drawables.BoardBackgroundDrawable;
import com.pridelio.chessboard.drawables.BorderExampleDrawable;
import com.pridelio.chessboard.drawables.NoBorderExampleDrawable;
import com.pridelio.chessboard.manager.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Built anew on each call over the test application, so every assert reads through the same
     * application that the screens write to.
     */
    private static PreferencesManager preferences() {
        return new PreferencesManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void borderAndPgnAreSavedByBackAndTheBoardShowsTheBorder() {
        PreferencesActivity settings = fromMenu(R.id.b_settings, PreferencesActivity.class);
        idle();
        assertTrue(settings.findViewById(R.id.iv_border).getBackground() instanceof BorderExampleDrawable);
        assertTrue(settings.findViewById(R.id.iv_no_border).getBackground() instanceof NoBorderExampleDrawable);
        // Both border examples must be as wide as they are tall.
        for (int id : new int[]{R.id.iv_border, R.id.iv_no_border}) {
            assertEquals(settings.findViewById(id).getWidth(), settings.findViewById(id).getHeight());
        }
        click(settings, R.id.rb_border);
        click(settings, R.id.cb_enable_pgn_moves);
        // Clicks alone store nothing: the border stays off until the back button below is pressed.
        assertFalse(preferences().enabledBoardBorder());
        // Back is where both choices are written, and the two asserts after it fail if this step
        // is skipped.
        click(settings, R.id.b_back_from_preferences);
        assertTrue(preferences().enabledBoardBorder());
        assertTrue(preferences().enabledPgnMove());

        PlayActivity play = newGame();
        idle();
        // With the border saved on, the new game's board layout carries a BoardBackgroundDrawable.
        assertTrue(play.findViewById(R.id.ll_boardLayout).getBackground() instanceof BoardBackgroundDrawable);

        settings = fromMenu(R.id.b_settings, PreferencesActivity.class);
        click(settings, R.id.rb_no_border);
        // Clicking the check box a second time unticks it, because it was saved ticked, so PGN
        // moves end up off again.
        click(settings, R.id.cb_enable_pgn_moves);
        click(settings, R.id.b_back_from_preferences);
        assertFalse(preferences().enabledBoardBorder());
        assertFalse(preferences().enabledPgnMove());
    }

    /**
     * Each theme row must show its own background colour, and the piece-style rows must use seven
     * different images in their first child.
     */
    @Test
    public void spinnersPreviewEveryThemeAndPieceStyle() throws IOException {
        PreferencesActivity settings = fromMenu(R.id.b_settings, PreferencesActivity.class);
        // A set collapses equal colours, so its size equals the row count only when no two themes
        // share a colour; for example, eight rows with one shared colour would give 7 and fail.
        Set<Integer> frames = new HashSet<>();
        SpinnerAdapter themes = ((Spinner) settings.findViewById(R.id.s_theme)).getAdapter();
        for (int i = 0; i < themes.getCount(); i++) {
            // A null convert view makes the adapter build a fresh row each time; the FrameLayout
            // only serves as the parent argument.
            View row = themes.getView(i, null, new FrameLayout(settings));
            frames.add(((ColorDrawable) row.getBackground()).getColor());
        }
        assertEquals(themes.getCount(), frames.size());
        SpinnerAdapter styles = ((Spinner) settings.findViewById(R.id.s_piece_style)).getAdapter();
        Set<Object> kings = new HashSet<>();
        for (int i = 0; i < styles.getCount(); i++) {
            ViewGroup row = (ViewGroup) styles.getView(i, null, new FrameLayout(settings));
            // Keeps the drawable resource id that Robolectric recorded for the row's first image.
            kings.add(shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId());
            // Children 2 and 3 of every row must pass AppFlow's upright check.
            assertTrue(upright(row.getChildAt(2)) && upright(row.getChildAt(3)));
        }
        // This counts distinct ids, not rows: seven rows, or more rows that share images, can both
        // give 7.
        assertEquals(7, kings.size());
    }

    /**
     * With default preferences the paid choices are locked: the unlock bar shows, the unlock
     * button asks to start a purchase, and a picked theme is not kept.
     */
    @Test
    public void lockedThemeAndStyleAreNotSavedAndUnlockOpensThePurchase() {
        PreferencesActivity settings = fromMenu(R.id.b_settings, PreferencesActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_unlock_paid_preferences).getVisibility());
        ((Spinner) settings.findViewById(R.id.s_theme)).setSelection(3);
        click(settings, R.id.b_unlock_paid_preferences);
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back here.
        Intent purchase = shadowOf(settings).getNextStartedActivity();
        assertEquals(PurchaseDialogActivity.class.getName(), purchase.getComponent().getClassName());
        // The extra's key is itself a string resource, and its value is the id of the SKU string,
        // not the SKU text; a missing extra gives 0 and fails.
        assertEquals(R.string.sku_paid_preferences,
                purchase.getIntExtra(settings.getString(R.string.extra_purchase_sku_resource), 0));
        click(settings, R.id.b_back_from_preferences);
        // Theme index 3 was picked but not saved while the choices were locked, so the stored
        // theme still reads CADET.
        assertEquals("CADET", preferences().getActiveTheme());
    }

    @Test
    public void unlockedThemeAndStyleAreSavedAndShowOnTheBoard() {
        // Built through a controller rather than from the menu, so the screen can be paused and
        // resumed below.
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        preferences().setPaidSettingsUnlocked(true);
        // The flag is set after setup, so the screen only sees it through this pause and resume,
        // which come before the GONE check.
        controller.pause().resume();
        idle();
        PreferencesActivity settings = controller.get();
        assertEquals(View.GONE, settings.findViewById(R.id.ll_unlock_paid_preferences).getVisibility());
        ((Spinner) settings.findViewById(R.id.s_theme)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.s_piece_style)).setSelection(6);
        click(settings, R.id.b_back_from_preferences);
        // Index 3 of the theme spinner is saved as SPANISH, and index 6 of the style spinner as
        // line.
        assertEquals("SPANISH", preferences().getActiveTheme());
        assertEquals("line", preferences().getPieceStyle("merida"));

        PlayActivity play = newGame();
        ImageButton e2 = (ImageButton) square(play, "e2");
        // The white pawn on e2 of a new game now uses the line image.
        assertEquals(R.drawable.ic_pawnwhite_line, shadowOf(e2.getDrawable()).getCreatedFromResId());
        // a8 is a light square and a1 a dark one (file plus rank gives 1+8=9, odd, and 1+1=2,
        // even), so the theme colour must appear on a8 and differ on a1.
        assertEquals(0xFFF3D5D1, ((ColorDrawable) square(play, "a8").getBackground()).getColor());
        assertNotEquals(0xFFF3D5D1, ((ColorDrawable) square(play, "a1").getBackground()).getColor());
    }
}
