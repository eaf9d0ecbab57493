/*
 * Keeps an 8×8 grid of Square objects, draws it as image buttons in a fragment, and works out
 * legal moves, check, mate and draw for the side in turn. Move lists are built in three steps:
 * getSquaresUnderAttackBy gives raw piece moves, getPossibleCastles adds castling, and
 * getAutoCheckMoves then drops moves that leave the king attacked. getAutoCheckMoves does this by
 * placing the piece on each target with setOccupierVirtual, asking isChecked, and putting the
 * board back. All of this reads shared state (turn, the castling flags, possibleEnPassant and both
 * king positions), which must match the board. loadDbRow restores that state from one SQLite row
 * and saveDbRow appends it as a new row, so the rows form a move history; setDbTable must run
 * before the row methods because it sets tableName.
 */
package com.pridelio.chessboard.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.data.OccupiersDbHelper;
import com.pridelio.chessboard.drawables.BoardBackgroundDrawable;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.MoveDirection;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.Piece;
import com.pridelio.chessboard.enums.WatchMode;
import com.pridelio.chessboard.manager.ImageResourceManager;
import com.pridelio.chessboard.manager.PreferencesManager;
import com.pridelio.chessboard.manager.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class ChessBoardFragment extends Fragment {

    //Variable Declaration
    private ConstraintLayout rootView;
    /**
     * Writable handle opened by setDatabase or setDbTable; onDestroy closes it, and setDbTable
     * reopens it if it is closed.
     */
    private SQLiteDatabase database;
    private String tableName;
    /**
     * Equals the table's row count after refreshLatestDbRow. saveDbRow increments it and uses the
     * result as the next _id, so with 5 rows the next saved row gets _id 6.
     */
    private int latestDBRow;
    /**
     * Id of the row on display. loadDbRow sets it, saveDbRow increments it, and clearLaterDbData
     * deletes every row above it.
     */
    private int selectedDBRow;
    /**
     * Set in onAttach only when the context implements one of the two public interfaces, and
     * cleared in onDetach, so each callback checks it for null.
     */
    private ChessBoardInteractionListener mListener;
    private ResourceManager resourceManager;

    /**
     * Side whose moves are generated. Non-pawn move generation, castling and the king-safety test
     * in getAutoCheckMoves use this value rather than the moving piece's own color.
     */
    public Color turn;
    /**
     * Clock value per color, -1 until setTime or loadDbRow writes one; getTime narrows the stored
     * long to int.
     */
    private HashMap<Color, Long> mTimeMap = new HashMap<Color, Long>() {{
        put(Color.WHITE, (long) -1);
        put(Color.BLACK, (long) -1);
    }};

    /**
     * Castling rights stay true until the piece moves. saveDbRow writes a 0 column only for a
     * false flag, and loadDbRow sets a flag true only when its column holds 1.
     */
    public boolean whiteKingUnmoved;
    public boolean whiteRookA1Unmoved;
    public boolean whiteRookH1Unmoved;

    public boolean blackKingUnmoved;
    public boolean blackRookA8Unmoved;
    public boolean blackRookH8Unmoved;

    /**
     * Square a pawn may capture onto en passant, or null. The pawn capture code adds it without
     * looking at what occupies it.
     */
    public Square possibleEnPassant;

    /**
     * Must point at each king's square, because isChecked scans outward from here. The virtual
     * moves in getAutoCheckMoves and areCastleConditionsCurrentlyMet move these and then put them
     * back.
     */
    public Square whiteKingPosition;
    public Square blackKingPosition;

    /**
     * Square marked by the highlight overlay, or null; updateHighlightView shows or hides
     * highlightView from it.
     */
    private Square highlightedSquare;
    private View highlightView;

    private WatchMode watchMode = WatchMode.WATCH_BOTH;

    //Matrix Declaration
    private final Vector<Vector<Square>> squareMatrix = new Vector<>();

    //Constructor
    public ChessBoardFragment() {
        //Intialize matrix
        for (int yIter = 1; yIter <= 8; yIter++) {
            // Row y lives at index y-1 and column x at index x-1 within it, which is the indexing
            // getSquare relies on.
            Vector<Square> row = new Vector<>();
            for (int xIter = 1; xIter <= 8; xIter++) {
                row.add(new Square(xIter, yIter));
            }
            squareMatrix.add(row);
        }
    }

    public void setWatchMode(WatchMode watchMode) {
        // Squares are only updated when the mode really changes, so repeating the current mode
        // does nothing.
        if (this.watchMode != watchMode) {
            this.watchMode = watchMode;
            Square[] squares = getSquares();
            for (Square square : squares) {
                square.setWatchMode(this.watchMode);
            }
        }
    }

    public WatchMode getWatchMode() {
        return watchMode;
    }

    public void setDatabase(Context context) {
        // Opens the database only; tableName stays unset until setDbTable.
        database = new OccupiersDbHelper(context).getWritableDatabase();
    }

    public void setDbTable(String table) {
        tableName = table;
        // Reopens the handle if onDestroy has closed it or none was opened yet, then recounts rows
        // for the new table.
        if (database == null || !database.isOpen()) {
            database = new OccupiersDbHelper(getContext()).getWritableDatabase();
        }
        refreshLatestDbRow();
    }

    public void refreshLatestDbRow() {
        // Every row is fetched only to count them, and the count stands in for the highest _id
        // when saveDbRow picks the next id.
        Cursor cursor = database.query(tableName, null, null, null,
                null, null, null, null);
        latestDBRow = cursor.getCount();
        cursor.close();
    }

    public int getSelectedDBRow() {
        return selectedDBRow;
    }

    public int getLatestDBRow() {
        return latestDBRow;
    }

    public Square getSquare(int x, int y) {
        // Coordinates are 1-based, columns x and rows y. Values outside 1..8 make Vector.get
        // throw, so callers with unchecked input go through isValidSquare or getRelativeSquare.
        return squareMatrix.get(y - 1).get(x - 1);
    }

    public Square getRelativeSquare(Square square, int x, int y) {
        // Offsets are added to the square's own coordinates; from column 8, row 1 with offset (1,
        // 0) the result (9, 1) is off the board and null is returned.
        int newX = square.getColumn() + x;
        int newY = square.getRow() + y;

        if (isValidSquare(newX, newY)) {
            return getSquare(newX, newY);
        } else {
            return null;
        }
    }

    public Square[] getSquares() {
        // Flattens row by row, from column 1 row 1 up to column 8 row 8, into a new array on each
        // call.
        List<Square> allSquares = new ArrayList<>();
        for (Vector<Square> row : squareMatrix) {
            allSquares.addAll(row);
        }
        return allSquares.toArray(new Square[0]);
    }

    public int getTime(Color color) {
        // The stored long is cut to int, and -1 comes back when no time has been set.
        return Objects.requireNonNull(mTimeMap.get(color)).intValue();
    }

    public void setTime(Color color, long time) {
        mTimeMap.put(color, time);

    }

    public void highlight(int x, int y) {
        // Coordinates off the board are ignored and leave any existing highlight in place.
        if (isValidSquare(x, y)) {
            highlightedSquare = getSquare(x, y);
            updateHighlightView();
        }
    }

    public void clearHighlight() {
        highlightedSquare = null;
        updateHighlightView();
    }

    private void updateHighlightView() {
        // Does nothing before onCreateView or after onDestroyView, when highlightView is null.
        if (highlightView != null) {
            if (highlightedSquare == null) {
                highlightView.setVisibility(View.GONE);

            } else {
                // Takes the size of square (1,1) as the size of every square; the overlay is two
                // squares wide so it reaches half a square past each edge of the marked one.
                int squareSize = getSquare(1, 1).getViewDimension();
                int viewSize = 2 * squareSize;

                highlightView.setLayoutParams(new ConstraintLayout.LayoutParams(viewSize, viewSize));

                int boardHeight = squareSize * 8;
                int boardWidth = squareSize * 8;

                // The board is taken to be centered in rootView, so the gap above it equals the
                // gap below, and left equals right.
                int boardTop = (rootView.getHeight() - boardHeight) / 2;
                int boardLeft = (rootView.getWidth() - boardWidth) / 2;

                // Each margin is the gap from the overlay to one edge of rootView. With squareSize
                // 100 and no gap, row 8 gives marginTop -50 and marginBottom 650, and row 4 gives
                // 350 and 250.
                int marginTop = (int) (((8 - highlightedSquare.getRow() + 0.5) * (squareSize)) + boardTop - squareSize);
                int marginRight = (int) (((8 - highlightedSquare.getColumn() + 0.5) * (squareSize)) + boardLeft - squareSize);
                int marginBottom = (int) (((highlightedSquare.getRow() - 0.5) * (squareSize)) + boardTop - squareSize);
                int marginLeft = (int) (((highlightedSquare.getColumn() - 0.5) * (squareSize)) + boardLeft - squareSize);

                ConstraintSet constraints = new ConstraintSet();
                constraints.clone(rootView);

                // The overlay is pinned to the side with the larger margin, so a square on an
                // outer rank or file never needs a negative margin; row 8 is pinned to the bottom
                // with 650.
                if (marginTop > marginBottom) {
                    constraints.connect(highlightView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, marginTop);
                } else {
                    constraints.connect(highlightView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, marginBottom);
                }

                if (marginRight > marginLeft) {
                    constraints.connect(highlightView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, marginRight);
                } else {
                    constraints.connect(highlightView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, marginLeft);
                }

                constraints.applyTo(rootView);

                highlightView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Calculates the moves possible for the selected {@link Square}
     * Looks for castling opportunities and checks against endangering the king
     *
     * @param square target {@link Square}
     * @return possible {@link Square}s to move to
     */
    public HashSet<Square> getPossibleMoves(Square square) {
        // Castling targets also go through getAutoCheckMoves, so the king is tested once more on
        // its landing square.
        HashSet<Square> possibleSquares = getSquaresUnderAttackBy(square);
        possibleSquares.addAll(getPossibleCastles(square));

        HashSet<Square> removableMoves = getAutoCheckMoves(square, possibleSquares);

        possibleSquares.removeAll(removableMoves);

        return possibleSquares;
    }

    /**
     * Calculates the moves possible for the selected {@link Square} following the {@link Piece}s properties
     * Special Rules are included like en passant captures
     * Castling and King endangering is NOT included
     *
     * @param square target {@link Square}
     * @return possible {@link Square}s to move to
     */
    public HashSet<Square> getSquaresUnderAttackBy(Square square) {
        HashSet<Square> possibleSquares = new HashSet<>();

        Occupier occupier = square.getOccupier();
        Piece piece = Piece.fromOccupier(occupier);
        // When Piece.fromOccupier yields no piece, the set comes back empty.
        if (piece == null) return possibleSquares;

        MoveDirection[] moveDirections = piece.moveDirections;
        boolean pawnException = piece == Piece.PAWN;

        if (pawnException) {
            // White pawns move toward higher rows from row 2, so doubleRow is 4; black pawns move
            // toward lower rows from row 7, so doubleRow is 5.
            int direction = (occupier.isWhite()) ? 1 : -1;
            int startRow = (occupier.isWhite()) ? 2 : 7;
            int doubleRow = startRow + direction * 2;

            //NORMAL MOVE
            Square moveSquare = getRelativeSquare(square, 0, direction);
            // A straight step needs an empty square, because pawns never capture straight ahead.
            if (moveSquare != null && moveSquare.isEmpty()) {
                possibleSquares.add(moveSquare);
            }
            //DOUBLE MOVE
            if (square.getRow() == startRow) {
                // Both the passed square and the landing square must be empty. getSquare is called
                // directly because start rows 2 and 7 keep both inside the board.
                if (getSquare(square.getColumn(), startRow + direction).isEmpty()) {
                    if (getSquare(square.getColumn(), doubleRow).isEmpty()) {
                        possibleSquares.add(getSquare(square.getColumn(), doubleRow));
                    }
                }
            }
            //CAPTURE
            int[] rightLeft = {1, -1};
            for (int movement : rightLeft) {
                Square capture = getRelativeSquare(square, movement, direction);
                if (capture != null) {
                    //Enpassant Capture
                    if (capture.equals(possibleEnPassant)) {
                        possibleSquares.add(capture);
                        continue;
                    }
                    //Opponent Capture
                    if (!capture.isEmpty() && capture.getOccupier().getColor() != occupier.getColor()) {
                        possibleSquares.add(capture);
                    }
                }
            }

        } else {
            // Walks each direction up to move.maxSteps squares and adds every square whose
            // occupier color differs from turn. The walk stops at the board edge or on the first
            // occupied square, so a capture is the last square added.
            for (MoveDirection move : moveDirections) {
                Square runningSquare = square;
                for (int i = 0; i < move.maxSteps; i++) {
                    runningSquare = getRelativeSquare(runningSquare, move.x, move.y);
                    if (runningSquare != null && runningSquare.getOccupier().getColor() != turn) {
                        possibleSquares.add(runningSquare);
                    }
                    if (runningSquare != null && runningSquare.isEmpty())
                        continue;
                    break;
                }
            }
        }

        return possibleSquares;
    }

    /**
     * Calculates the rook and king moves for a potential castle
     * Looks for the last movement of the pieces via the class's auxiliary variables
     * Checks if the path is free and not attacked by the opponent including the king's spot
     *
     * @param square: target {@link Square}
     * @return possible chessCastles
     */
    public HashSet<Square> getPossibleCastles(Square square) {
        //TODO: Make constants king and rook x-coordinates
        HashSet<Square> possibleSquares = new HashSet<>();
        // Castling is only considered on turn's back rank, with turn's unmoved king on column 5
        // that is not in check at the moment.
        int turnRow = (turn == Color.WHITE) ? 1 : 8;

        boolean kingUnmoved = (turn == Color.WHITE) ? whiteKingUnmoved : blackKingUnmoved;
        boolean rookHUnmoved = (turn == Color.WHITE) ? whiteRookH1Unmoved : blackRookH8Unmoved;
        boolean rookAUnmoved = (turn == Color.WHITE) ? whiteRookA1Unmoved : blackRookA8Unmoved;

        //KING CHECKS
        if (!square.hasCoordinates(5, turnRow) || square.getOccupier() != Piece.KING.toColor(turn) ||
                !kingUnmoved || isChecked(turn)) return possibleSquares;

        //ROOK H
        if (rookHUnmoved) {
            // King-side castling puts the rook at column 8 and the king's target at column 7; the
            // queen-side branch below uses rook column 1 and king target 3.
            if (areCastleConditionsCurrentlyMet(8, turnRow)) {
                possibleSquares.add(getSquare(7, turnRow));
            }
        }

        //ROOK A
        if (rookAUnmoved) {
            if (areCastleConditionsCurrentlyMet(1, turnRow)) {
                possibleSquares.add(getSquare(3, turnRow));
            }

        }

        return possibleSquares;
    }

    /**
     * Checks if no pieces block movement and no enemy piece can attack the path
     *
     * @param rookColumn: x-coordinate of the castling rook
     * @param row:        y-coordinate on which the castling takes place
     * @return true if path is free and safe
     */
    private boolean areCastleConditionsCurrentlyMet(int rookColumn, int row) {
        // The king moves toward the rook. For rook column 8 the king passes column 6 and lands on
        // 7; for column 1 it passes 4 and lands on 3. The color is taken from the row: row 1 is
        // white and any other row black.
        int moveDirection = (rookColumn > 5) ? 1 : -1;
        Color color = (row == 1 ? Color.WHITE : Color.BLACK);
        Occupier king = Piece.KING.toColor(color);

        Square midPath = getSquare(5, row);
        Square kingPath = getSquare(5 + moveDirection, row);
        Square kingTarget = getSquare(5 + 2 * moveDirection, row);
        Square rookTarget = getSquare(rookColumn, row);
        boolean checkMet = false;

        // Toward column 1 the rook also passes column 2, which must be empty too.
        if (midPath.getOccupier() != king || !kingPath.isEmpty() || !kingTarget.isEmpty()
                || (rookColumn == 1 && !getSquare(2, row).isEmpty())
                || rookTarget.getOccupier() != Piece.ROOK.toColor(color)) return checkMet;

        // The king is lifted and placed on the passed square, with its position field updated so
        // isChecked scans from there. The landing square is only tried if the passed square is not
        // attacked.
        midPath.setOccupierVirtual(Occupier.EMPTY_SQUARE);
        kingPath.setOccupierVirtual(king);
        if (color == Color.WHITE) whiteKingPosition = kingPath;
        if (color == Color.BLACK) blackKingPosition = kingPath;
        if (!isChecked(color)) {
            kingPath.setOccupierVirtual(Occupier.EMPTY_SQUARE);
            kingTarget.setOccupierVirtual(king);
            if (color == Color.WHITE) whiteKingPosition = kingTarget;
            if (color == Color.BLACK) blackKingPosition = kingTarget;
            if (!isChecked(color)) {
                checkMet = true;
            }
            kingTarget.setOccupierVirtual(Occupier.EMPTY_SQUARE);
        }

        // Puts the king back on column 5. kingPath and kingTarget were empty on entry, so clearing
        // them returns the board and king position to what they were.
        midPath.setOccupierVirtual(king);
        kingPath.setOccupierVirtual(Occupier.EMPTY_SQUARE);
        if (color == Color.WHITE) whiteKingPosition = midPath;
        if (color == Color.BLACK) blackKingPosition = midPath;
        return checkMet;
    }

    /**
     * Calculates all moves which endangers the King
     * orientates itself on the safe moves
     *
     * @param square moving {@link Square}
     * @param allMoves initial movement options
     * @return {@link HashSet<Square>} squares which shouldn't be moved to
     */
    public HashSet<Square> getAutoCheckMoves(Square square, HashSet<Square> allMoves) {
        // Returns the targets to discard, not the legal ones. isChecked is asked about turn, so
        // the moving piece is taken to belong to turn.
        Occupier occupier = square.getOccupier();

        HashSet<Square> successfulMoves = new HashSet<>();

        for (Square target : allMoves) {
            // Whatever the target holds, including a piece about to be captured, is kept so it can
            // be restored after the test.
            Occupier passenger = target.getOccupier();

            //has to act as moving piece
            target.setOccupierVirtual(occupier);
            // When the king itself moves, its position field must follow, or isChecked would scan
            // from its old square.
            if (occupier == Occupier.KING_WHITE) whiteKingPosition = target;
            if (occupier == Occupier.KING_BLACK) blackKingPosition = target;
            //moving piece's must prevent phantom checks
            square.setOccupierVirtual(Occupier.EMPTY_SQUARE);
            if (isChecked(turn)) {
                successfulMoves.add(target);
            }

            //reverse everything
            target.setOccupierVirtual(passenger);
            square.setOccupierVirtual(occupier);
            if (occupier == Occupier.KING_WHITE) whiteKingPosition = square;
            if (occupier == Occupier.KING_BLACK) blackKingPosition = square;
        }

        return successfulMoves;
    }

    /**
     * Checks if the respective king is currently endangered
     * The rest of the board isn't being looked at
     *
     * @param color of the respective king
     * @return true if attackable
     */
    public boolean isChecked(Color color) {
        // From the king, walks each MoveDirection until the first occupied square or until
        // maxSteps run out, then inspects only the piece found there.
        Square kingSquare = (color == Color.WHITE) ? whiteKingPosition : blackKingPosition;

        //Varible Declaration
        Occupier directionOccupier;

        for (MoveDirection direction : MoveDirection.values()) {
            Square currentSquare = kingSquare;
            for (int distance = 0; distance < direction.maxSteps; distance++) {
                currentSquare = getRelativeSquare(currentSquare, direction.x, direction.y);
                if (currentSquare != null && currentSquare.isEmpty()) continue;
                break;
            }

            // Null means the walk left the board without meeting a piece; a walk ending on an
            // empty square is skipped by the isEmpty test below.
            if (currentSquare == null) continue;

            if (!currentSquare.isEmpty() && color != currentSquare.getOccupier().getColor()) {

                directionOccupier = currentSquare.getOccupier();
                Piece directionPiece = Objects.requireNonNull(Piece.fromOccupier(directionOccupier));
                // A pawn counts only along the two diagonals in front of the king: LEFT_UP_LIMITED
                // or RIGHT_UP_LIMITED for a white king, the DOWN pair for a black one.
                if (directionPiece == Piece.PAWN) {
                    //Line White: Pawn || Left UP || Right UP
                    if (color == Color.WHITE && (direction == MoveDirection.LEFT_UP_LIMITED
                            || direction == MoveDirection.RIGHT_UP_LIMITED)) {
                        return true;
                    }
                    //Line Black: Pawn || Left DOWN || Right DOWN
                    if (color == Color.BLACK && (direction == MoveDirection.LEFT_DOWN_LIMITED
                            || direction == MoveDirection.RIGHT_DOWN_LIMITED)) {
                        return true;
                    }
                } else if ((Arrays.asList(directionPiece.moveDirections)).contains(direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the board for the respective color if any move can result in a safe position
     * Breaks early when a safe move is found
     *
     * @param color of the respective king
     * @return true if no move can protect the endangered king
     */
    public boolean isCheckMated(Color color) {
        // Returns true when none of the color's pieces keeps a move after getAutoCheckMoves;
        // castling is not considered. It does not call isChecked, so it also returns true when the
        // side has no legal move without being in check. getAutoCheckMoves tests turn's king, so
        // color should equal turn.
        for (Square square : getSquares()) {
            //Colour Filter
            if ((color == Color.WHITE && square.getOccupier().isWhite()) || (color == Color.BLACK && square.getOccupier().isBlack())) {

                HashSet<Square> possibleSquares = getSquaresUnderAttackBy(square);

                possibleSquares.removeAll(getAutoCheckMoves(square, possibleSquares));

                if (possibleSquares.size() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the board for the respective color if any move can result in a safe position
     * Breaks early when a safe move is found
     *
     * @param color of the respective player
     * @return true if there is no legal move
     */
    public boolean isDraw(Color color) {
        // One set is shared across pieces, but the method returns as soon as it is non-empty, so
        // it is empty again each time a new piece is examined.
        HashSet<Square> possibleSquares = new HashSet<>();

        for (Square square : getSquares()) {
            //Colour Filter
            if (square.getOccupier().getColor() == color) {
                possibleSquares.addAll(getSquaresUnderAttackBy(square));
                possibleSquares.removeAll(getAutoCheckMoves(square, possibleSquares));
                if (possibleSquares.size() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Saves all the necessary database row data
     * The occupier, clock and auxiliary variables
     */
    public void saveDbRow() {
        ContentValues rowValues = new ContentValues();
        // Both counters advance before the insert, so after saving, the new row is the selected
        // one and the latest one.
        latestDBRow++;
        selectedDBRow++;
        rowValues.put("turn", turn.ordinal());
        // Only flags that are false get a column; true flags are left out of the row.
        if (!whiteKingUnmoved) rowValues.put("wKU", 0);

        if (!whiteRookA1Unmoved) rowValues.put("wRA1U", 0);
        if (!whiteRookH1Unmoved) rowValues.put("wRH1U", 0);
        if (!blackKingUnmoved) rowValues.put("bKU", 0);
        if (!blackRookA8Unmoved) rowValues.put("bRA8U", 0);
        if (!blackRookH8Unmoved) rowValues.put("bRH8U", 0);
        // With no en passant square, epL and epN are omitted; loadDbRow treats any coordinates
        // outside 1..8 as none.
        if (possibleEnPassant != null) {
            rowValues.put("epL", possibleEnPassant.getColumn());
            rowValues.put("epN", possibleEnPassant.getRow());
        }
        rowValues.put("whitetime", getTime(Color.WHITE));
        rowValues.put("blacktime", getTime(Color.BLACK));

        Square[] squares = getSquares();
        for (Square square : squares) {
            // Each square's occupier is stored as its enum ordinal in the column named by
            // getDbLocation; loadDbRow maps it back with forOrdinal, so the Occupier order must
            // stay stable between saves and loads.
            rowValues.put(square.getDbLocation(), square.getOccupier().ordinal());
        }

        // The _id is set explicitly from latestDBRow instead of being left to SQLite.
        rowValues.put("_id", latestDBRow);

        database.insert(tableName, null, rowValues);
    }

    /**
     * Loads all the necessary database row data
     * The occupier, turn, clock and auxiliary variables
     * Initializes the king squares
     *
     * @param row target database row to load
     */
    public void loadDbRow(int row) {
        selectedDBRow = row;

        // moveToFirst's result is not checked, so a row with this _id is expected to exist.
        Cursor c = database.query(tableName, null, "_id = ?", new String[]{Integer.toString(row)}, null, null, null, null);
        c.moveToFirst();

        turn = Color.forOrdinal(c.getInt(c.getColumnIndex("turn")));

        mTimeMap.put(Color.WHITE, (long) c.getInt(c.getColumnIndex("whitetime")));
        mTimeMap.put(Color.BLACK, (long) c.getInt(c.getColumnIndex("blacktime")));

        whiteKingUnmoved = c.getInt(c.getColumnIndex("wKU")) == 1;
        whiteRookA1Unmoved = c.getInt(c.getColumnIndex("wRA1U")) == 1;
        whiteRookH1Unmoved = c.getInt(c.getColumnIndex("wRH1U")) == 1;

        blackKingUnmoved = c.getInt(c.getColumnIndex("bKU")) == 1;
        blackRookA8Unmoved = c.getInt(c.getColumnIndex("bRA8U")) == 1;
        blackRookH8Unmoved = c.getInt(c.getColumnIndex("bRH8U")) == 1;

        int enpassantColumn = c.getInt(c.getColumnIndex("epL"));
        int enpassantRow = c.getInt(c.getColumnIndex("epN"));

        // Stored coordinates outside 1..8 mean no en passant square.
        if (isValidSquare(enpassantColumn, enpassantRow)) {
            possibleEnPassant = getSquare(enpassantColumn, enpassantRow);
        } else {
            possibleEnPassant = null;
        }

        Square[] squares = getSquares();
        for (Square square : squares) {
            square.setOccupier(Occupier.forOrdinal(c.getInt(c.getColumnIndex(square.getDbLocation()))));

            // King positions are rebuilt from the loaded occupiers, because isChecked depends on
            // them.
            if (Piece.fromOccupier(square.getOccupier()) == Piece.KING) {
                if (square.getOccupier().isWhite()) {
                    whiteKingPosition = square;
                }
                if (square.getOccupier().isBlack()) {
                    blackKingPosition = square;
                }
            }
        }

        c.close();
        // The listener is told only after all state is loaded and the cursor is closed.
        if (mListener != null) mListener.onDbRowLoaded();
    }

    public void updateDbClockTimes() {
        // New clock values
        ContentValues values = new ContentValues();
        values.put("whitetime", getTime(Color.WHITE));
        values.put("blacktime", getTime(Color.BLACK));

        // Which row to update, based on the ID
        String selection = " _ID = " + latestDBRow;

        database.update("current_game", values, selection, null);
    }

    /**
     * Deletes all database rows after the currently selected row of the database
     */
    public void clearLaterDbData() {
        // Drops every row newer than the selected one. With latestDBRow 10 and selectedDBRow 6,
        // rows 7 to 10 go and latestDBRow becomes 6.
        String selectionClause = "_id > ?";
        String[] selectionArgs = {Integer.toString(selectedDBRow)};

        int deletedRows = database.delete(tableName, selectionClause, selectionArgs);
        latestDBRow = latestDBRow - deletedRows;
    }

    public void copyDbTable(String originTable, String targetTable) {
        // SELECT * copies columns by position, so both tables need the same columns in the same
        // order; rows are appended, not replaced.
        database.execSQL("INSERT INTO " + targetTable + " SELECT * FROM " + originTable);
    }

    public void deleteDbTable(String table) {
        // Empties the table but keeps it, and resets both counters so the next saveDbRow writes
        // _id 1.
        database.delete(table, null, null);
        selectedDBRow = 0;
        latestDBRow = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        resourceManager = new ResourceManager(getContext());
        // Squares are laid out from row 8 down to row 1, so row 8 is at the top of the screen.
        View rootView = inflater.inflate(R.layout.fragment_chess_board, container, false);
        LinearLayout boardLayout = rootView.findViewById(R.id.ll_boardLayout);

        // Weight 1 with zero size in the stacking direction makes the eight rows, and the eight
        // buttons in each row, share the space equally.
        LinearLayout.LayoutParams layoutParamsRows =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);

        LinearLayout.LayoutParams layoutParamsSquare =
                new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

        ImageResourceManager imageResourceManager = new ImageResourceManager(requireContext());
        for (int row = 8; row > 0; row--) {
            LinearLayout layoutRow = new LinearLayout(requireContext());
            layoutRow.setOrientation(LinearLayout.HORIZONTAL);
            layoutRow.setLayoutParams(layoutParamsRows);
            for (int column = 1; column <= 8; column++) {
                Square square = getSquare(column, row);
                ImageButton v = new ImageButton(requireContext());
                v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                v.setPadding(0, 0, 0, 0);
                // Color alternates by coordinate parity: (1,1) sums to 2 and gets
                // colorMainLighter, while (2,1) gets colorMainLightest.
                int attribute = ((row + column) % 2 == 0) ? R.attr.colorMainLighter : R.attr.colorMainLightest;
                v.setBackgroundColor(resourceManager.getColorsFromAttrs(attribute));
                v.setLayoutParams(layoutParamsSquare);

                // The listener type is fixed when the view is built. A null mListener at that
                // point takes the drag branch, whose handlers return false while it stays null.
                if (mListener instanceof ChessBoardInteractionClickListener) {
                    v.setOnClickListener(view -> {
                        if (mListener != null) {
                            ((ChessBoardInteractionClickListener) mListener).onSquareClicked(square);
                        }
                    });
                } else {
                    v.setOnTouchListener((view, event) -> {
                        if (mListener != null) {
                            return ((ChessBoardInteractionDragListener) mListener).onSquareTouched(square, event);
                        } else {
                            return false;
                        }
                    });
                    v.setOnDragListener((view, event) -> {
                        if (mListener != null) {
                            return ((ChessBoardInteractionDragListener) mListener).onSquareDrag(square, event);
                        } else {
                            return false;
                        }
                    });
                }
                layoutRow.addView(v);
                // The squares outlive the view, so onDestroyView must clear these references
                // again.
                square.setView(v);
                square.setImageResourceManager(imageResourceManager);
            }
            boardLayout.addView(layoutRow);
        }

        PreferencesManager preferencesManager = new PreferencesManager(requireContext());
        if (preferencesManager.enabledBoardBorder()) {
            // Posting waits for layout so the width is known; a 900-pixel board gets a 60-pixel
            // border and padding.
            boardLayout.post(() -> {
                int radius = (boardLayout.getWidth() / 15);
                boardLayout.setPadding(radius, radius, radius, radius);
                boardLayout.setBackground(new BoardBackgroundDrawable(requireContext(), radius));
            });
        }

        // The layout root must be a ConstraintLayout, because updateHighlightView clones and
        // applies constraints on it.
        this.rootView = (ConstraintLayout) rootView;
        highlightView = rootView.findViewById(R.id.v_boardHighlight);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The square matrix belongs to the fragment and survives view recreation, so the old
        // buttons and image manager are released here.
        for (Square square : getSquares()) {
            square.clearView();
            square.clearImageResourceManager();
        }

        rootView = null;
        highlightView = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The click interface is checked first, so a context implementing both gets the click
        // wiring in onCreateView.
        if (context instanceof ChessBoardInteractionClickListener) {
            mListener = (ChessBoardInteractionClickListener) context;
        } else if (context instanceof ChessBoardInteractionDragListener) {
            mListener = (ChessBoardInteractionDragListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed here rather than in onDestroyView, because the board state and database are used
        // while no view exists.
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    public boolean isValidSquare(int x, int y) {
        // Valid coordinates run from 1 to 8 on both axes.
        return (x < 9 && y < 9 && x > 0 && y > 0);
    }

    /**
     * Shared base of both public listener interfaces; onDbRowLoaded runs at the end of each
     * loadDbRow.
     */
    private interface ChessBoardInteractionListener {
        void onDbRowLoaded();
    }

    /**
     * Chosen by onCreateView to wire a click listener on each square button.
     */
    public interface ChessBoardInteractionClickListener extends ChessBoardInteractionListener {
        void onSquareClicked(Square square);
    }

    /**
     * Each square button passes its touch and drag events here together with its Square; the
     * returned boolean is handed back to the view as the handled flag.
     */
    public interface ChessBoardInteractionDragListener extends ChessBoardInteractionListener {
        boolean onSquareTouched(Square square, MotionEvent event);

        boolean onSquareDrag(Square square, DragEvent event);
    }
}
