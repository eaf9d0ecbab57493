/*
 * Collects the game options for a new, continued or custom game and starts PlayActivity with them.
 * The start mode comes from the launching intent and decides which controls are hidden in
 * onCreate. On a play press the check boxes and spinner are read, the clock time and, for a custom
 * game, the first-move side are written to row 1 of the custom_game table, and the values are
 * passed on as intent extras. For continued or custom games without removed ads, a loaded
 * interstitial is shown first and PlayActivity starts only once it is closed.
 */
package com.pridelio.chessboard.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.adsandbilling.AdManager;
import com.pridelio.chessboard.data.OccupiersDbHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PlayerInputActivity extends MyActivity {
    /**
     * Values of the start-mode extra; the intent's value is compared with them to pick which
     * controls are shown and whether an ad may appear.
     */
    private static final int NEW_GAME = 0;
    private static final int CONTINUE_GAME = 1;
    private static final int CUSTOM_GAME = 2;

    private CheckBox mCheckBoxShowPossibleMoves;
    private CheckBox mCheckBoxAskForMoveConfirmation;
    private CheckBox mCheckBoxSinglePlayerView;
    private CheckBox mCheckBoxUseChessClock;
    private Spinner mSpinner;
    private ToggleButton mToggleButton;

    /**
     * Filled from the views only when play is pressed, so they hold nothing meaningful before
     * that.
     */
    boolean showPossibleMoves;
    boolean askForMoveConfirmation;
    boolean singlePlayerView;
    boolean useChessClock;
    int startMode;
    int turnFirstMove;
    int spinnerResult;

    private boolean adsRemoved;
    private InterstitialAd mInterstitialAd;
    private OccupiersDbHelper dbHelper;
    private SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_input);

        Intent startIntent = getIntent();
        // With no extra in the intent the screen behaves as a new game.
        startMode = startIntent.getIntExtra(getString(R.string.extra_play_startmode_int), NEW_GAME);

        adsRemoved = preferencesManager.adsRemoved();
        mCheckBoxShowPossibleMoves = findViewById(R.id.cb_showpossiblemoves);
        mCheckBoxAskForMoveConfirmation = findViewById(R.id.cb_ask_for_move_confirmation);
        mCheckBoxSinglePlayerView = findViewById(R.id.cb_singleplayerview);
        mCheckBoxUseChessClock = findViewById(R.id.cb_usechessclock);
        mSpinner = findViewById(R.id.spinner);
        mToggleButton = findViewById(R.id.toggleButton);
        TextView tvFirstMoveText = findViewById(R.id.tv_firstmoveto);
        TextView tvClockTimeText = findViewById(R.id.tv_clocktime);
        TextView tvUseChessClockText = findViewById(R.id.tv_usechessclock);

        dbHelper = new OccupiersDbHelper(this);
        // Kept open while the screen is shown; the play listener closes it after each write and
        // reopens it on a later press.
        database = dbHelper.getWritableDatabase();

        // A new game never shows an ad, so the interstitial is only fetched for the other modes.
        // This matches the check in the play listener. mInterstitialAd stays null otherwise.
        if(!adsRemoved && startMode != NEW_GAME) {
            mInterstitialAd = AdManager.getInstance(this).getInputInterstitial();
        }

        // 1 is the value a checked toggle produces (see its listener). It is only written to the
        // database in CUSTOM_GAME mode.
        turnFirstMove = 1;

        ImageButton ibBack = findViewById(R.id.b_back_from_input);
        // Closing the helper here and again in onDestroy happens on every back press, since finish
        // leads to onDestroy.
        ibBack.setOnClickListener(v -> {
            dbHelper.close();
            finish();
        });
        ImageButton ibPlay = findViewById(R.id.b_play);

        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are read at press time, so changes made after the screen opened are
                // included.
                showPossibleMoves = mCheckBoxShowPossibleMoves.isChecked();
                askForMoveConfirmation = mCheckBoxAskForMoveConfirmation.isChecked();
                singlePlayerView = mCheckBoxSinglePlayerView.isChecked();
                useChessClock = mCheckBoxUseChessClock.isChecked();
                // The spinner holds only the integers of items below, so parsing succeeds. The
                // value is in minutes.
                spinnerResult = Integer.parseInt(mSpinner.getSelectedItem().toString());

                // Only the keys put here are changed by the update, so other columns of the
                // custom_game row keep their values.
                ContentValues values = new ContentValues();
                if(startMode == CUSTOM_GAME) {
                    values.put("turn", turnFirstMove);
                }
                // Example: 15 minutes gives 15 * 60 * 1000 = 900000 ms. The largest choice, 60,
                // gives 3600000, which fits in an int. -1 marks a game without a clock.
                int clockTime = useChessClock ? spinnerResult * 60 * 1000 : -1; //milliseconds
                // Both sides get the same starting time.
                values.put("whitetime", clockTime);
                values.put("blacktime", clockTime);
                // The database is closed below after each press, so a second press has to reopen
                // it.
                if (!database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                // Only runs for a custom game or a clock. Only the row with _ID 1 is changed.
                if(startMode == CUSTOM_GAME || useChessClock) {
                    database.update("custom_game", values, " _ID = 1 ", null);
                }
                database.close();

                Intent playIntent = new Intent(PlayerInputActivity.this, PlayActivity.class);
                // Every launch carries the start mode and the three display options.
                playIntent.putExtra(getString(R.string.extra_play_startmode_int), startMode);
                playIntent.putExtra(getString(R.string.extra_play_show_possible_moves_boolean), showPossibleMoves);
                playIntent.putExtra(getString(R.string.extra_play_ask_for_move_confirmation_boolean), askForMoveConfirmation);
                playIntent.putExtra(getString(R.string.extra_play_single_player_view), singlePlayerView);
                // With no clock the clock extras are left out entirely.
                if(useChessClock) {
                    playIntent.putExtra(getString(R.string.extra_play_uses_chess_clock_boolean), useChessClock);
                    playIntent.putExtra(getString(R.string.extra_play_chess_clock_minutes_int), spinnerResult);
                }
                // Any of these cases skips the ad and opens the game at once, including when no
                // interstitial was fetched.
                if(adsRemoved || startMode == NEW_GAME || mInterstitialAd == null) {
                    startActivity(playIntent);
                    finish();
                } else {
                    // An interstitial that is not loaded yet is not waited for; the game opens
                    // immediately in the else branch.
                    if(mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // A fresh ad request is made on the same object before leaving,
                                // then the game starts once the ad is dismissed.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                startActivity(playIntent);
                                finish();
                            }
                        });
                    } else {
                        startActivity(playIntent);
                        finish();
                    }
                }
            }
        });

        // Checked gives 1 and black text, unchecked gives 0 and white text; the value is only
        // stored for a custom game.
        mToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mToggleButton.setTextColor(getResources().getColor(isChecked ?
                    R.color.trueBlack : R.color.trueWhite));
            turnFirstMove = isChecked ? 1 : 0;
        });

        // A custom game keeps every control. A new game hides only the first-move toggle; a
        // continued game also hides the clock controls, with the clock check box made invisible
        // rather than gone so it keeps its space.
        if(startMode == NEW_GAME) {
            mToggleButton.setVisibility(View.GONE);
            tvFirstMoveText.setVisibility(View.GONE);
        } else if (startMode == CONTINUE_GAME) {
            mToggleButton.setVisibility(View.GONE);
            tvFirstMoveText.setVisibility(View.GONE);
            mCheckBoxUseChessClock.setVisibility(View.INVISIBLE);
            tvUseChessClockText.setVisibility(View.INVISIBLE);
            mSpinner.setVisibility(View.GONE);
            tvClockTimeText.setVisibility(View.GONE);
        }

        // setSelection below depends on these positions. Reordering this list changes the
        // default.
        Integer[] items = {1, 2, 3, 5, 10, 15, 20, 25, 30, 45, 60};
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.layout_dropown_spinner,
                items);
        mSpinner.setAdapter(adapter);
        // Position 5 of items holds 15.
        mSpinner.setSelection(5); // default is 15 minutes
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The system back key leaves without the buttons that close the database.
        dbHelper.close();
    }
}
