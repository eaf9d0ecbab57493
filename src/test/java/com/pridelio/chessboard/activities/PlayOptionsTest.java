/*
 * Exercises the options ticked when a game starts, each test opening a game through newGame with
 * at most one checkbox. The tests tap squares and buttons, then read back several kinds of state.
 * These are the board fragment's turn, watch mode and history rows, the occupiers of squares, and
 * the hubs' views and clock texts. Idling the main looper moves the clock forward. Move
 * confirmation, the single player view, the watch buttons, the chess clock with pause and
 * continue, and stepping through the history each have one test.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.board;
import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.hub;
import static com.pridelio.chessboard.AppFlow.menu;
import static com.pridelio.chessboard.AppFlow.newGame;
import static com.pridelio.chessboard.AppFlow.next;
import static com.pridelio.chessboard.AppFlow.occupier;
import static com.pridelio.chessboard.AppFlow.square;
import static com.pridelio.chessboard.AppFlow.text;
import static com.pridelio.chessboard.AppFlow.touch;
import static com.pridelio.chessboard.AppFlow.upright;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.WatchMode;
import com.pridelio.chessboard.fragments.ChessBoardFragment;
import com.pridelio.chessboard.manager.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.time.Duration;

/** The options of a new game: move confirmation, the two views, the clock, and the history. */
@RunWith(RobolectricTestRunner.class)
public class PlayOptionsTest {

    /**
     * Takes the last child of the side's hub as its confirmation bar. Its visibility shows whether
     * a move is waiting for confirmation.
     */
    private static View confirmationBar(PlayActivity play, boolean white) {
        ViewGroup hub = hub(play, white);
        return hub.getChildAt(hub.getChildCount() - 1);
    }

    /**
     * Native graphics and a fixed 360x640 dp screen let the confirm button's label be measured, so
     * a line count of 1 means the label fits.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void confirmationWaitsThenConfirmOrCancelOrAnyTap() {
        PlayActivity play = newGame(R.id.cb_ask_for_move_confirmation);
        ChessBoardFragment board = board(play, R.id.chessboard_fragment_play);
        // With confirmation on, the move waits: white's bar shows, black's stays invisible, and it
        // is still white's turn. Confirming passes the turn and stores the move, so the latest
        // history row goes from row 1, the start, to 2.
        touch(play, "e2", "e4");
        assertEquals(View.VISIBLE, confirmationBar(play, true).getVisibility());
        assertEquals(1, ((Button) confirmationBar(play, true).findViewById(R.id.b_confirmation_confirm)).getLineCount());
        assertEquals(View.INVISIBLE, confirmationBar(play, false).getVisibility());
        assertEquals(Color.WHITE, board.turn);
        confirmationBar(play, true).findViewById(R.id.b_confirmation_confirm).performClick();
        assertEquals(Color.BLACK, board.turn);
        assertEquals(2, board.getLatestDBRow());
        assertEquals(View.INVISIBLE, confirmationBar(play, true).getVisibility());

        touch(play, "e7", "e5");
        assertEquals(View.VISIBLE, confirmationBar(play, false).getVisibility());
        // Cancel puts the black pawn back on e7.
        confirmationBar(play, false).findViewById(R.id.b_confirmation_cancel).performClick();
        assertEquals("PAWN_BLACK", occupier(play, "e7"));

        // While d7-d5 waits, a tap on another square (here a3) withdraws the move. The pawn stays
        // on d7, d5 stays empty, the bar hides, and it is still black's turn.
        touch(play, "d7", "d5", "a3");
        assertEquals("PAWN_BLACK", occupier(play, "d7"));
        assertEquals("EMPTY_SQUARE", occupier(play, "d5"));
        assertEquals(View.INVISIBLE, confirmationBar(play, false).getVisibility());
        assertEquals(Color.BLACK, board.turn);

        touch(play, "d7", "d5");
        // Stepping forward with plus while a move waits withdraws it too.
        click(play, R.id.b_plus);
        assertEquals("PAWN_BLACK", occupier(play, "d7"));
        assertEquals(View.INVISIBLE, confirmationBar(play, false).getVisibility());
    }

    /**
     * With the single player view the board layout starts unrotated and both clock views exist.
     * After white's move the layout turns 180 degrees and watches black, and the pieces of both
     * sides stay upright.
     */
    @Test
    public void singlePlayerViewTurnsTheBoardToTheSideToMove() throws IOException {
        PlayActivity play = newGame(R.id.cb_singleplayerview);
        View boardLayout = play.findViewById(R.id.ll_board);
        assertEquals(0, boardLayout.getRotation(), 0);
        assertTrue(play.findViewById(R.id.tv_clock_left) != null && play.findViewById(R.id.tv_clock_right) != null);
        assertTrue(upright(square(play, "e1")) && upright(square(play, "e8")));
        touch(play, "e2", "e4");
        assertEquals(180, boardLayout.getRotation(), 0);
        assertEquals(WatchMode.WATCH_BLACK, board(play, R.id.chessboard_fragment_play).getWatchMode());
        assertTrue(upright(square(play, "e8")) && upright(square(play, "d7")) && upright(square(play, "e1")));
    }

    /**
     * Pressing white's watch button watches white, activates only that button, and turns black's
     * clock text by 180 degrees. Pressing it again returns to watching both, and the black pawn on
     * e7 is then no longer upright. Black's watch button then leaves neither d8 nor d1 upright.
     */
    @Test
    public void watchButtonTurnsPiecesAndTextsAndPressedAgainWatchesBoth() throws IOException {
        PlayActivity play = newGame();
        View whiteWatch = hub(play, true).findViewById(R.id.b_watch);
        whiteWatch.performClick();
        assertEquals(WatchMode.WATCH_WHITE, board(play, R.id.chessboard_fragment_play).getWatchMode());
        assertTrue(whiteWatch.isActivated());
        assertFalse(hub(play, false).findViewById(R.id.b_watch).isActivated());
        assertTrue(upright(square(play, "e7")) && upright(square(play, "e2")));
        assertEquals(180, hub(play, false).findViewById(R.id.tv_clock).getRotation(), 0);
        whiteWatch.performClick();
        assertEquals(WatchMode.WATCH_BOTH, board(play, R.id.chessboard_fragment_play).getWatchMode());
        assertFalse(whiteWatch.isActivated());
        assertFalse(upright(square(play, "e7")));
        hub(play, false).findViewById(R.id.b_watch).performClick();
        assertFalse(upright(square(play, "d8")) || upright(square(play, "d1")));
    }

    /**
     * Each clock starts at 15 : 00 and runs only for the side to move. Idling 61 seconds after
     * white's first tap shows 13 : 58 on white's clock. After the move, black's clock is
     * activated, and 30 seconds take it from 15 : 00 to 14 : 30.
     */
    @Test
    public void clockRunsForTheSideToMovePausesAndComesBackOnContinue() {
        PlayActivity play = newGame(R.id.cb_usechessclock);
        assertEquals("  15 : 00  ", text(hub(play, true), R.id.tv_clock));
        assertEquals("  15 : 00  ", text(hub(play, false), R.id.tv_clock));
        touch(play, "e2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("  13 : 58  ", text(hub(play, true), R.id.tv_clock));
        touch(play, "e4");
        assertTrue(hub(play, false).findViewById(R.id.tv_clock).isActivated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("  14 : 30  ", text(hub(play, false), R.id.tv_clock));

        // The clock button pauses the clock: 30 more seconds leave black's text unchanged. A
        // second press resumes it, and 10 seconds later the text has changed.
        click(play, R.id.b_clock);
        String paused = text(hub(play, false), R.id.tv_clock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(paused, text(hub(play, false), R.id.tv_clock));
        click(play, R.id.b_clock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        String running = text(hub(play, false), R.id.tv_clock);
        assertFalse(paused.equals(running));

        // After going back to the menu and continuing, black's time shows exactly as last read,
        // the clock button has the main colour, and the pawn is on e4.
        click(play, R.id.b_back_to_menu);
        MainActivity menu = menu();
        click(menu, R.id.b_continue_game);
        PlayerInputActivity input = next(menu, PlayerInputActivity.class);
        click(input, R.id.b_play);
        PlayActivity continued = next(input, PlayActivity.class);
        assertEquals(running, text(hub(continued, false), R.id.tv_clock));
        assertEquals(new ResourceManager(continued).getColorsFromAttrs(R.attr.colorMain), ((ColorDrawable) continued.findViewById(R.id.b_clock).getBackground()).getColor());
        assertEquals("PAWN_WHITE", occupier(continued, "e4"));
    }

    /**
     * Three moves make the latest row 4. Two steps back show row 2, with e4 played and black to
     * move, and one step forward shows e5. Three more steps back stop at row 1, because the last
     * step has nothing earlier to go to. A new move there, d4, becomes row 2 and drops the later
     * rows. So e4 is empty again, and plus stays at row 2.
     */
    @Test
    public void historyStepsBackAndForwardAndAMoveDropsTheLaterPositions() {
        PlayActivity play = newGame();
        ChessBoardFragment board = board(play, R.id.chessboard_fragment_play);
        touch(play, "e2", "e4", "e7", "e5", "g1", "f3");
        click(play, R.id.b_minus);
        click(play, R.id.b_minus);
        assertEquals("PAWN_WHITE", occupier(play, "e4"));
        assertEquals("PAWN_BLACK", occupier(play, "e7"));
        assertEquals(Color.BLACK, board.turn);
        click(play, R.id.b_plus);
        assertEquals("PAWN_BLACK", occupier(play, "e5"));
        click(play, R.id.b_minus);
        click(play, R.id.b_minus);
        click(play, R.id.b_minus);
        assertEquals(1, board.getSelectedDBRow());
        touch(play, "d2", "d4");
        assertEquals(2, board.getLatestDBRow());
        assertEquals("EMPTY_SQUARE", occupier(play, "e4"));
        click(play, R.id.b_plus);
        assertEquals(2, board.getSelectedDBRow());
    }
}
