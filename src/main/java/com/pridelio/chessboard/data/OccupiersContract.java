package com.pridelio.chessboard.data;

import android.provider.BaseColumns;

/**
 * The contract given for the code
 * to be able to access the content database.
 */

public class OccupiersContract {

    // Empty private constructor, no need for instances
    private OccupiersContract() {}

    /**
     * The separate tables for current game and saved games
     * have a lot of common columns (state of the game, whose turn it is).
     * So they are defined here.
     */

    public static abstract class ChessGameColumns implements BaseColumns {

        /**
         * Each game table repeats all of these columns plus one column per square.
         */
        public static final String TURN = "turn";
        public static final String TIME_WHITE = "whitetime";
        public static final String TIME_BLACK = "blacktime";
        public static final String ENPASSANT_LETTER = "epL";
        public static final String ENPASSANT_NUMBER = "epN";
        /**
         * These lower-case constants are column names like the others above, not flags.
         */
        public static final String whiteKingUnmoved = "wKU";
        public static final String whiteRookA1Unmoved = "wRA1U";
        public static final String whiteRookH1Unmoved = "wRH1U";
        public static final String blackKingUnmoved = "bKU";
        public static final String blackRookA8Unmoved = "bRA8U";
        public static final String blackRookH8Unmoved = "bRH8U";

        /**
         * Column name of a square, e.g. (1, 1) gives "a1".
         */
        public static String square(int letter, int digit) {
            char fileLetter = (char)(letter + 96);
            return "" + fileLetter + Integer.toString(digit);
        }
    }

    /**
     * The database table that is
     * used to store the game at creation
     * and during the course of playing the game.
     */
    public static final class CurrentGame extends ChessGameColumns {

        // The name for the current game table
        public static final String TABLE_NAME = "current_game";
    }


    /**
     * The template of the database table
     * for saved games. It is just another table
     * type which will provide a common infrastructure
     * for the saved game tables.
     */
    public static final class SavegameTemplate extends ChessGameColumns {

        /**
         * Name of the template table. It is listed by name so the table count can leave it out.
         */
        public static final String TABLE_NAME = "savegame_template";
    }


    /**
     * The table for the saving of a custom game
     * from the position editor
     */
    public static final class CustomGame extends ChessGameColumns {
        public static final String TABLE_NAME = "custom_game";
    }

}
