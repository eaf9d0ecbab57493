/*
 * Two side colors; forOrdinal maps 0 to BLACK and 1 to WHITE, and other values throw.
 */
package com.pridelio.chessboard.enums;

public enum Color {
    BLACK, WHITE;
    public static Color forOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
