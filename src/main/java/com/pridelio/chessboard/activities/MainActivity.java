package com.pridelio.chessboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.data.OccupiersDbHelper;
import com.pridelio.chessboard.manager.ConsentManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * This is the starting point in the whole app.<br>
 * <br>
 * The [{@link #database}] is checked for its content. If the table "current_game" contains
 * table "rows" (datasets) then {@link #thereIsACurrentGame} = true.<br>
 * If {@link #thereIsACurrentGame} then the dim color of the CONTINUE button will
 * be set to a brighter color.<br>
 * This simply gives the user a hint that if he presses the button he will continue his
 * last game in a {@link PlayerInputActivity}.<br><br>
 * For information about {@link PlayerInputActivity},
 * {@link LoadGameActivity} or {@link CustomBuilderActivity} see those corresponding
 * Activities.<br><br>
 * On the fourth start of this Activity the {@link ContactActivity} is opened once
 * in its asking mode.
 */
public class MainActivity extends MyActivity {

    /**
     * Start-mode values read by PlayerInputActivity. NEW_GAME starts fresh; CONTINUE_GAME resumes
     * from current_game.
     */
    private static final int NEW_GAME = 0;
    private static final int CONTINUE_GAME = 1;

    private Button mContinueGame;
    private SQLiteDatabase database;
    private boolean thereIsACurrentGame;
    private boolean adsRemoved;

    private AdView mAdView;
    // One manager for the menu, so that its guard against a second consent form holds.
    private ConsentManager consentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adsRemoved = preferencesManager.adsRemoved();

        // Consent is handled before the banner's ad request is made.
        if (!adsRemoved) {
            consentManager = new ConsentManager(this);
            consentManager.dealWithConsentIssues();
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        mContinueGame = findViewById(R.id.b_continue_game);

        LinearLayout linearLayout = findViewById(R.id.ll_contact_and_remove_ads);
        // With ads removed, the remove-ads button is GONE, so the contact button alone fills
        // weight 1. Otherwise both buttons share weight 2.
        linearLayout.setWeightSum(adsRemoved ? 1 : 2);

        OccupiersDbHelper dbHelper = new OccupiersDbHelper(this);
        database = dbHelper.getWritableDatabase();

        Cursor cursor = database.query(
                "current_game", // The table to query
                null, // The array of columns to return (pass null to get all)
                null, // The columns for the WHERE clause
                null, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null, // The sort order
                null // the number of rows ...
        );
        // Any row at all in current_game counts as a game that can be continued.
        thereIsACurrentGame = cursor.getCount() > 0;
        cursor.close();
        if (!thereIsACurrentGame) {
            mContinueGame.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));
        } else {
            mContinueGame.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
        }

        setButtonStartNewGameListener();
        setButtonLoadGameListener();
        setButtonCustomSetupListener();
        setButtonContactListener();
        setButtonSettingsListener();
        setButtonRemoveAds();

        // thereIsACurrentGame is refreshed in onResume, so the toast appears only when
        // current_game was empty at the last check.
        mContinueGame.setOnClickListener(v -> {
            if (thereIsACurrentGame) {
                Intent intent = new Intent(MainActivity.this, PlayerInputActivity.class);
                intent.putExtra(getString(R.string.extra_play_startmode_int), CONTINUE_GAME);
                startActivity(intent);
            } else {
                Toast.makeText(MainActivity.this,
                        getString(R.string.toast_main_no_currentgame),Toast.LENGTH_LONG).show();
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.sharedpreferences_layout),
                Context.MODE_PRIVATE
        );

        // The counter runs only until the user has been asked once. onCreate also runs again after
        // recreate(), and each run counts as one opening.
        boolean alreadyAsked = sharedPreferences.getBoolean(
                getString(R.string.preference_already_asked), false);
        if (!alreadyAsked) {
            int timesOpened = sharedPreferences.getInt(
                    getString(R.string.preference_times_opened), 0);
            // Example: the stored value goes 0 → 1 on the first start. On the fourth start it
            // reaches 4, ContactActivity opens in asking mode, and already_asked is saved as true.
            timesOpened++;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (timesOpened == 4) {
                Intent intent = new Intent(this, ContactActivity.class);
                intent.putExtra(getString(R.string.extra_contact_startmode_ask_boolean),true);
                startActivity(intent);
                editor.putBoolean(getString(R.string.preference_already_asked), true);
            }
            // The count is saved on every start, including the fourth. After that, the flag skips
            // this block for good.
            editor.putInt(getString(R.string.preference_times_opened), timesOpened);
            editor.apply();
        }

    }

    private void setButtonRemoveAds() {
        if (adsRemoved) {
            findViewById(R.id.b_remove_ads).setVisibility(View.GONE);
        } else {
            findViewById(R.id.b_remove_ads).setOnClickListener(view -> {
                startActivity(new Intent(this, PurchaseDialogActivity.class));
            });
        }
    }

    private void setButtonSettingsListener() {
        findViewById(R.id.b_settings)
                .setOnClickListener(view -> startActivity(new Intent(this, PreferencesActivity.class)));
    }

    private void setButtonContactListener() {
        findViewById(R.id.b_contact)
                .setOnClickListener(view -> startActivity(new Intent(this, ContactActivity.class)));
    }

    private void setButtonCustomSetupListener() {
        findViewById(R.id.b_custom_setup)
                .setOnClickListener(view -> startActivity(new Intent(this, CustomBuilderActivity.class)));
    }

    private void setButtonLoadGameListener() {
        findViewById(R.id.b_load_game)
                .setOnClickListener(view -> startActivity(new Intent(this, LoadGameActivity.class)));
    }

    private void setButtonStartNewGameListener() {
        findViewById(R.id.b_start_new_game)
                .setOnClickListener(v -> {
                    Intent intent = new Intent(MainActivity.this, PlayerInputActivity.class);
                    intent.putExtra(getString(R.string.extra_play_startmode_int), NEW_GAME);
                    startActivity(intent);
                });
    }

    /**
     * Compares the themeName attribute of the theme in use with the theme stored in preferences.
     * On a mismatch it sets the stored theme and returns true, so the caller recreates the
     * activity.
     */
    private boolean checkForThemeChange() {
        String active = preferencesManager.getActiveTheme();
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.themeName, outValue, true);

        if (!active.equals(outValue.string.toString())) {
            setTheme(preferencesManager.getThemeId(active));
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database opened in onCreate stays open for onResume queries and is closed only here.
        database.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read because ads may have been removed while another activity was on top.
        adsRemoved = preferencesManager.adsRemoved();

        if (!(adsRemoved)) {
            consentManager.dealWithConsentIssues();
        }

        // If the banner was set up but ads are now removed, or the theme changed, the activity is
        // rebuilt. The layout then follows the new state.
        if ((adsRemoved && mAdView != null) || checkForThemeChange()) {
            recreate();
        } else {

            // A game may have been played, loaded or saved meanwhile, so the continue state and
            // button color are refreshed.
            Cursor c1 = database.query(
                    "current_game", // The table to query
                    null, // The array of columns to return (pass null to get all)
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    null // the number of rows ...
            );

            thereIsACurrentGame = c1.getCount() > 0;
            c1.close();

            Cursor c2 = database.query(
                    "current_game", // The table to query
                    null, // The array of columns to return (pass null to get all)
                    null, // The columns for the WHERE clause
                    null, // The values for the WHERE clause
                    null, // don't group the rows
                    null, // don't filter by row groups
                    null, // The sort order
                    null // the number of rows ...
            );
            if (c2.getCount() > 0) {
                mContinueGame.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
            } else {
                mContinueGame.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));
            }
            c2.close();
        }
    }
}
