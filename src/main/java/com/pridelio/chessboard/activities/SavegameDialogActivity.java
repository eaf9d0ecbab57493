/*
 * Lets the user save the current game under a new name or pick an existing save instead. Each save
 * becomes its own SQLite table: the name is checked against existing table names, a table is
 * created from savegame_template, and the rows of current_game are copied in. A text watcher
 * reshapes the typed name as it is entered, and a successful save may show an interstitial before
 * closing. The database opened in onCreate stays open until onDestroy.
 */
package com.pridelio.chessboard.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.adsandbilling.AdManager;
import com.pridelio.chessboard.data.OccupiersDbHelper;
import com.google.android.gms.ads.InterstitialAd;

public class SavegameDialogActivity extends MyActivity {
    private SQLiteDatabase database;
    private InterstitialAd mInterstitialAd;

    /**
     * Holds the reshaped name from the watcher; null until the user types something.
     */
    private String savegameName;
    private boolean adsRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savegame_dialog);

        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        OccupiersDbHelper dbHelper = new OccupiersDbHelper(this);
        database = dbHelper.getWritableDatabase();
        adsRemoved = preferencesManager.adsRemoved();
        if(!adsRemoved) {
            // mInterstitialAd stays null when ads are removed. The save listener tests adsRemoved
            // first, so it is never dereferenced then.
            mInterstitialAd = AdManager.getInstance(this).getSaveDialogInterstitial();
        }

        setEditTextSavegameNameListener();
        setButtonCancelListener();
        setButtonSaveListener();
        setButtonSaveToExistingListener();
    }

    private void setEditTextSavegameNameListener() {
        final EditText editText = findViewById(R.id.et_savegamename);

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText below fires this watcher again. The comparison with savegameName ends
                // that second call, because the text is then unchanged.
                if(!s.toString().equals(savegameName)) {
                    //restricting the input
                    if(s.length() != 0 && Character.isDigit(s.toString().charAt(0))) {
                        // Example: "3 knights" becomes "_3 knights" here and "_3_knights" after
                        // the next line.
                        s = "_" + s;
                    }
                    s = s.toString().replace(' ', '_');
                    savegameName = s.toString();
                    editText.setText(s);
                    // Moves the cursor to the end, since setText would otherwise reset it.
                    editText.setSelection(editText.length());
                }
            }
        });
    }

    private void setButtonSaveListener() {
        View b = findViewById(R.id.b_save_from_dialog);
        b.setOnClickListener(v -> {
            boolean noErrors = true;
            // An empty or never-typed name shows a toast and keeps the dialog open.
            if(savegameName == null || savegameName.equals("")) {
                Toast.makeText(this, getString(R.string.toast_savedialog_sgn_not_entered_in),
                        Toast.LENGTH_LONG).show();
                noErrors = false;
            } else {
                // checking for uniqueness
                Cursor c = database.rawQuery("SELECT * FROM sqlite_master WHERE type='table'" +
                        "AND name != 'android_metadata' AND name != 'sqlite_sequence'", null);
                // Stops at the first match because noErrors turns false.
                while(c.moveToNext() && noErrors) {
                    if (c.getString(c.getColumnIndex("name")).equalsIgnoreCase(savegameName)) {
                        noErrors = false;
                    }
                }
                c.close();
                if (!noErrors){
                    Toast.makeText(this, getString(R.string.toast_savedialog_sgn_not_unique),
                            Toast.LENGTH_LONG).show();
                } else {
                    //adding underscore to fit standart table name rules [a-zA-Z$_]
                    if(Character.isDigit(savegameName.charAt(0))) {
                        savegameName = "_" + savegameName;
                    }
                    // quoted identifier, so the user's text can't alter the statement
                    String quotedName = "\"" + savegameName.replace("\"", "\"\"") + "\"";
                    // The new table copies the columns and rows of savegame_template; the insert
                    // then appends every row of current_game, which needs the same column count or
                    // execSQL throws.
                    String copy = "CREATE TABLE " + quotedName + " AS SELECT * FROM " +
                            "savegame_template" + ";";
                    database.execSQL(copy);
                    copy = "INSERT INTO " + quotedName + " SELECT * FROM " +
                            "current_game";
                    database.execSQL(copy);
                }
            }
            if(noErrors) {
                // The ad is shown and the dialog finishes straight away without waiting for the ad
                // to close.
                if(!adsRemoved && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                finish();
            }
        });
    }

    private void setButtonCancelListener() {
        View b = findViewById(R.id.b_cancel_dialog);
        b.setOnClickListener(v -> finish());
    }

    private void setButtonSaveToExistingListener() {
        View b = findViewById(R.id.b_save_to_existing_from_dialog);
        b.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoadGameActivity.class);
            // The boolean extra tells LoadGameActivity it was opened for saving rather than
            // loading.
            intent.putExtra(getString(R.string.extra_load_startmode_save_boolean), true);
            startActivity(intent);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper was a local in onCreate, so the database itself is closed here.
        database.close();
    }
}
