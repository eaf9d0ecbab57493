/*
 * Dialog where the user marks which kings and rooks standing on their start squares count as
 * unmoved. It receives six presence flags from the builder, enables only the checkboxes whose
 * piece is present, and pre-checks them from row 1 of custom_game, or checks all of them when no
 * row exists. The choices are written back in onStop rather than by the save button, so any way of
 * leaving the dialog stores them, and the database handle is then closed.
 */
package com.pridelio.chessboard.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.data.OccupiersDbHelper;

public class CustomBuilderCastleDialogActivity extends MyActivity {
    /**
     * Presence of each castling piece on its start square, as passed by the builder; false
     * disables its checkbox and forces a stored 0.
     */
    private boolean occupierA1IsWhiteRook;
    private boolean occupierE1IsWhiteKing;
    private boolean occupierH1IsWhiteRook;
    private boolean occupierA8IsBlackRook;
    private boolean occupierE8IsBlackKing;
    private boolean occupierH8IsBlackRook;

    private CheckBox mCheckBoxWhiteKingUnmoved;
    private CheckBox mCheckBoxWhiteRookA1Unmoved;
    private CheckBox mCheckBoxWhiteRookH1Unmoved;
    private CheckBox mCheckBoxBlackKingUnmoved;
    private CheckBox mCheckBoxBlackRookA8Unmoved;
    private CheckBox mCheckBoxBlackRookH8Unmoved;

    private SQLiteDatabase database;
    private OccupiersDbHelper dbHelper;
    /**
     * Shared by onCreate and onStop for the table query and closed after each use.
     */
    Cursor cursor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_builder_castle_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        dbHelper = new OccupiersDbHelper(this);
        database = dbHelper.getWritableDatabase();

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        setSaveButtonListener();

        mCheckBoxWhiteKingUnmoved = findViewById(R.id.cb_whiteKing_unmoved);
        mCheckBoxWhiteRookA1Unmoved = findViewById(R.id.cb_whiteRookA1_unmoved);
        mCheckBoxWhiteRookH1Unmoved = findViewById(R.id.cb_whiteRookH1_unmoved);
        mCheckBoxBlackKingUnmoved = findViewById(R.id.cb_blackKing_unmoved);
        mCheckBoxBlackRookA8Unmoved = findViewById(R.id.cb_blackRookA8_unmoved);
        mCheckBoxBlackRookH8Unmoved = findViewById(R.id.cb_blackRookH8_unmoved);

        Intent intent = getIntent();

        // A missing extra defaults to false, which leaves the matching option disabled.
        occupierA1IsWhiteRook = intent.getBooleanExtra(getString(R.string.extra_castleDialog_A1_OccupierIsWhiteRook_boolean), false);
        occupierE1IsWhiteKing = intent.getBooleanExtra(getString(R.string.extra_castleDialog_E1_OccupierIsWhiteKing_boolean), false);
        occupierH1IsWhiteRook = intent.getBooleanExtra(getString(R.string.extra_castleDialog_H1_OccupierIsWhiteRook_booelan), false);
        occupierA8IsBlackRook = intent.getBooleanExtra(getString(R.string.extra_castleDialog_A8_OccupierIsBlackRook_boolean), false);
        occupierE8IsBlackKing = intent.getBooleanExtra(getString(R.string.extra_castleDialog_E8_OccupierIsBlackKing_boolean), false);
        occupierH8IsBlackRook = intent.getBooleanExtra(getString(R.string.extra_castleDialog_H8_OccupierIsBlackRook_boolean), false);

        // Label and checkbox are enabled together, and only when the piece is on its start square.
        findViewById(R.id.tv_whiteRookA1_unmoved).setEnabled(occupierA1IsWhiteRook);
        mCheckBoxWhiteRookA1Unmoved.setEnabled(occupierA1IsWhiteRook);
        findViewById(R.id.tv_whiteKing_unmoved).setEnabled(occupierE1IsWhiteKing);
        mCheckBoxWhiteKingUnmoved.setEnabled(occupierE1IsWhiteKing);
        findViewById(R.id.tv_whiteRookH1_unmoved).setEnabled(occupierH1IsWhiteRook);
        mCheckBoxWhiteRookH1Unmoved.setEnabled(occupierH1IsWhiteRook);
        findViewById(R.id.tv_blackRookA8_unmoved).setEnabled(occupierA8IsBlackRook);
        mCheckBoxBlackRookA8Unmoved.setEnabled(occupierA8IsBlackRook);
        findViewById(R.id.tv_blackKing_unmoved).setEnabled(occupierE8IsBlackKing);
        mCheckBoxBlackKingUnmoved.setEnabled(occupierE8IsBlackKing);
        findViewById(R.id.tv_blackRookH8_unmoved).setEnabled(occupierH8IsBlackRook);
        mCheckBoxBlackRookH8Unmoved.setEnabled(occupierH8IsBlackRook);

        cursor = database.query("custom_game", null, null, null, null, null, null);

        final boolean empty = cursor.getCount() == 0;

        if (!empty) {
            cursor.moveToFirst();
        }

        // With no row every box starts checked, disabled ones included; with a row, a box is
        // checked only if its piece is present and its stored column is 1. With an empty table and
        // no rook on A1, the A1 box is checked but disabled, and onStop still writes 0 for it.
        mCheckBoxWhiteRookA1Unmoved.setChecked(
                ((empty) || (occupierA1IsWhiteRook && cursor.getInt(cursor.getColumnIndex("wRA1U")) == 1)));
        mCheckBoxWhiteKingUnmoved.setChecked(
                (empty) || (occupierE1IsWhiteKing && cursor.getInt(cursor.getColumnIndex("wKU")) == 1));
        mCheckBoxWhiteRookH1Unmoved.setChecked(
                (empty) || (occupierH1IsWhiteRook && cursor.getInt(cursor.getColumnIndex("wRH1U")) == 1));
        mCheckBoxBlackRookA8Unmoved.setChecked(
                (empty) || (occupierA8IsBlackRook && cursor.getInt(cursor.getColumnIndex("bRA8U")) == 1));
        mCheckBoxBlackKingUnmoved.setChecked(
                (empty) || (occupierE8IsBlackKing && cursor.getInt(cursor.getColumnIndex("bKU")) == 1));
        mCheckBoxBlackRookH8Unmoved.setChecked(
                (empty) || (occupierH8IsBlackRook && cursor.getInt(cursor.getColumnIndex("bRH8U")) == 1));

        cursor.close();
    }

    private void setSaveButtonListener() {
        // The save button only finishes the activity; the write happens in onStop.
        findViewById(R.id.b_save_castle_dialog_setting).setOnClickListener(view -> finish());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStop closes the database at its end, so a later stop of the same instance reopens it
        // first.
        if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        final ContentValues contentValues = new ContentValues();
        // A column is 1 only when its piece is present and its box checked: an unchecked box or an
        // absent piece stores 0.
        contentValues.put("wRA1U", occupierA1IsWhiteRook && mCheckBoxWhiteRookA1Unmoved.isChecked() ? 1 : 0);
        contentValues.put("wKU", occupierE1IsWhiteKing && mCheckBoxWhiteKingUnmoved.isChecked() ? 1 : 0);
        contentValues.put("wRH1U", occupierH1IsWhiteRook && mCheckBoxWhiteRookH1Unmoved.isChecked() ? 1 : 0);
        contentValues.put("bRA8U", occupierA8IsBlackRook && mCheckBoxBlackRookA8Unmoved.isChecked() ? 1 : 0);
        contentValues.put("bKU", occupierE8IsBlackKing && mCheckBoxBlackKingUnmoved.isChecked() ? 1 : 0);
        contentValues.put("bRH8U", occupierH8IsBlackRook && mCheckBoxBlackRookH8Unmoved.isChecked() ? 1 : 0);

        cursor = database.query("custom_game", null, null, null, null, null, null);

        // Updates row 1 when the table has rows; otherwise inserts row 1 holding only these
        // castling columns.
        if (cursor.getCount() > 0) {
            database.update("custom_game", contentValues, " _ID = 1", null);
        } else {
            contentValues.put("_id", 1);
            database.insert("custom_game", null, contentValues);
        }

        contentValues.clear();
        cursor.close();
        // The handle is closed here rather than on destroy, which is why the reopen check above is
        // needed.
        if (database.isOpen()) {
            database.close();
        }
    }
}
