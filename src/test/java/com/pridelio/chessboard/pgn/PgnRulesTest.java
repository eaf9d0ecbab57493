/*
 * Tests the move text that PgnManager builds from stored positions, and the FEN that FenBuilder
 * makes from the board. moveAsSan stores two positions through the fragment's table methods and
 * has a new PgnManager read the same table. Each SAN case therefore rests on this order: set the
 * table, clear it, save the position before the move, then save the one after.
 */
package com.pridelio.chessboard.pgn;

import static org.junit.Assert.assertEquals;

import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.fragments.ChessBoardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SAN disambiguation by rank and by square, and the FEN of a position. */
@RunWith(RobolectricTestRunner.class)
public class PgnRulesTest {

    private final ChessBoardFragment board = new ChessBoardFragment();

    private Square at(String name) {
        return board.getSquare(name.charAt(0) - 'a' + 1, name.charAt(1) - '0');
    }

    /** Stores the start position and the position after one white move as rows 1 and 2. */
    private String moveAsSan(Occupier piece, String from, String to, String... rivals) {
        board.setDatabase(RuntimeEnvironment.getApplication());
        board.setDbTable("current_game");
        // Clearing the table first keeps the two saved positions as its only rows.
        board.deleteDbTable("current_game");
        at("c8").setOccupier(Occupier.KING_BLACK);
        at("a6").setOccupier(Occupier.KING_WHITE);
        board.whiteKingPosition = at("a6");
        board.blackKingPosition = at("c8");
        at(from).setOccupier(piece);
        // Each rival holds the same piece, so it could also reach the target, which is what forces
        // disambiguation.
        for (String rival : rivals) {
            at(rival).setOccupier(piece);
        }
        board.turn = Color.WHITE;
        board.saveDbRow();
        // Only the two positions are saved; no move is passed to PgnManager.
        at(from).setOccupier(Occupier.EMPTY_SQUARE);
        at(to).setOccupier(piece);
        board.turn = Color.BLACK;
        board.saveDbRow();
        PgnManager pgn = new PgnManager(RuntimeEnvironment.getApplication());
        pgn.setDbTable("current_game");
        return pgn.getString();
    }

    @Test
    public void rankAndFullSquareDisambiguation() {
        // Rooks on a1 and a5 share the a-file and both reach a3, so the origin rank 1 is added.
        assertEquals("1.  R1a3  ", moveAsSan(Occupier.ROOK_WHITE, "a1", "a3", "a5"));
        // h4, e4 and h1 all reach e1; the file h matches both h4 and h1, and the rank 4 matches
        // both h4 and e4, so only the full square h4 is unique.
        assertEquals("1.  Qh4e1  ", moveAsSan(Occupier.QUEEN_WHITE, "h4", "e1", "e4", "h1"));
    }

    @Test
    public void fenListsRanksFromEightWithEmptyRunsCastlingAndTurn() {
        at("e1").setOccupier(Occupier.KING_WHITE);
        at("a1").setOccupier(Occupier.ROOK_WHITE);
        at("h8").setOccupier(Occupier.ROOK_BLACK);
        at("e8").setOccupier(Occupier.KING_BLACK);
        at("d4").setOccupier(Occupier.PAWN_BLACK);
        String fen = new FenBuilder().addPositions(board.getSquares())
                .addCastlingAvailability(true, true, false, false, true, true)
                .addTurn(Color.BLACK).createString();
        // Rank 8 reads 4 empty, k, 2 empty, r; rank 4 gives 3p4 and rank 1 gives R3K3, while en
        // passant and the clocks stay "- 0 1".
        assertEquals("4k2r/8/8/8/3p4/8/8/R3K3 b Qk - 0 1", fen);
        fen = new FenBuilder().addPositions(board.getSquares())
                .addCastlingAvailability(true, false, true, true, false, true)
                .addTurn(Color.WHITE).createString();
        // With different castling flags and the same pieces, no castling letter is written, and
        // the turn becomes w.
        assertEquals("4k2r/8/8/8/3p4/8/8/R3K3 w - - 0 1", fen);
    }
}
