/*
 * Keeps the movetext of a game stored as numbered database rows, one position per row with row 1
 * the start, and pushes it to listeners. Each move string comes from loading a row into
 * latestBoardState and the row before into previousBoardState, diffing their 64 squares and
 * feeding the result to a ChessMoveBuilder. Moves are grouped in moveMatrix, one inner vector per
 * turn, and latestTurn points at the vector still being filled. setDbTable must be called before
 * moves are read.
 */
package com.pridelio.chessboard.pgn;

import android.content.Context;

import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.MoveDirection;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.Piece;
import com.pridelio.chessboard.fragments.ChessBoardFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class PgnManager {

    public interface PgnManagerListener {
        void onPgnUpdate(Vector<Vector<String>> moves, int selected);
        void onDisconnect();
    }

    /**
     * A database row number, not a move index: move k, counting from 1, produced row k+1.
     */
    private int selected;
    private Vector<Vector<String>> moveMatrix = new Vector<>();
    private Vector<String> latestTurn;

    private final List<PgnManagerListener> listeners = new ArrayList<>();

    private ChessBoardFragment previousBoardState = new ChessBoardFragment();
    private ChessBoardFragment latestBoardState;

    public PgnManager(Context context) {
        previousBoardState.setDatabase(context);
        latestBoardState = new ChessBoardFragment();
        latestBoardState.setDatabase(context);
    }

    public void setDbTable(String tableName) {
        previousBoardState.setDbTable(tableName);
        latestBoardState.setDbTable(tableName);
        loadAll();
        setSelected(latestBoardState.getLatestDBRow());
    }

    public void addListener(PgnManagerListener listener) {
        listeners.add(listener);
        listener.onPgnUpdate(moveMatrix, selected);
    }

    public void removeListener(PgnManagerListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        for (PgnManagerListener listener : listeners) {
            listener.onDisconnect();
        }
    }

    private void pingListeners() {
        for (PgnManagerListener l : listeners) {
            l.onPgnUpdate(moveMatrix, selected);
        }
    }

    public String getString() {
        StringBuilder sb = new StringBuilder(2000);
        int move = 1;
        while(move <= moveMatrix.size()) {
            // The empty turn left after a black move is skipped. Numbering follows the matrix
            // index, giving e.g. "1.  e4  e5  2.  Nf3  ".
            if(moveMatrix.get(move-1).size() > 0) {
                sb.append(move);
                sb.append(".  ");
                for (String m : moveMatrix.get(move-1)) {
                    sb.append(m);
                    sb.append("  ");
                }
            }
            move++;
        }
        return sb.toString();
    }

    public void setSelected(int selected) {
        this.selected = selected;
        pingListeners();
    }

    public void dropLaterMoves() {
        Vector<Vector<String>> temp = new Vector<>();
        int row = 1;
        int move = 1;
        while(row <= moveMatrix.size()) {
            Vector<String> turn = new Vector<>();
            for (String s : moveMatrix.get(row-1)) {
                // Move k produced row k+1, so keeping k < selected keeps exactly the moves up to
                // the selected position.
                if (move < selected) {
                    turn.add(s);
                }
                move++;
            }
            temp.add(turn);
            if (move < selected) {
                row++;
            } else {
                // A turn cut off after both moves gets an empty successor, so the next added move
                // opens a new turn. E.g. with selected 3, moves 1 and 2 are kept, the counter is 3
                // here, and temp becomes [[m1, m2], []].
                if (turn.size() == 2) {
                    temp.add(new Vector<>());
                }
                break;
            }
        }
        // addMoveToMatrix appends to latestTurn, so it must point at the last kept vector.
        latestTurn = temp.get(temp.size() - 1);
        moveMatrix = temp;
        pingListeners();
    }

    public void rowAdded(){
        latestBoardState.refreshLatestDbRow();
        // Row 1 is the start position with no move, so nothing is added until a second row exists.
        if (latestBoardState.getLatestDBRow() > 1) {
            selected = latestBoardState.getLatestDBRow();
            addMoveToMatrix(latestBoardState.getLatestDBRow());
            pingListeners();
        }
    }

    private void loadAll() {
        moveMatrix.clear();

        latestTurn = new Vector<>();
        moveMatrix.add(latestTurn);
        if (latestBoardState.getLatestDBRow() > 1) {
            for (int i = 2; i <= latestBoardState.getLatestDBRow(); i++) {
                addMoveToMatrix(i);
            }
        }
    }

    private void addMoveToMatrix(int row) {
        latestBoardState.loadDbRow(row);

        String move = calculateMoveForState();

        latestTurn.add(move);
        // turn is the side to move after this position, so WHITE means black has just moved and
        // the turn is complete.
        if (latestBoardState.turn == Color.WHITE) {
            latestTurn = new Vector<>();
            moveMatrix.add(latestTurn);
        }
    }

    private String calculateMoveForState() {
        ChessMoveBuilder moveBuilder = new ChessMoveBuilder();

        // Loads the position just before the row now in latestBoardState, so the diff sees a
        // single move.
        previousBoardState.loadDbRow(latestBoardState.getSelectedDBRow()-1);
        //Reihenfolge{a1, b1, c1, d1, e1, f1, g1, h1, a2, b2, ...}

        Square[] last = latestBoardState.getSquares();
        Square[] previous = previousBoardState.getSquares();
        List<Square> changedSquares = new LinkedList<>();

        for (int i = 0; i<64; i++) {
            if (last[i].getOccupier() != previous[i].getOccupier()) {
                changedSquares.add(previous[i]);
            }
        }

        // Four changed squares mean castling. It is king side when the mover's corner at column 8,
        // on row 1 or 8, is among them.
        if (changedSquares.size() == 4) {                                                           //Rochade
            if (changedSquares.contains(previousBoardState.getSquare(8,(previousBoardState.turn == Color.WHITE ? 1 : 8)))) {
                moveBuilder.isKingSideCastle(true);
            } else {
                moveBuilder.isQueenSideCastle(true);
            }
        } else if (changedSquares.size() == 3) {                                                    //en passant
            //Zunächst geschlagener Bauer (visuell)
            for (Square s : changedSquares) {
                // Before en passant, the target square is empty on row 6 or 3, so it becomes the
                // destination. The captured pawn shares its column, so the changed square in
                // another column is the capturing pawn's origin. The builder reads the occupier
                // only through Piece.fromOccupier.
                if (s.getRow() == 6 || s.getRow() == 3) {
                    moveBuilder.isCapture(true);
                    moveBuilder.setOccupier(Occupier.PAWN_WHITE);
                    moveBuilder.setDestinationSquare(s);

                //Position des Bauers (visuell)
                    for (Square orig : changedSquares) {
                        if (orig.getColumn() != s.getColumn()) {
                            moveBuilder.setOriginSquare(orig);
                        }
                    }
                }
            }
        } else {
            Square orig, dest;

            // Two squares change, in board index order. If the first held a piece of the side that
            // moved, it is the origin, so the destination is index 1; otherwise it is index 0, and
            // ^ 1 picks the other square. E.g. white e2-e4 gives [e2, e4], and the destination
            // index is 1.
            int destinationIndex = (changedSquares.get(0).getOccupier().getColor() == previousBoardState.turn) ? 1 : 0;

            orig = changedSquares.get(destinationIndex ^ 1);
            dest = changedSquares.get(destinationIndex);
            moveBuilder.setOriginSquare(orig);
            moveBuilder.setDestinationSquare(dest);

            // dest holds the previous position, so any piece there was captured by this move.
            moveBuilder.isCapture(dest.getOccupier() != Occupier.EMPTY_SQUARE);

            moveBuilder.setOccupier(orig.getOccupier());

            if (Piece.fromOccupier(orig.getOccupier()) == Piece.PAWN
                    && (dest.getRow() == 8 || dest.getRow() == 1)) {
                moveBuilder.setPromotionOccupier(latestBoardState.getSquare(dest.getColumn(), dest.getRow()).getOccupier());
            }

            List<Square> ambiguousLocations = checkForAmbiguousSquares(orig, dest);
            if (ambiguousLocations.size() > 0) {
                // Start by assuming the file or the rank alone is enough, and rule each out when a
                // rival shares the origin's file or rank; if both are ruled out, the full origin
                // is written. E.g. knights on b1 and f1 reaching d2 share only the rank, so the
                // file gives Nbd2.
                boolean needsFileDisambiguation = true;
                boolean needsRankDisambiguation = true;
                for (Square s : ambiguousLocations) {
                    if (s.getColumn() == orig.getColumn()) {
                        needsFileDisambiguation = false;
                    }
                    if (s.getRow() == orig.getRow()) {
                        needsRankDisambiguation = false;
                    }
                }
                moveBuilder.setDisambiguation(needsFileDisambiguation, needsRankDisambiguation, !needsFileDisambiguation && !needsRankDisambiguation);
            }
        }

        // latestBoardState.turn is the side now to move, the side this move threatens; mate is
        // marked only when that side is also in check.
        moveBuilder.isCheckingMove(latestBoardState.isChecked(latestBoardState.turn));
        moveBuilder.isCheckMatingMove(latestBoardState.isChecked(latestBoardState.turn)
                && latestBoardState.isCheckMated(latestBoardState.turn));

        return moveBuilder.createString();
    }

    private List<Square> checkForAmbiguousSquares(Square origin, Square destination) {
        List<Square> squares = new LinkedList<>();
        Piece p = Piece.fromOccupier(origin.getOccupier());
        Objects.requireNonNull(p);
        // Each direction is walked from the square next to the destination, which the moved piece
        // now holds. A matching occupier at the first blocker, other than the origin, could also
        // reach it.
        if (p != Piece.PAWN && p != Piece.KING) {
            for (MoveDirection md : p.moveDirections) {
                Square square = getTargetterForDirection(latestBoardState.getRelativeSquare(
                        destination, md.x, md.y), md.x, md.y, md.maxSteps - 1);
                if (square != null && !square.equals(origin) && square.getOccupier() == origin.getOccupier()) {
                    squares.add(square);
                }
            }
        }
        return squares;
    }

    /**
     * Takes at most maxStep further steps over empty squares and returns the first occupied
     * square. It returns null when the board edge or the step limit comes first, and with maxStep
     * 0 only the starting square is tested.
     */
    private Square getTargetterForDirection(Square curSquare, int xOffset, int yOffset, int maxStep) {
        for (int i = 0; i < maxStep; i++) {
            if (curSquare == null || !curSquare.isEmpty()) {
                break;
            }

            curSquare = latestBoardState.getRelativeSquare(curSquare, xOffset, yOffset);
        }
        return (curSquare == null || !curSquare.isEmpty()) ? curSquare : null;
    }
}
