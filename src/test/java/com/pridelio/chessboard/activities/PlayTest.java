/*
 * Plays new games by tapping and dragging on the board's squares, checking the rules the board
 * enforces. These are legal targets, check and pins, castling rights, en passant, promotion, and
 * the end-of-game texts. Each test gets a fresh PlayActivity from newGame and taps squares through
 * touch, mostly in from and to pairs. It reads the outcome back as a square's occupier name, the
 * side to move, or a hub's check text.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.board;
import static com.pridelio.chessboard.AppFlow.hub;
import static com.pridelio.chessboard.AppFlow.newGame;
import static com.pridelio.chessboard.AppFlow.occupier;
import static com.pridelio.chessboard.AppFlow.square;
import static com.pridelio.chessboard.AppFlow.text;
import static com.pridelio.chessboard.AppFlow.TO_PROMOTION;
import static com.pridelio.chessboard.AppFlow.TO_STALEMATE;
import static com.pridelio.chessboard.AppFlow.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.view.DragEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.enums.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Playing on the board of a new game, by taps and drags. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /**
     * A square counts as highlighted when its image button shows a LayerDrawable; this is how the
     * tests find the targets of the selected piece.
     */
    private static boolean highlighted(PlayActivity play, String name) {
        return ((ImageButton) square(play, name)).getDrawable() instanceof LayerDrawable;
    }

    /**
     * Selecting the e2 pawn marks e3 and e4 but not e5. Moving it clears the marks and gives black
     * the turn.
     */
    @Test
    public void tapSelectsShowsTargetsAndMoves() {
        PlayActivity play = newGame();
        touch(play, "e2");
        assertTrue(highlighted(play, "e3") && highlighted(play, "e4"));
        assertFalse(highlighted(play, "e5"));
        touch(play, "e4");
        assertEquals("PAWN_WHITE", occupier(play, "e4"));
        assertEquals("EMPTY_SQUARE", occupier(play, "e2"));
        assertFalse(highlighted(play, "e3"));
        assertEquals(Color.BLACK, board(play, R.id.chessboard_fragment_play).turn);
    }

    /**
     * The knight is selected by a tap, and a lone ACTION_DROP event on f3 is enough to move it
     * there.
     */
    @Test
    public void dragMovesThePiece() {
        PlayActivity play = newGame();
        touch(play, "g1");
        square(play, "f3").dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0,
                null, null, null, null, null, false));
        assertEquals("KNIGHT_WHITE", occupier(play, "f3"));
    }

    /**
     * After Bb4+ white's hub shows Check!, and a2-a3, which does not meet the check, is refused.
     * Nc3 blocks the check and clears the text. The knight is then pinned on the b4 to e1
     * diagonal, so Nc3-b5 is refused, while e4-e5 is still played.
     */
    @Test
    public void onlyLegalMovesCheckAndPin() {
        PlayActivity play = newGame();
        touch(play, "e2", "e4", "e7", "e6", "d2", "d4", "f8", "b4");
        assertEquals("Check!", text(hub(play, true), R.id.tv_check));
        touch(play, "a2", "a3");
        assertEquals("PAWN_WHITE", occupier(play, "a2"));
        touch(play, "b1", "c3");
        assertEquals("", text(hub(play, true), R.id.tv_check));
        touch(play, "g8", "f6", "c3", "b5");
        assertEquals("KNIGHT_WHITE", occupier(play, "c3"));
        touch(play, "e4", "e5");
        assertEquals("PAWN_WHITE", occupier(play, "e5"));
    }

    /**
     * Moving the h1 rook out and back loses white's kingside right, so e1-g1 leaves the king on
     * e1. In the second game both sides castle queenside: the kings go to c1 and c8 and the rooks
     * to d1 and d8.
     */
    @Test
    public void castlingBothSidesAndLostAfterRookMoved() {
        PlayActivity play = newGame();
        touch(play, "e2", "e4", "e7", "e5", "g1", "f3", "g8", "f6", "f1", "c4", "f8", "c5",
                "h1", "g1", "h8", "g8", "g1", "h1", "g8", "h8", "e1", "g1");
        assertEquals("KING_WHITE", occupier(play, "e1"));
        play = newGame();
        touch(play, "d2", "d4", "d7", "d5", "b1", "c3", "b8", "c6", "c1", "f4", "c8", "f5",
                "d1", "d2", "d8", "d7", "e1", "c1", "e8", "c8");
        assertEquals("KING_WHITE", occupier(play, "c1"));
        assertEquals("ROOK_WHITE", occupier(play, "d1"));
        assertEquals("KING_BLACK", occupier(play, "c8"));
        assertEquals("ROOK_BLACK", occupier(play, "d8"));
    }

    /**
     * Capturing en passant on d6 right after d7-d5 removes the pawn on d5. With one pair of moves
     * in between, the same capture is refused.
     */
    @Test
    public void enPassantOnlyOnTheNextMove() {
        PlayActivity play = newGame();
        touch(play, "e2", "e4", "a7", "a6", "e4", "e5", "d7", "d5", "e5", "d6");
        assertEquals("PAWN_WHITE", occupier(play, "d6"));
        assertEquals("EMPTY_SQUARE", occupier(play, "d5"));
        play = newGame();
        touch(play, "e2", "e4", "a7", "a6", "e4", "e5", "d7", "d5", "h2", "h3", "h7", "h6", "e5", "d6");
        assertEquals("PAWN_BLACK", occupier(play, "d5"));
        assertEquals("EMPTY_SQUARE", occupier(play, "d6"));
    }

    /**
     * While the promotion choices wait, a tap on black's e5 pawn changes nothing. Choosing the
     * second entry puts a white knight on g8 and gives black the turn.
     */
    @Test
    public void pawnOnTheLastRankBecomesTheChosenPiece() {
        PlayActivity play = newGame();
        touch(play, TO_PROMOTION);
        ViewGroup hub = hub(play, true);
        ViewGroup choices = (ViewGroup) hub.getChildAt(hub.getChildCount() - 1);
        touch(play, "e5");
        assertEquals("PAWN_BLACK", occupier(play, "e5"));
        choices.getChildAt(1).performClick();
        assertEquals("KNIGHT_WHITE", occupier(play, "g8"));
        assertEquals(Color.BLACK, board(play, R.id.chessboard_fragment_play).turn);
    }

    /**
     * Native graphics and a fixed screen size make the layout measurable. Both hubs show the draw
     * text, the text ends left of the watch button, and its laid-out height fits within the view.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void checkmateAndDrawTexts() {
        PlayActivity play = newGame();
        touch(play, "f2", "f3", "e7", "e5", "g2", "g4", "d8", "h4");
        assertEquals("Checkmate!", text(hub(play, true), R.id.tv_check));
        play = newGame();
        touch(play, TO_STALEMATE);
        assertEquals("Draw: no legal move", text(hub(play, true), R.id.tv_check));
        assertEquals("Draw: no legal move", text(hub(play, false), R.id.tv_check));
        TextView draw = hub(play, true).findViewById(R.id.tv_check);
        assertTrue(draw.getRight() <= hub(play, true).findViewById(R.id.b_watch).getLeft());
        assertTrue(draw.getLayout().getHeight() <= draw.getHeight());
    }

    /**
     * e5 is not a target of the e2 pawn, and e7 holds a black piece on white's turn. Neither tap
     * moves anything, and white stays to move.
     */
    @Test
    public void wrongTapChangesNothing() {
        PlayActivity play = newGame();
        touch(play, "e2", "e5", "e7");
        assertEquals("PAWN_WHITE", occupier(play, "e2"));
        assertEquals("PAWN_BLACK", occupier(play, "e7"));
        assertEquals(Color.WHITE, board(play, R.id.chessboard_fragment_play).turn);
    }
}
