/*
 * Builds a FEN record field by field. addPositions, addTurn and addCastlingAvailability each
 * compute one field and return the builder for chaining, and createString joins the fields with
 * spaces. All three must run before createString, or unset string fields print as null. The
 * halfmove and fullmove counters are always written as 0 and 1.
 */
package com.pridelio.chessboard.pgn;

import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.Occupier;

public class FenBuilder {
    private String positionsFEN, castlingAvailability, enPassantTargetSquare;
    private char turn;

    /**
     * Indexed by occupier ordinal minus one, so the twelve non-empty occupiers must map onto these
     * letters in this order: white upper case, black lower case.
     */
    private static final String[] letterValues = new String[]{
            "R", "N", "B", "Q", "K", "P", 
            "r", "n", "b", "q", "k", "p"};

    public FenBuilder addPositions(Square[] positions) {
        StringBuilder[] rows = new StringBuilder[]{
                new StringBuilder(),
                new StringBuilder(),
                new StringBuilder(),
                new StringBuilder(),
                new StringBuilder(),
                new StringBuilder(),
                new StringBuilder(),
                new StringBuilder()};

        int[] empty = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        int row;

        for (int i = 0; i< positions.length; i++) {
            // Squares come eight per rank starting at rank 1, so i/8 is a rank index from 0. Empty
            // runs are counted per rank and flushed as a digit before the next piece or at the
            // rank's last file (i%8 == 7). E.g. two empties, a white pawn and five empties give
            // "2P5".
            row = i/8;

            if (positions[i].getOccupier() == Occupier.EMPTY_SQUARE) {
                empty[row]++;
            } else {
                if (empty[row] != 0) {
                   rows[row].append(empty[row]);
                   empty[row] = 0;
                }
                rows[row].append(letterValues[positions[i].getOccupier().ordinal()-1]);
            }

            if (i%8 > 6 && empty[row] != 0) {
                rows[row].append(empty[row]);
            }
        }

        StringBuilder asString = new StringBuilder(71);
        // FEN lists rank 8 first, so ranks 7 down to 1 are joined with slashes and rank 0 is
        // appended last without one.
        for (int i = 7; i>0; i--) {
            asString.append(rows[i].toString());
            asString.append('/');
        }
        asString.append(rows[0].toString());
        positionsFEN = asString.toString();

        return this;
    }

    public FenBuilder addTurn(Color currentTurnColor){
        // Color ordinal 0 gives 'b' and ordinal 1 gives 'w'.
        turn = new char[]{'b', 'w'}[currentTurnColor.ordinal()];

        return this;
    }

    public FenBuilder addCastlingAvailability(boolean whiteQueenSide, boolean whiteCanCastle, boolean whiteKingSide, boolean blackQueenSide, boolean blackCanCastle, boolean blackKingSide) {
        StringBuilder builder = new StringBuilder();

        if (whiteKingSide && whiteCanCastle) {builder.append('K');}
        if (whiteQueenSide && whiteCanCastle) {builder.append('Q');}
        if (blackKingSide && blackCanCastle) {builder.append('k');}
        if (blackQueenSide && blackCanCastle) {builder.append('q');}

        if (builder.length() == 0) {
            castlingAvailability = "-";
        } else {
            castlingAvailability = builder.toString();
        }


        return this;
    }

    public FenBuilder addEnPassantTargetSquare(Square enPassantTargetSquare) {
        this.enPassantTargetSquare = "";

        return this;
    }

    /**
     * r2qk2r/2p1p3/4Qn2/1Nb3N1/p2p2P1/P7/1PPB4/1K1R3R w kq - 0 1
     */
    public String createString() {
        if (enPassantTargetSquare == null) {
            enPassantTargetSquare = "-";
        }

        return positionsFEN + " " + turn + " " + castlingAvailability + " " + enPassantTargetSquare + " 0 1";
    }
}
