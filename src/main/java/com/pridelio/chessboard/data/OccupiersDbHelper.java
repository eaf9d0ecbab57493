package com.pridelio.chessboard.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class which creates the Database.
 */

public class OccupiersDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "occupiers.db";
    /**
     * Raising this version runs onUpgrade, which drops and recreates the three fixed tables and
     * loses the current and custom game. Tables with other names are not dropped.
     */
    private static final int DATABASE_VERSION = 8;


    public OccupiersDbHelper(Context context) {
        super(context, OccupiersDbHelper.DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creation of the database
     * and all three tables in
     * it, including the template for the
     * saved game tables
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The current game and the template default the castling flags to 1; the custom game table
        // defaults them to 0.
        db.execSQL(getSQLForTable(OccupiersContract.CurrentGame.TABLE_NAME, true));
        db.execSQL(getSQLForTable(OccupiersContract.SavegameTemplate.TABLE_NAME, true));
        db.execSQL(getSQLForTable(OccupiersContract.CustomGame.TABLE_NAME, false));
    }
    /**
     * Create the table string in SQL for
     * the table.
     * @param tableName the name of the table
     * @param isSavegameTable whether the castling columns default to 1 instead of 0
     */
    private String getSQLForTable(String tableName, boolean isSavegameTable) {
        // Both variants end with ", " so the next column definition can follow directly.
        String defValue = isSavegameTable ? " INTEGER NOT NULL DEFAULT 1, " : " INTEGER NOT NULL DEFAULT 0, ";
        // 2000 is only the starting capacity; the builder grows if the statement is longer.
        StringBuilder sqlBuilder = new StringBuilder(2000);
        sqlBuilder.append("CREATE TABLE ").append(tableName)
                .append("(").append(OccupiersContract.CurrentGame._ID).append(" INTEGER PRIMARY KEY, ");
        sqlBuilder
                .append(OccupiersContract.CurrentGame.TURN).append(" INTEGER NOT NULL DEFAULT 1, ")
                .append(OccupiersContract.CurrentGame.TIME_WHITE).append(" INTEGER NOT NULL DEFAULT -1, ")
                .append(OccupiersContract.CurrentGame.TIME_BLACK).append(" INTEGER NOT NULL DEFAULT -1, ");

        // Letter is the outer loop, so columns run a1..a8, b1..b8 up to h8, 64 in all. They have
        // no default, so every insert must supply all 64.
        for (int letter = 1; letter < 8 + 1; letter++) {
            for (int digit = 1; digit < 8 + 1; digit++) {
                sqlBuilder.append(OccupiersContract.CurrentGame.square(letter, digit))
                        .append(" INTEGER NOT NULL, ");
            }
        }
        sqlBuilder.append(OccupiersContract.ChessGameColumns.whiteKingUnmoved).append(defValue)
                .append(OccupiersContract.ChessGameColumns.whiteRookA1Unmoved).append(defValue)
                .append(OccupiersContract.ChessGameColumns.whiteRookH1Unmoved).append(defValue)
                .append(OccupiersContract.ChessGameColumns.blackKingUnmoved).append(defValue)
                .append(OccupiersContract.ChessGameColumns.blackRookA8Unmoved).append(defValue)
                .append(OccupiersContract.ChessGameColumns.blackRookH8Unmoved).append(defValue);
        // The last column has no trailing comma because the closing ");" follows.
        sqlBuilder.append(OccupiersContract.CurrentGame.ENPASSANT_LETTER)
                .append(" INTEGER NOT NULL DEFAULT 0, ")
                .append(OccupiersContract.CurrentGame.ENPASSANT_NUMBER)
                .append(" INTEGER NOT NULL DEFAULT 0");
        sqlBuilder.append(");");
        return sqlBuilder.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + OccupiersContract.CurrentGame.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + OccupiersContract.SavegameTemplate.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + OccupiersContract.CustomGame.TABLE_NAME);
        onCreate(db);

    }

    /**
     * Counts the tables in the database other than the system tables and
     * the current game, savegame template and custom game tables.
     * @param database the sqlite database
     * @return the number of such tables in the sqlite database
     */
    public int getNumberOfTablesInDB(SQLiteDatabase database) {
        // Counts only tables, leaving out the two system tables and the three fixed ones, so what
        // remains is the other game tables.
        String sqlSelectTables = "SELECT * FROM sqlite_master WHERE type='table'" +
                "AND name != 'android_metadata' " +
                "AND name != 'sqlite_sequence' " +
                "AND name != '" + OccupiersContract.CurrentGame.TABLE_NAME +"' " +
                "AND name != '" + OccupiersContract.SavegameTemplate.TABLE_NAME + "' " +
                "AND name != '" + OccupiersContract.CustomGame.TABLE_NAME + "'";
        Cursor c = database.rawQuery(sqlSelectTables, null);
        // The count is read before the cursor is closed.
        int count = c.getCount();
        c.close();
        return count;
    }
}
