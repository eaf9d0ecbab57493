/*
 * Tests ChessBoardFragment's check, castling, mate and stalemate rules on a fragment that is never
 * attached. Pieces are written straight onto its squares, and its king fields, castling flags and
 * turn are set by hand. position() adds pieces without clearing the board, so pieces from earlier
 * calls in the same test stay unless a square is set to EMPTY_SQUARE.
 */
package com.pridelio.chessboard.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.Occupier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The move and check rules of the board, on positions set up square by square. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

    private final ChessBoardFragment board = new ChessBoardFragment();

    private Square at(String name) {
        // For example, "e4" becomes file 5 ('e' - 'a' + 1) and rank 4 ('4' - '0').
        return board.getSquare(name.charAt(0) - 'a' + 1, name.charAt(1) - '0');
    }

    /** Sets up pieces such as "Ke1" (white) or "ke8" (black) with white to move. */
    private void position(String... pieces) {
        for (String piece : pieces) {
            boolean white = Character.isUpperCase(piece.charAt(0));
            // The letter's place in "RNBQKP" picks the piece name and its case picks the colour:
            // "nf3" gives index 1 and so KNIGHT_BLACK, while a letter not in the list gives index
            // -1 and an exception.
            Occupier occupier = Occupier.valueOf(
                    new String[]{"ROOK", "KNIGHT", "BISHOP", "QUEEN", "KING", "PAWN"}["RNBQKP".indexOf(
                            Character.toUpperCase(piece.charAt(0)))] + (white ? "_WHITE" : "_BLACK"));
            Square square = at(piece.substring(1));
            square.setOccupier(occupier);
            // The king squares are stored apart from the squares themselves, so they must be
            // updated for each king placed.
            if (occupier == Occupier.KING_WHITE) board.whiteKingPosition = square;
            if (occupier == Occupier.KING_BLACK) board.blackKingPosition = square;
        }
        // Every call leaves white to move, so tests that need black to move set turn afterwards.
        board.turn = Color.WHITE;
    }

    private Set<String> moves(String from) {
        Set<String> names = new HashSet<>();
        for (Square square : board.getPossibleMoves(at(from))) {
            names.add(square.getDbLocation());
        }
        return names;
    }

    @Test
    public void pawnsGiveCheckOnlyForward() {
        // A black pawn on d5 attacks c4 and e4, so the king on e4 is in check.
        position("Ke4", "pd5", "ke8");
        assertTrue(board.isChecked(Color.WHITE));
        position("Ke4", "pd3", "ke8");
        // d5 still holds the first pawn and is emptied here; the pawn on d3 attacks only c2 and
        // e2.
        at("d5").setOccupier(Occupier.EMPTY_SQUARE);
        assertFalse(board.isChecked(Color.WHITE));
        position("Ke1", "Pd7", "ke8");
        assertTrue(board.isChecked(Color.BLACK));
    }

    @Test
    public void knightsAndDistantKingsCheckRightly() {
        // f3 is a knight's jump from e1.
        position("Ke1", "nf3", "ke8");
        assertTrue(board.isChecked(Color.WHITE));
        at("f3").setOccupier(Occupier.EMPTY_SQUARE);
        // Kings two ranks apart, on e1 and e3, do not attack each other.
        position("Ke1", "ke3");
        assertFalse(board.isChecked(Color.WHITE));
    }

    @Test
    public void castlingNeedsAFreeAndSafePath() {
        position("Ke1", "Rh1", "Ra1", "ke8", "rf8");
        // All three flags mark the king and rooks as unmoved, so only the path and attacked
        // squares decide.
        board.whiteKingUnmoved = board.whiteRookH1Unmoved = board.whiteRookA1Unmoved = true;
        // The black rook on f8 covers f1 down the open f-file, so king-side castling is refused.
        assertFalse(moves("e1").contains("g1"));
        assertTrue(moves("e1").contains("c1"));
        // The king does not cross b1, but b1 lies between king and rook, and filling it forbids
        // queen-side castling.
        at("b1").setOccupier(Occupier.KNIGHT_WHITE);
        assertFalse(moves("e1").contains("c1"));
        at("f8").setOccupier(Occupier.EMPTY_SQUARE);
        at("e4").setOccupier(Occupier.ROOK_BLACK);
        // The rook on e4 gives check down the e-file, which rules out castling and also covers e2,
        // leaving d1, d2, f1 and f2.
        assertEquals(new HashSet<>(Arrays.asList("d1", "d2", "f1", "f2")), moves("e1"));
    }

    @Test
    public void checkmateDiffersFromStalemate() {
        // Black is to move with the king on h8: the queen covers g8 and h7, king and queen cover
        // g7, and h8 itself is not attacked, so there is no check and no legal move.
        position("Kg6", "Qf7", "kh8");
        board.turn = Color.BLACK;
        assertFalse(board.isChecked(Color.BLACK));
        assertTrue(board.isDraw(Color.BLACK));
        at("f7").setOccupier(Occupier.EMPTY_SQUARE);
        // The queen on g7, guarded by the king on g6, checks h8 and covers g8 and h7.
        at("g7").setOccupier(Occupier.QUEEN_WHITE);
        assertTrue(board.isChecked(Color.BLACK));
        assertTrue(board.isCheckMated(Color.BLACK));
    }
}
