/*
 * Checks the PGN move line shown with a game once the PGN setting is on. The @Before method ticks
 * that setting through the settings screen, so the games these tests start show the line. line
 * reads the line's plain text, and highlighted finds the move marked in the heavy-contrast colour.
 * The tests tap squares and compare the exact text. Each number and move is followed by two
 * spaces, so the text also ends in two spaces.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.hub;
import static com.pridelio.chessboard.AppFlow.menu;
import static com.pridelio.chessboard.AppFlow.newGame;
import static com.pridelio.chessboard.AppFlow.next;
import static com.pridelio.chessboard.AppFlow.TO_PROMOTION;
import static com.pridelio.chessboard.AppFlow.TO_STALEMATE;
import static com.pridelio.chessboard.AppFlow.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.ResourceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The moves as PGN between the board and the hubs, with the setting on. */
@RunWith(RobolectricTestRunner.class)
public class PgnLineTest {

    /**
     * Runs before every test: it opens settings from the menu, clicks the PGN moves checkbox once,
     * and leaves by the back button.
     */
    @Before
    public void turnTheSettingOn() {
        MainActivity menu = menu();
        click(menu, R.id.b_settings);
        PreferencesActivity settings = next(menu, PreferencesActivity.class);
        click(settings, R.id.cb_enable_pgn_moves);
        click(settings, R.id.b_back_from_preferences);
    }

    private static String line(PlayActivity play) {
        return ((TextView) play.findViewById(R.id.tv_pgn_moves)).getText().toString();
    }

    /**
     * Returns the text under the first span in the theme's heavy-contrast colour that covers at
     * least one character, or null when there is none. Zero-length spans are skipped so that an
     * empty mark is not taken for the current move.
     */
    private static String highlighted(PlayActivity play) {
        Spanned text = (Spanned) ((TextView) play.findViewById(R.id.tv_pgn_moves)).getText();
        int heavy = new ResourceManager(play).getColorsFromAttrs(R.attr.colorHeavyContrast);
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == heavy && text.getSpanEnd(span) > text.getSpanStart(span)) {
                return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            }
        }
        return null;
    }

    /**
     * Stepping back with minus moves the mark from Nf3 to e5. Two steps back and one forward land
     * on e5 again. A new move from there, Nc3, replaces Nf3 in the line, so moves after the shown
     * position are dropped.
     */
    @Test
    public void movesShowAndFollowTheHistory() {
        PlayActivity play = newGame();
        touch(play, "e2", "e4", "e7", "e5", "g1", "f3");
        assertEquals("1.  e4  e5  2.  Nf3  ", line(play));
        assertEquals("Nf3", highlighted(play));
        click(play, R.id.b_minus);
        assertEquals("e5", highlighted(play));
        click(play, R.id.b_minus);
        click(play, R.id.b_plus);
        assertEquals("e5", highlighted(play));
        touch(play, "b1", "c3");
        assertEquals("1.  e4  e5  2.  Nc3  ", line(play));
        assertEquals("Nc3", highlighted(play));
        // The test's last part has no assertion: recreating the activity after a step back and
        // running the main looper for 400 ms must simply not throw.
        play.findViewById(R.id.b_minus).performClick();
        play.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * A pawn capture names its file (exd5), a bishop check adds +, and castling reads O-O or
     * O-O-O. In the second game the knights on c4 and f3 can both reach e5, so the capture is
     * Nfxe5. The knights on g8 and c6 can both reach e7, so that move is Nge7.
     */
    @Test
    public void sanMarksChecksCapturesCastlingPromotionAndDisambiguation() {
        PlayActivity play = newGame();
        touch(play, "e2", "e4", "d7", "d5", "e4", "d5", "e7", "e6", "f1", "b5", "c8", "d7", "g1", "f3",
                "f8", "e7", "e1", "g1");
        assertEquals("1.  e4  d5  2.  exd5  e6  3.  Bb5+  Bd7  4.  Nf3  Be7  5.  O-O  ", line(play));
        play = newGame();
        touch(play, "b1", "a3", "e7", "e5", "a3", "c4", "b8", "c6", "g1", "f3", "d7", "d6", "f3", "e5",
                "d6", "e5", "d2", "d4", "g8", "e7", "c1", "f4", "h7", "h6", "d1", "d3", "h6", "h5", "e1", "c1");
        assertEquals("1.  Na3  e5  2.  Nc4  Nc6  3.  Nf3  d6  4.  Nfxe5  dxe5  5.  d4  Nge7  6.  Bf4  h6  "
                + "7.  Qd3  h5  8.  O-O-O  ", line(play));
        play = newGame();
        // Here black's king has walked to f6 and f2 to f5 are empty. Castling short puts the rook
        // on f1 with check along the f-file, so the move is written 7. O-O+.
        touch(play, "f2", "f4", "e7", "e5", "f4", "e5", "f7", "f6", "e5", "f6", "e8", "f7", "g1", "h3",
                "f7", "f6", "e2", "e3", "d7", "d6", "f1", "e2", "d6", "d5", "e1", "g1");
        assertEquals("7.  O-O+  ", line(play).substring(line(play).indexOf("7.")));
        play = newGame();
        touch(play, TO_PROMOTION);
        // The last child of white's hub holds the promotion choices. Its second child makes a
        // knight, written hxg8=N.
        ViewGroup hub = hub(play, true);
        ((ViewGroup) hub.getChildAt(hub.getChildCount() - 1)).getChildAt(1).performClick();
        assertEquals("1.  h4  g5  2.  hxg5  h6  3.  gxh6  e6  4.  h7  e5  5.  hxg8=N  ", line(play));
    }

    /**
     * A mate is marked with #. The stalemating move Qe6 gets no mark, since it gives no check.
     */
    @Test
    public void mateAndStalemate() {
        PlayActivity play = newGame();
        touch(play, "f2", "f3", "e7", "e5", "g2", "g4", "d8", "h4");
        assertEquals("1.  f3  e5  2.  g4  Qh4#  ", line(play));
        play = newGame();
        touch(play, TO_STALEMATE);
        assertEquals("10.  Qe6  ", line(play).substring(line(play).indexOf("10.")));
    }
}
