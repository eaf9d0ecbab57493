package com.pridelio.chessboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridelio.chessboard.activities.MainActivity;
import com.pridelio.chessboard.activities.PlayActivity;
import com.pridelio.chessboard.activities.PlayerInputActivity;
import com.pridelio.chessboard.fragments.ChessBoardFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Drives the app as a user does: starts the menu, taps views and follows the screens they open.
 */
public final class AppFlow {

    /** Moves after which white's h-pawn takes on g8 and waits for the promotion choice. */
    public static final String[] TO_PROMOTION = {"h2", "h4", "g7", "g5", "h4", "g5", "h7", "h6", "g5", "h6",
            "e7", "e6", "h6", "h7", "e6", "e5", "h7", "g8"};

    /** The shortest known game to a stalemate: black, to move after 10. Qe6, has no legal move. */
    public static final String[] TO_STALEMATE = {"e2", "e3", "a7", "a5", "d1", "h5", "a8", "a6", "h5", "a5",
            "h7", "h5", "h2", "h4", "a6", "h6", "a5", "c7", "f7", "f6", "c7", "d7", "e8", "f7", "d7", "b7",
            "d8", "d3", "b7", "b8", "d3", "h7", "b8", "c8", "f7", "g6", "c8", "e6"};

    private AppFlow() {
    }

    public static MainActivity menu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Picks an option of the consent form that the menu shows while consent is unknown. */
    public static void answerConsent(int option) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that the last tap on {@code from} started, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen that a menu button opens. */
    public static <T extends Activity> T fromMenu(int button, Class<T> type) {
        MainActivity menu = menu();
        click(menu, button);
        return next(menu, type);
    }

    /** From the menu, through the new-game options with the given boxes ticked, into play. */
    public static PlayActivity newGame(int... checkBoxes) {
        PlayerInputActivity input = fromMenu(R.id.b_start_new_game, PlayerInputActivity.class);
        for (int id : checkBoxes) {
            click(input, id);
        }
        click(input, R.id.b_play);
        return next(input, PlayActivity.class);
    }

    /** A hub of the two-player view: the root holds the board, the buttons, black's hub, white's. */
    public static ViewGroup hub(Activity play, boolean white) {
        return (ViewGroup) ((ViewGroup) play.findViewById(R.id.cl_root_play)).getChildAt(white ? 3 : 2);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static ChessBoardFragment board(Activity activity, int fragmentId) {
        return (ChessBoardFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(fragmentId);
    }

    /** The button of a square such as "e2"; the board lays out row 8 first. */
    public static View square(Activity activity, String name) {
        ViewGroup rows = activity.findViewById(R.id.ll_boardLayout);
        ViewGroup row = (ViewGroup) rows.getChildAt(8 - (name.charAt(1) - '0'));
        return row.getChildAt(name.charAt(0) - 'a');
    }

    /** Touches each square in turn, as the finger does on the play board. */
    public static void touch(Activity activity, String... squares) {
        for (String name : squares) {
            long now = SystemClock.uptimeMillis();
            View view = square(activity, name);
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            idle();
        }
    }

    /**
     * Whether the king, queen or pawn that a view shows stands upright to someone below the
     * screen: its image file, which is heavier at the foot, turned by the view and all around it.
     */
    public static boolean upright(View view) throws IOException {
        int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
        BufferedImage image = ImageIO.read(new File("src/main/res/drawable-nodpi/"
                + view.getResources().getResourceEntryName(id) + ".png"));
        int headMinusFoot = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) >>> 24 != 0) {
                    headMinusFoot += y < image.getHeight() / 2 ? 1 : -1;
                }
            }
        }
        float turn = 0;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            turn += v.getRotation();
        }
        return (headMinusFoot < 0) == (turn % 360 == 0);
    }

    /** The occupier of a square such as "e2" on the play board. */
    public static String occupier(Activity activity, String name) {
        return board(activity, R.id.chessboard_fragment_play)
                .getSquare(name.charAt(0) - 'a' + 1, name.charAt(1) - '0').getOccupier().name();
    }
}
