/*
 * Turns the flags and squares of one move into a move string in standard algebraic notation. The
 * setters only store values, and createString reads all of them at once, so each setter must be
 * called before it. Piece letters come from Piece.fromOccupier, and squares are kept as their
 * database location strings. clear puts every field back to its default, so one instance can
 * describe another move.
 */
package com.pridelio.chessboard.pgn;

import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.Piece;

import java.util.Objects;

public class ChessMoveBuilder {
    private boolean isCheckingMove;
    private boolean isCheckMatingMove;
    private boolean isCapture;
    private boolean isKingSideCastle;
    private boolean isQueenSideCastle;
    private boolean needsFileDisambiguation;
    private boolean needsFullDisambiguation;
    private boolean needsRankDisambiguation;

    private String destinationSquare;
    private String originSquare;

    /**
     * EMPTY_SQUARE in promotionOccupier means no promotion; unless the move is a castle, the
     * default occupier must be replaced by a real piece before createString.
     */
    private Occupier occupier = Occupier.EMPTY_SQUARE, promotionOccupier = Occupier.EMPTY_SQUARE;

    public void setOccupier(Occupier occupier) {
        this.occupier = occupier;
    }

    public void setPromotionOccupier(Occupier promotionOccupier) {
        this.promotionOccupier = promotionOccupier;
    }

    public void setOriginSquare(Square originSquare){
        // The location string is later read as file character at index 0 and rank character at
        // index 1, e.g. "e4".
        this.originSquare = originSquare.getDbLocation();
    }

    public void setDestinationSquare(Square destinationSquare){
        this.destinationSquare = destinationSquare.getDbLocation();
    }

    public void setDisambiguation(boolean needsFileDisambiguation, boolean needsRankDisambiguation, boolean needsFullDisambiguation) {
        this.needsFileDisambiguation = needsFileDisambiguation;
        this.needsRankDisambiguation = needsRankDisambiguation;
        this.needsFullDisambiguation = needsFullDisambiguation;
    }

    public void isCapture(boolean capture) {
        isCapture = capture;
    }

    public void isKingSideCastle(boolean isKingSideCastle) {
        this.isKingSideCastle = isKingSideCastle;
    }

    public void isQueenSideCastle(boolean isQueenSideCastle) {
        this.isQueenSideCastle = isQueenSideCastle;
    }

    public void isCheckingMove(boolean checksOpponentKing) {
        this.isCheckingMove = checksOpponentKing;
    }

    public void isCheckMatingMove(boolean isCheckMated) {
        isCheckMatingMove = isCheckMated;
    }

    public String createString() {
        StringBuilder moveText = new StringBuilder();
        // Castling writes no piece, origin or capture; only the check marks below are added to it.
        if (isKingSideCastle) {
            moveText.append("O-O");
        } else if(isQueenSideCastle) {
            moveText.append("O-O-O");
        } else {
            // Throws NullPointerException when Piece.fromOccupier finds no piece for the occupier,
            // e.g. when setOccupier was never called.
            moveText.append(Objects.requireNonNull(Piece.fromOccupier(occupier)).notation);

            // Only one disambiguator is written: file first, then rank, then the full origin. A
            // capturing pawn always gets its origin file, so a pawn on e4 taking on d5 gives the
            // pawn notation followed by exd5.
            if (needsFileDisambiguation
                    || (isCapture && Piece.fromOccupier(occupier) == Piece.PAWN)) {
                moveText.append(originSquare.charAt(0));
            } else if (needsRankDisambiguation) {
                moveText.append(originSquare.charAt(1));
            } else if (needsFullDisambiguation) {
                moveText.append(originSquare);
            }

            if (isCapture) {
                moveText.append('x');
            }

            moveText.append(destinationSquare);

            if (promotionOccupier != Occupier.EMPTY_SQUARE) {
                moveText.append('=');
                moveText.append(Objects.requireNonNull(Piece.fromOccupier(promotionOccupier)).notation);
            }
        }

        // Mate replaces the check mark rather than adding to it, so a mating move ends in # only.
        if (isCheckMatingMove) {
            moveText.append('#');
        } else if (isCheckingMove) {
            moveText.append('+');
        }

        return moveText.toString();
    }

    public void clear() {
        occupier = Occupier.EMPTY_SQUARE;
        promotionOccupier = Occupier.EMPTY_SQUARE;
        originSquare = null;
        destinationSquare = null;
        needsFileDisambiguation = false;
        needsRankDisambiguation = false;
        needsFullDisambiguation = false;
        isCapture = false;
        isKingSideCastle = false;
        isQueenSideCastle = false;
        isCheckingMove = false;
        isCheckMatingMove = false;
    }
}
