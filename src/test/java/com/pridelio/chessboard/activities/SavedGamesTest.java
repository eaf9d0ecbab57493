/*
 * Saves games through the save dialog and works the load list that continues, overwrites or
 * deletes them. The static helpers are also used by other tests: save names and confirms a game,
 * while names and choose act on the rows the RecyclerView has laid out. Each test plays or saves
 * in a fresh game, then reopens the load list from the menu to check what was stored.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.board;
import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.fromMenu;
import static com.pridelio.chessboard.AppFlow.hub;
import static com.pridelio.chessboard.AppFlow.idle;
import static com.pridelio.chessboard.AppFlow.newGame;
import static com.pridelio.chessboard.AppFlow.next;
import static com.pridelio.chessboard.AppFlow.occupier;
import static com.pridelio.chessboard.AppFlow.text;
import static com.pridelio.chessboard.AppFlow.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.enums.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Saving the current game, and the list of saved games that loads and deletes them. */
@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest {

    /**
     * Clicks the save button and returns the dialog activity that the play screen started.
     */
    static SavegameDialogActivity saveDialog(PlayActivity play) {
        click(play, R.id.b_save_game);
        return next(play, SavegameDialogActivity.class);
    }

    /**
     * Asserts that the dialog finishes, so a refused name fails the calling test right away.
     */
    static void save(PlayActivity play, String name) {
        SavegameDialogActivity dialog = saveDialog(play);
        ((EditText) dialog.findViewById(R.id.et_savegamename)).setText(name);
        click(dialog, R.id.b_save_from_dialog);
        assertTrue(dialog.isFinishing());
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, so the result holds the rows
     * on screen, not necessarily every save.
     */
    static String[] names(LoadGameActivity load) {
        RecyclerView list = load.findViewById(R.id.rv_load);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = text(list.getChildAt(i), R.id.tv_savegame_name_load);
        }
        return names;
    }

    /**
     * Clicks the laid-out row at the given index, where 0 is the top row.
     */
    static void choose(LoadGameActivity load, int position) {
        ((RecyclerView) load.findViewById(R.id.rv_load)).getChildAt(position).performClick();
    }

    /**
     * Typing "3rd game-" shows "_3rd_game" in the field, and the list later shows the save as
     * "3rd_game". An empty name is refused with a toast, and so is "3rd game", which gives the
     * taken name; in both cases the dialog stays open.
     */
    @Test
    public void theNameIsKeptAsATableNameAndEmptyOrTakenNamesAreRefused() {
        PlayActivity play = newGame();
        touch(play, "e2", "e4");
        SavegameDialogActivity dialog = saveDialog(play);
        EditText name = dialog.findViewById(R.id.et_savegamename);
        name.append("3rd game-");
        assertEquals("_3rd_game", name.getText().toString());
        click(dialog, R.id.b_save_from_dialog);
        assertTrue(dialog.isFinishing());

        dialog = saveDialog(play);
        click(dialog, R.id.b_save_from_dialog);
        assertEquals("Enter a name for the game.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        ((EditText) dialog.findViewById(R.id.et_savegamename)).setText("3rd game");
        click(dialog, R.id.b_save_from_dialog);
        assertEquals("That name is taken already.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());

        LoadGameActivity load = fromMenu(R.id.b_load_game, LoadGameActivity.class);
        assertEquals("3rd_game", names(load)[0]);
    }

    /**
     * Saving to an existing game opens the load list as a chooser with its next button hidden.
     * Choosing row 0 and pressing the button with the delete id closes the chooser. Loading that
     * row later shows the pawn on d5, so the chosen save now holds the later position.
     */
    @Test
    public void saveToExistingOverwritesTheChosenGame() {
        PlayActivity play = newGame();
        save(play, "opening");
        touch(play, "d2", "d4", "d7", "d5");
        SavegameDialogActivity dialog = saveDialog(play);
        click(dialog, R.id.b_save_to_existing_from_dialog);
        LoadGameActivity chooser = next(dialog, LoadGameActivity.class);
        assertEquals(View.INVISIBLE, chooser.findViewById(R.id.b_next_load).getVisibility());
        choose(chooser, 0);
        click(chooser, R.id.b_delete_savegame);
        assertTrue(chooser.isFinishing());

        LoadGameActivity load = fromMenu(R.id.b_load_game, LoadGameActivity.class);
        choose(load, 0);
        click(load, R.id.b_next_load);
        PlayerInputActivity input = next(load, PlayerInputActivity.class);
        click(input, R.id.b_play);
        PlayActivity loaded = next(input, PlayActivity.class);
        assertEquals("PAWN_BLACK", occupier(loaded, "d5"));
    }

    /**
     * Pressing next with no row chosen shows a toast, and choosing a row changes the button's
     * colour. For a loaded game, the player input screen hides the clock checkbox and removes the
     * spinner. The game resumes with the pawn on e4, black to move, and black's clock at 15 : 00.
     */
    @Test
    public void loadContinuesTheChosenGameAtItsLastPositionWithItsClock() {
        PlayActivity play = newGame(R.id.cb_usechessclock);
        touch(play, "e2", "e4");
        save(play, "clocked");
        LoadGameActivity load = fromMenu(R.id.b_load_game, LoadGameActivity.class);
        assertEquals(View.GONE, load.findViewById(R.id.tv_no_savegames).getVisibility());
        click(load, R.id.b_next_load);
        assertEquals("Choose a saved game first.", ShadowToast.getTextOfLatestToast());
        int dim = ((ColorDrawable) load.findViewById(R.id.b_next_load).getBackground()).getColor();
        choose(load, 0);
        assertNotEquals(dim, ((ColorDrawable) load.findViewById(R.id.b_next_load).getBackground()).getColor());
        click(load, R.id.b_next_load);
        PlayerInputActivity input = next(load, PlayerInputActivity.class);
        assertEquals(View.INVISIBLE, input.findViewById(R.id.cb_usechessclock).getVisibility());
        assertEquals(View.GONE, input.findViewById(R.id.spinner).getVisibility());
        click(input, R.id.b_play);
        PlayActivity loaded = next(input, PlayActivity.class);
        assertEquals("PAWN_WHITE", occupier(loaded, "e4"));
        assertEquals(Color.BLACK, board(loaded, R.id.chessboard_fragment_play).turn);
        assertEquals("  15 : 00  ", text(hub(loaded, false), R.id.tv_clock));
    }

    /**
     * Deleting the top row of two leaves one row once the looper idles. Deleting the last row
     * shows the empty text and hides the list, and a newly opened load screen shows the empty text
     * too.
     */
    @Test
    public void deleteDropsTheGameAndShowsTheEmptyText() {
        PlayActivity play = newGame();
        save(play, "first");
        save(play, "second");
        LoadGameActivity load = fromMenu(R.id.b_load_game, LoadGameActivity.class);
        choose(load, 0);
        click(load, R.id.b_delete_savegame);
        idle();
        assertEquals(1, names(load).length);
        choose(load, 0);
        click(load, R.id.b_delete_savegame);
        assertEquals(View.VISIBLE, load.findViewById(R.id.tv_no_savegames).getVisibility());
        assertEquals(View.INVISIBLE, load.findViewById(R.id.rv_load).getVisibility());
        assertEquals(View.VISIBLE, fromMenu(R.id.b_load_game, LoadGameActivity.class).findViewById(R.id.tv_no_savegames).getVisibility());
    }
}
