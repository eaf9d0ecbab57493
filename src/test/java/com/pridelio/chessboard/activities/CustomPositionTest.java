/*
 * Builds positions on the custom setup screen by tapping piece choices and squares, then follows
 * the options screen into play and checks the board's occupiers, turn, castling, clock and check
 * texts. The helpers form one path: choice maps a letter to a button, place taps that button
 * around each square, and play passes through the player options with the side to move and any
 * ticked boxes. Positions use upper case letters for white and lower case for black.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.board;
import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.fromMenu;
import static com.pridelio.chessboard.AppFlow.hub;
import static com.pridelio.chessboard.AppFlow.menu;
import static com.pridelio.chessboard.AppFlow.next;
import static com.pridelio.chessboard.AppFlow.occupier;
import static com.pridelio.chessboard.AppFlow.square;
import static com.pridelio.chessboard.AppFlow.text;
import static com.pridelio.chessboard.AppFlow.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.enums.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Setting up a position and playing from it. */
@RunWith(RobolectricTestRunner.class)
public class CustomPositionTest {

    /** The choice buttons hold the queen, knight, bishop, rook, pawn and king of a colour. */
    private static final String PIECES = "QNBRPK";

    /**
     * Letter case picks the colour row, and the upper-cased letter's index in PIECES picks the
     * button; for example 'r' gives the black row, child 3.
     */
    static View choice(CustomBuilderActivity builder, char piece) {
        boolean white = Character.isUpperCase(piece);
        ViewGroup row = builder.findViewById(white ? R.id.whiteChoiceLayout_custom : R.id.blackChoiceLayout_custom);
        return row.getChildAt(PIECES.indexOf(Character.toUpperCase(piece)));
    }

    /** Places pieces given as e.g. "Ke1" (white, upper case) or "ke8" (black, lower case). */
    static void place(CustomBuilderActivity builder, String... pieces) {
        for (String piece : pieces) {
            // The choice is tapped again after its square, because a second tap restores the
            // button's colour, as the first test shows. Each placement therefore ends with no
            // choice selected.
            choice(builder, piece.charAt(0)).performClick();
            square(builder, piece.substring(1)).performClick();
            choice(builder, piece.charAt(0)).performClick();
        }
    }

    /** From the builder through the options, with black first if asked, into play. */
    static PlayActivity play(CustomBuilderActivity builder, boolean blackFirst, int... checkBoxes) {
        click(builder, R.id.b_next_custom);
        PlayerInputActivity input = next(builder, PlayerInputActivity.class);
        // The side-to-move toggle must show for a custom position, while the plain new-game path
        // keeps it gone.
        assertEquals(View.VISIBLE, input.findViewById(R.id.toggleButton).getVisibility());
        if (blackFirst) {
            click(input, R.id.toggleButton);
        }
        for (int id : checkBoxes) {
            click(input, id);
        }
        click(input, R.id.b_play);
        return next(input, PlayActivity.class);
    }

    @Test
    public void placeEraseAndPlayFromThePositionWithBlackFirst() {
        CustomBuilderActivity builder = fromMenu(R.id.b_custom_setup, CustomBuilderActivity.class);
        View queen = choice(builder, 'Q');
        // The untapped colour is kept so that the second tap can be checked to restore it exactly.
        int plain = ((ColorDrawable) queen.getBackground()).getColor();
        queen.performClick();
        assertFalse(plain == ((ColorDrawable) queen.getBackground()).getColor());
        queen.performClick();
        assertEquals(plain, ((ColorDrawable) queen.getBackground()).getColor());

        place(builder, "Ka1", "Qd4", "kh8", "pb7");
        // The eraser then clears d4, so the queen is absent in play, leaving kings on a1 and h8
        // and a black pawn on b7.
        click(builder, R.id.b_eraser);
        square(builder, "d4").performClick();
        PlayActivity play = play(builder, true);
        assertEquals(Color.BLACK, board(play, R.id.chessboard_fragment_play).turn);
        assertEquals("KING_WHITE", occupier(play, "a1"));
        assertEquals("EMPTY_SQUARE", occupier(play, "d4"));
        // With black to move, the pawn's two-square step from b7 to b5 is accepted from its start
        // row.
        touch(play, "b7", "b5");
        assertEquals("PAWN_BLACK", occupier(play, "b5"));
    }

    @Test
    public void kingsAreCountedBeforePlay() {
        CustomBuilderActivity builder = fromMenu(R.id.b_custom_setup, CustomBuilderActivity.class);
        place(builder, "Ke1");
        // A second white king on d1 is refused with a toast and the square stays empty. getSquare
        // takes the file and then the rank, so (4, 1) is d1.
        choice(builder, 'K').performClick();
        square(builder, "d1").performClick();
        assertEquals("There is a king of that colour already.", ShadowToast.getTextOfLatestToast());
        assertEquals("EMPTY_SQUARE", board(builder, R.id.chessboard_fragment_custom).getSquare(4, 1).getOccupier().name());
        // With only the white king placed, next stays on the builder and starts nothing.
        click(builder, R.id.b_next_custom);
        assertEquals("Place one king of each colour.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(builder).getNextStartedActivity());
    }

    @Test
    public void castlingDialogOffersUnmovedPiecesAndPlayKeepsTheirRights() {
        CustomBuilderActivity builder = fromMenu(R.id.b_custom_setup, CustomBuilderActivity.class);
        View castling = builder.findViewById(R.id.b_settings_custom);
        assertEquals(View.INVISIBLE, castling.getVisibility());
        place(builder, "Ke1", "Rh1", "Ra1", "kd8");
        assertEquals(View.VISIBLE, castling.getVisibility());
        click(builder, R.id.b_settings_custom);
        ActivityController<CustomBuilderCastleDialogActivity> controller = Robolectric.buildActivity(
                CustomBuilderCastleDialogActivity.class, shadowOf(builder).getNextStartedActivity()).setup();
        CustomBuilderCastleDialogActivity dialog = controller.get();
        // The white king and both rooks stand on their start squares, so their boxes are enabled;
        // the black king on d8 is off e8, so its box is disabled.
        assertTrue(dialog.findViewById(R.id.cb_whiteKing_unmoved).isEnabled());
        assertTrue(dialog.findViewById(R.id.cb_whiteRookH1_unmoved).isEnabled());
        assertFalse(dialog.findViewById(R.id.cb_blackKing_unmoved).isEnabled());
        // Marking the king and the h1 rook as unmoved and saving keeps white's kingside right,
        // which play uses below: king e1 to g1 carries the rook to f1.
        click(dialog, R.id.cb_whiteKing_unmoved);
        click(dialog, R.id.cb_whiteRookH1_unmoved);
        click(dialog, R.id.b_save_castle_dialog_setting);
        assertTrue(dialog.isFinishing());
        controller.pause().stop();

        PlayActivity play = play(builder, false);
        touch(play, "e1", "g1");
        assertEquals("KING_WHITE", occupier(play, "g1"));
        assertEquals("ROOK_WHITE", occupier(play, "f1"));
    }

    @Test
    public void theClockIsSetOrClearedForEachCustomGame() {
        CustomBuilderActivity builder = fromMenu(R.id.b_custom_setup, CustomBuilderActivity.class);
        place(builder, "Ke1", "ke8");
        // With the clock box ticked and no minutes chosen, white's hub shows fifteen minutes, with
        // the padding spaces included in the text.
        PlayActivity play = play(builder, false, R.id.cb_usechessclock);
        assertEquals("  15 : 00  ", text(hub(play, true), R.id.tv_clock));

        builder = fromMenu(R.id.b_custom_setup, CustomBuilderActivity.class);
        place(builder, "Ke1", "ke8");
        // This second game has no clock. Leaving it and continuing it from the menu must show an
        // empty clock text, so nothing carries over from the first game's clock.
        play = play(builder, false);
        click(play, R.id.b_back_to_menu);
        MainActivity menu = menu();
        click(menu, R.id.b_continue_game);
        PlayerInputActivity input = next(menu, PlayerInputActivity.class);
        click(input, R.id.b_play);
        assertEquals("", text(hub(next(input, PlayActivity.class), true), R.id.tv_clock));
    }

    @Test
    public void checkTextLeavesTheSideThatBlockedWithCheck() {
        CustomBuilderActivity builder = fromMenu(R.id.b_custom_setup, CustomBuilderActivity.class);
        // Black moves first: the queen from b5 to b4 checks e1 along the b4–e1 diagonal. The rook
        // from h3 to c3 then blocks on c3 and gives check up the open c-file to c8.
        place(builder, "Ke1", "Rh3", "kc8", "qb5");
        PlayActivity play = play(builder, true);
        touch(play, "b5", "b4");
        assertEquals("Check!", text(hub(play, true), R.id.tv_check));
        touch(play, "h3", "c3");
        // The check text follows the side in check, so white's hub is cleared once its block is
        // made.
        assertEquals("Check!", text(hub(play, false), R.id.tv_check));
        assertEquals("", text(hub(play, true), R.id.tv_check));
    }
}
