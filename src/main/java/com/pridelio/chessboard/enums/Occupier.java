/*
 * Describes what stands on a square: EMPTY_SQUARE at ordinal 0, white pieces at 1–6 and black at
 * 7–12, each block ordered rook, knight, bishop, queen, king, pawn. The color tests and Piece's
 * conversions depend on those ordinal ranges.
 */
package com.pridelio.chessboard.enums;

public enum Occupier {
    EMPTY_SQUARE, ROOK_WHITE, KNIGHT_WHITE, BISHOP_WHITE, QUEEN_WHITE, KING_WHITE, PAWN_WHITE,
    ROOK_BLACK, KNIGHT_BLACK, BISHOP_BLACK, QUEEN_BLACK, KING_BLACK, PAWN_BLACK;

    public static Occupier forOrdinal(int ordinal) {
        return values()[ordinal];
    }

    public boolean isWhite() {
        return (this.ordinal()>0 && this.ordinal()<7);
    }

    public boolean isBlack() {
        return (this.ordinal()>=7);
    }

    public Color getColor() {
        // An empty square has no color, so callers get null here.
        if (this.ordinal()==0) return null;
        return isWhite() ? Color.WHITE : Color.BLACK;
    }
}
