/*
 * Says whose side is followed; WATCH_BOTH has no color, so getColor returns null for it.
 */
package com.pridelio.chessboard.enums;

public enum WatchMode {
    WATCH_BOTH, WATCH_BLACK, WATCH_WHITE;

    public Color getColor() {
        return (this==WATCH_BOTH) ? null : (this==WATCH_WHITE) ? Color.WHITE : Color.BLACK;
    }

    public static WatchMode fromColor(Color color) {
        // Anything but WHITE, null included, maps to WATCH_BLACK.
        return color==Color.WHITE ?WATCH_WHITE : WATCH_BLACK;
    }
}
