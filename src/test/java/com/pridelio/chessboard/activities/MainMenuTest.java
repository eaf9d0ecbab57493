/*
 * Covers the main menu: which screen each button starts, the continue button's dim and live
 * states, the contact prompt on the fourth start, a theme change that recreates the menu, and the
 * options passed into play. Each test builds menus afresh, but saved state such as the current
 * game and the count of starts carries from one build to the next within a test.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.idle;
import static com.pridelio.chessboard.AppFlow.menu;
import static com.pridelio.chessboard.AppFlow.newGame;
import static com.pridelio.chessboard.AppFlow.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Spinner;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.PreferencesManager;
import com.pridelio.chessboard.manager.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main menu and the options of a new game. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private static int background(Activity activity, int id) {
        // The cast expects a plain colour background, so a button drawn with another drawable
        // fails here rather than in the assertion.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity menu = menu();
        int[] buttons = {R.id.b_start_new_game, R.id.b_load_game, R.id.b_custom_setup, R.id.b_settings,
                R.id.b_contact, R.id.b_remove_ads};
        Class<?>[] screens = {PlayerInputActivity.class, LoadGameActivity.class, CustomBuilderActivity.class,
                PreferencesActivity.class, ContactActivity.class, PurchaseDialogActivity.class};
        // Buttons and screens are paired by index, so both arrays must keep the same order; each
        // tap's intent is taken off the queue before the next tap.
        for (int i = 0; i < buttons.length; i++) {
            click(menu, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void continueIsDimWithoutACurrentGameAndContinuesOnceThereIsOne() {
        MainActivity menu = menu();
        // Without a saved game, the continue button uses the darker main colour, and tapping it
        // shows a toast and starts nothing.
        assertEquals(new ResourceManager(menu).getColorsFromAttrs(R.attr.colorMainDarker), background(menu, R.id.b_continue_game));
        click(menu, R.id.b_continue_game);
        assertEquals("There is no game to continue.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // newGame goes all the way into play, and the next menu sees that game: continue turns the
        // plain main colour and opens the options with start mode 1, where a new game passes 0.
        newGame();
        menu = menu();
        assertEquals(new ResourceManager(menu).getColorsFromAttrs(R.attr.colorMain), background(menu, R.id.b_continue_game));
        click(menu, R.id.b_continue_game);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(PlayerInputActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(menu.getString(R.string.extra_play_startmode_int), -1));
    }

    @Test
    public void theFourthStartAsksForContactOnce() {
        // Each menu build counts as one start. Only the fourth opens the contact screen with the
        // ask flag, and the fifth opens nothing, so the prompt comes once.
        for (int start = 1; start <= 5; start++) {
            Intent started = shadowOf(menu()).getNextStartedActivity();
            if (start == 4) {
                assertEquals(ContactActivity.class.getName(), started.getComponent().getClassName());
                assertTrue(started.getBooleanExtra(
                        RuntimeEnvironment.getApplication().getString(R.string.extra_contact_startmode_ask_boolean), false));
            } else {
                assertNull(started);
            }
        }
    }

    @Test
    public void aThemeChosenInTheSettingsRecreatesTheMenuOnce() {
        // Paid settings are unlocked before the menu is built, so the test runs with the paid
        // themes available.
        new PreferencesManager(RuntimeEnvironment.getApplication()).setPaidSettingsUnlocked(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity menu = controller.get();
        click(menu, R.id.b_settings);
        PreferencesActivity settings = next(menu, PreferencesActivity.class);
        ((Spinner) settings.findViewById(R.id.s_theme)).setSelection(2);
        // Entry 2 of the theme spinner, chosen just above, is the one the recreated menu resolves
        // as the PERSIAN theme.
        click(settings, R.id.b_back_from_preferences);

        // Pausing, resuming and draining the looper is what lets the menu notice the new theme and
        // recreate, after which the controller holds a new instance.
        controller.pause().resume();
        idle();
        MainActivity recreated = controller.get();
        assertNotSame(menu, recreated);
        TypedValue name = new TypedValue();
        recreated.getTheme().resolveAttribute(R.attr.themeName, name, true);
        assertEquals("PERSIAN", name.string.toString());
        // A second pause and resume with no change keeps the same instance, so the menu recreates
        // once per change, not on every resume.
        controller.pause().resume();
        idle();
        assertSame(recreated, controller.get());
    }

    @Test
    public void newGameOptionsReachPlayAndBackReturns() {
        MainActivity menu = menu();
        click(menu, R.id.b_start_new_game);
        PlayerInputActivity input = next(menu, PlayerInputActivity.class);
        assertEquals(View.GONE, input.findViewById(R.id.toggleButton).getVisibility());
        // Each tap flips a box's default. Show possible moves starts ticked, so it arrives false,
        // while the other three arrive true.
        for (int id : new int[]{R.id.cb_showpossiblemoves, R.id.cb_ask_for_move_confirmation,
                R.id.cb_singleplayerview, R.id.cb_usechessclock}) {
            click(input, id);
        }
        ((Spinner) input.findViewById(R.id.spinner)).setSelection(3);
        // Entry 3 of the minutes spinner, set just above, arrives in the intent as 5 minutes.
        click(input, R.id.b_play);
        Intent intent = shadowOf(input).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra(input.getString(R.string.extra_play_startmode_int), -1));
        assertFalse(intent.getBooleanExtra(input.getString(R.string.extra_play_show_possible_moves_boolean), true));
        assertTrue(intent.getBooleanExtra(input.getString(R.string.extra_play_ask_for_move_confirmation_boolean), false));
        assertTrue(intent.getBooleanExtra(input.getString(R.string.extra_play_single_player_view), false));
        assertTrue(intent.getBooleanExtra(input.getString(R.string.extra_play_uses_chess_clock_boolean), false));
        assertEquals(5, intent.getIntExtra(input.getString(R.string.extra_play_chess_clock_minutes_int), 0));
        // Playing finishes the options screen. Going back finishes it as well, but starts nothing.
        assertTrue(input.isFinishing());

        click(menu, R.id.b_start_new_game);
        input = next(menu, PlayerInputActivity.class);
        click(input, R.id.b_back_from_input);
        assertTrue(input.isFinishing());
        assertNull(shadowOf(input).getNextStartedActivity());
    }
}
