package com.pridelio.chessboard.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.adapters.SavegamesAdapter;
import com.pridelio.chessboard.adsandbilling.AdManager;
import com.pridelio.chessboard.data.OccupiersDbHelper;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Lists the saved games in a RecyclerView and provides three buttons: LOAD GAME,
 * DELETE GAME and EXPORT.<br><br>
 * The buttons keep a dim color as long as the user has not yet chosen a table.<br>
 * If the user clicks on a table we change the dim color to a more bright one.<br><br>
 * The LOAD GAME button copies the chosen table data into the "current_game" table
 * and then starts a {@link PlayerInputActivity} to continue that game.<br><br>
 * The DELETE button is for deleting a selected table.<br>
 * If there are no tables available, we display a message instead of the list.<br><br>
 * The EXPORT button opens the selected table in a {@link PgnActivity}.<br><br>
 * Because this Activity is used for loading as well as for saving, the mode is
 * distinguished with {@link #saveMode}, which is set by the passed extra
 * containing a boolean value. In save mode LOAD GAME and EXPORT are hidden and the
 * DELETE button becomes a checkmark that overwrites the selected table with the
 * "current_game" table.
 *
 * @see SavegamesAdapter to read more about the behaviour of the RecyclerView.
 */
public class LoadGameActivity extends MyActivity implements SavegamesAdapter.SavegamesAdapterOnClickHandler {

    /**
     * Start-mode value passed to PlayerInputActivity. It matches CONTINUE_GAME in MainActivity, so
     * the game resumes from the rows copied into current_game.
     */
    private static final int CONTINUE_GAME = 1;

    private RecyclerView mRecyclerView;
    private TextView mTextViewNoSavegames;
    private ImageButton mButtonNext;
    private ImageButton mButtonDelete;
    private ImageButton mButtonExport;
    private SQLiteDatabase database;
    private OccupiersDbHelper dbHelper;
    int savegamesCount;
    private SavegamesAdapter mSavegamesAdapter;
    private boolean saveMode;
    private String selectedSavegameName;
    private InterstitialAd mInterstitialAd;
    private boolean adsRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_game);

        // Without the extra the screen opens in load mode.
        saveMode = getIntent().getBooleanExtra(getString(R.string.extra_load_startmode_save_boolean), false);

        adsRemoved = preferencesManager.adsRemoved();

        mRecyclerView = findViewById(R.id.rv_load);
        mButtonNext = findViewById(R.id.b_next_load);
        mTextViewNoSavegames = findViewById(R.id.tv_no_savegames);
        mButtonDelete = findViewById(R.id.b_delete_savegame);
        mButtonExport = findViewById(R.id.b_load_export);

        // In save mode only the list, the back button and the checkmark are left. The interstitial
        // is fetched here so it has time to load before the user confirms.
        if (saveMode) {
            mButtonExport.setVisibility(View.INVISIBLE);
            mButtonDelete.setImageResource(R.drawable.ic_checkmark_icon);
            mButtonNext.setVisibility(View.INVISIBLE);

            if (!adsRemoved) {
                AdManager adManager = AdManager.getInstance(this);
                mInterstitialAd = adManager.getLoadInterstitial();
            }
        }

        dbHelper = new OccupiersDbHelper(this);
        database = dbHelper.getWritableDatabase();
        // The number of save tables decides whether the list or the empty message is shown.
        savegamesCount = dbHelper.getNumberOfTablesInDB(database);

        // All three buttons stay dim until onClick selects a table.
        mButtonNext.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));
        mButtonDelete.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));
        mButtonExport.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));

        if (savegamesCount > 0) {
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.setReverseLayout(false);

            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setHasFixedSize(true);

            mSavegamesAdapter = new SavegamesAdapter(this, this, database);
            mRecyclerView.setAdapter(mSavegamesAdapter);
        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mTextViewNoSavegames.setVisibility(View.VISIBLE);
        }

        setBackButtonListener();

        mButtonExport.setOnClickListener(view -> {
            // Export does nothing until a table has been selected.
            if (selectedSavegameName != null) {
                Intent exportIntent = new Intent(LoadGameActivity.this, PgnActivity.class);
                exportIntent.putExtra(getString(R.string.extra_play_pgn_table_name), selectedSavegameName);
                startActivity(exportIntent);
            }
        });

        mButtonDelete.setOnClickListener(view -> {
            if (saveMode) {
                if (selectedSavegameName != null) {
                    // Overwriting empties the chosen table first, then copies current_game into
                    // it. INSERT ... SELECT * needs both tables to have the same columns in the
                    // same order.
                    database.delete(selectedSavegameName, null, null);
                    database.execSQL("INSERT INTO " + selectedSavegameName + " SELECT * FROM current_game");

                    // The activity finishes right after this, so the database is not used again.
                    database.close();

                    if (!adsRemoved) {
                        // The ad is shown only if it has finished loading. Otherwise the screen
                        // closes without it.
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                    finish();
                }
            } else {
                if (selectedSavegameName != null) {
                    // The whole table is dropped. Clearing the selection makes export and load do
                    // nothing until another table is picked.
                    database.execSQL("DROP TABLE IF EXISTS " + selectedSavegameName);
                    selectedSavegameName = null;
                    mSavegamesAdapter.refreshData(database);

                    mButtonNext.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));
                    mButtonDelete.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));
                    mButtonExport.setBackgroundColor(getColorsFromAttrs(R.attr.colorMainDarker));

                    // Recount after the drop. When the last table is gone, the list is replaced by
                    // the no-savegames message.
                    savegamesCount = dbHelper.getNumberOfTablesInDB(database);
                    if (savegamesCount == 0) {
                        mRecyclerView.setVisibility(View.INVISIBLE);
                        mTextViewNoSavegames.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mButtonNext.setOnClickListener(view -> {
            if (selectedSavegameName != null) {
                // current_game is emptied first so the copy replaces its rows instead of adding to
                // them.
                database.delete("current_game", null, null);
                database.execSQL("INSERT INTO current_game SELECT * FROM " + selectedSavegameName);
                // The activity finishes below, so the database is closed before leaving.
                database.close();

                Intent intent = new Intent(LoadGameActivity.this, PlayerInputActivity.class);
                intent.putExtra(getString(R.string.extra_play_startmode_int),CONTINUE_GAME);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(LoadGameActivity.this,
                        getString(R.string.toast_load_no_game_selected),Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Set the back button listener.
     *
     * Button: @id/b_back_to_menu_load
     */
    private void setBackButtonListener() {
        View backButton = findViewById(R.id.b_back_to_menu_load);
        backButton.setOnClickListener(view -> {
            // Every way out of this screen closes the database it opened.
            database.close();
            finish();
        });
    }

    /**
     * When a table is selected the buttons
     * must change their dim colors to more bright.
     *
     * @param savegameName the name of the clicked table
     */
    @Override
    public void onClick(String savegameName) {
        // This name is used by all three buttons. The bright color signals that they now act on
        // it.
        selectedSavegameName = savegameName;
        mButtonNext.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
        mButtonDelete.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
        mButtonExport.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The system back key leaves without the buttons that close the database.
        dbHelper.close();
    }
}
