/*
 * Lists the piece kinds in the same order as each color block of Occupier, with notation letters
 * and movement directions. Conversions between Piece and Occupier are pure ordinal arithmetic, so
 * the two enums must keep their constant order in step.
 */
package com.pridelio.chessboard.enums;

public enum Piece {
    ROOK("R", new MoveDirection[]{MoveDirection.RIGHT, MoveDirection.UP, MoveDirection.LEFT, MoveDirection.DOWN}),
    KNIGHT("N", new MoveDirection[]{MoveDirection.KNIGHT_RIGHT_UP, MoveDirection.KNIGHT_RIGHT_DOWN,
            MoveDirection.KNIGHT_UP_RIGHT, MoveDirection.KNIGHT_UP_LEFT, MoveDirection.KNIGHT_DOWN_LEFT,
            MoveDirection.KNIGHT_DOWN_RIGHT, MoveDirection.KNIGHT_LEFT_UP, MoveDirection.KNIGHT_LEFT_DOWN}),
    BISHOP("B", new MoveDirection[]{MoveDirection.RIGHT_UP, MoveDirection.LEFT_UP, MoveDirection.LEFT_DOWN,
            MoveDirection.RIGHT_DOWN}),
    QUEEN("Q", new MoveDirection[]{MoveDirection.RIGHT, MoveDirection.UP, MoveDirection.LEFT,
            MoveDirection.DOWN, MoveDirection.RIGHT_UP, MoveDirection.LEFT_UP, MoveDirection.LEFT_DOWN,
            MoveDirection.RIGHT_DOWN}),
    KING("K", new MoveDirection[]{MoveDirection.RIGHT_LIMITED, MoveDirection.UP_LIMITED,
            MoveDirection.LEFT_LIMITED, MoveDirection.DOWN_LIMITED, MoveDirection.RIGHT_UP_LIMITED,
            MoveDirection.LEFT_UP_LIMITED, MoveDirection.LEFT_DOWN_LIMITED, MoveDirection.RIGHT_DOWN_LIMITED}),
    /**
     * The pawn has empty notation and no directions, so iterating its moveDirections yields
     * nothing.
     */
    PAWN("", new MoveDirection[]{});

    public final String notation;
    public final MoveDirection[] moveDirections;
    Piece(String notation, MoveDirection[] moveDirections) {
        this.notation = notation;
        this.moveDirections = moveDirections;
    }

    public static Piece fromOccupier(Occupier occupier) {
        // EMPTY_SQUARE (0) gives −1 and returns null. KNIGHT_BLACK (8) gives 7, minus 6 is 1,
        // which is KNIGHT.
        int i = occupier.ordinal()-1;
        if (i<0) return null;
        if (i>5) i -= 6;
        return values()[i];
    }

    public Occupier toColor(Color color) {
        // Any value other than WHITE, null included, yields the black occupier.
        return color == Color.WHITE ? toWhite() : toBlack();
    }

    public Occupier toWhite() {
        // +1 skips EMPTY_SQUARE, and +7 also skips the six white occupiers; QUEEN (3) becomes 4
        // and 10.
        return Occupier.forOrdinal(this.ordinal()+1);
    }

    public Occupier toBlack() {
        return  Occupier.forOrdinal(this.ordinal()+7);
    }
}
