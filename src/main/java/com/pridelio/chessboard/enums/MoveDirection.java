/*
 * Step vectors for piece movement, each with the number of times the step may repeat. The count is
 * 1 for king steps and knight jumps and 7 for sliding rays, which is enough to cross an 8-square
 * board.
 */
package com.pridelio.chessboard.enums;

public enum MoveDirection {
    RIGHT_LIMITED(1, 0, 1), UP_LIMITED(0, 1, 1), LEFT_LIMITED(-1, 0, 1), DOWN_LIMITED(0, -1, 1),
    RIGHT(1, 0, 7), UP(0, 1, 7), LEFT(-1, 0, 7), DOWN(0, -1, 7),
    RIGHT_UP_LIMITED(1, 1, 1), LEFT_UP_LIMITED(-1, 1, 1), LEFT_DOWN_LIMITED(-1, -1, 1),
    RIGHT_DOWN_LIMITED(1, -1, 1), RIGHT_UP(1, 1, 7), LEFT_UP(-1, 1, 7), LEFT_DOWN(-1, -1, 7), RIGHT_DOWN(1, -1, 7),
    KNIGHT_UP_RIGHT(1, 2, 1), KNIGHT_RIGHT_UP(2, 1, 1), KNIGHT_UP_LEFT(-1, 2, 1), KNIGHT_LEFT_UP(-2, 1, 1),
    KNIGHT_DOWN_RIGHT(1, -2, 1), KNIGHT_RIGHT_DOWN(2, -1, 1), KNIGHT_DOWN_LEFT(-1, -2, 1), KNIGHT_LEFT_DOWN(-2, -1, 1);

    /**
     * x is the file delta and y the rank delta, with positive y meaning UP; maxSteps caps how many
     * times the step repeats.
     */
    public final int x, y, maxSteps;

    MoveDirection(int x, int y, int maxSteps) {
        this.x = x;
        this.y = y;
        this.maxSteps = maxSteps;
    }
}
