/*
 * Drives a saved game through the load list, the PGN screen and the share-mode dialog, and checks
 * the PGN that leaves through the share chooser. Each test saves one game, then calls export with
 * the button of the wanted share mode. Robolectric starts no activity by itself, so export takes
 * each started intent from a shadow and builds the next activity from it. The chain moves on only
 * when the test feeds it. The text tests read EXTRA_TEXT, and the file test reads the stream URI
 * and the file written under the app's external files directory.
 */
package com.pridelio.chessboard.activities;

import static com.pridelio.chessboard.AppFlow.click;
import static com.pridelio.chessboard.AppFlow.fromMenu;
import static com.pridelio.chessboard.AppFlow.newGame;
import static com.pridelio.chessboard.AppFlow.touch;
import static com.pridelio.chessboard.activities.SavedGamesTest.choose;
import static com.pridelio.chessboard.activities.SavedGamesTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.pridelio.chessboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Exporting a saved game as PGN text or as a .pgn file. */
@RunWith(RobolectricTestRunner.class)
public class PgnExportTest {

    /** Exports the only saved game: grants the permission, answers the share dialog, returns what is shared. */
    static Intent export(int shareButton) {
        LoadGameActivity load = fromMenu(R.id.b_load_game, LoadGameActivity.class);
        // Row 0 is the top row of the list, and each caller saves exactly one game before
        // exporting.
        choose(load, 0);
        click(load, R.id.b_load_export);
        // The intent the load screen started is taken from its shadow and used to build and set up
        // the PGN screen.
        PgnActivity pgn = Robolectric.buildActivity(PgnActivity.class, shadowOf(load).getNextStartedActivity())
                .setup().get();
        // On setup the PGN screen asks for write access to external storage. No system dialog
        // answers here, so the test grants the permission and delivers the granted result itself.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(pgn).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pgn.onRequestPermissionsResult(23, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant, the PGN screen has started the share-mode dialog for a result. The
        // button the caller chose sets the dialog's result, and receiveResult passes it back. Only
        // then does the PGN screen start the chooser.
        ShadowActivity.IntentForResult share = shadowOf(pgn).getNextStartedActivityForResult();
        ShareModeDialogActivity dialog = Robolectric.buildActivity(ShareModeDialogActivity.class, share.intent).setup().get();
        click(dialog, shareButton);
        shadowOf(pgn).receiveResult(share.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Intent chooser = shadowOf(pgn).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which is what the tests inspect.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * In this fool's mate black mates on move 2, so the Result tag holds 0-1. The movetext ends
     * with Qh4#, the result repeated after three spaces, and a blank line.
     */
    @Test
    public void textHoldsTagsMovesAndResult() {
        PlayActivity play = newGame();
        touch(play, "f2", "f3", "e7", "e5", "g2", "g4", "d8", "h4");
        save(play, "mate");
        Intent send = export(R.id.b_share_text);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("[Result \"0-1\"]\n"));
        assertTrue(text.endsWith("1.  f3  e5  2.  g4  Qh4#   0-1\n\n"));
    }

    /**
     * The custom start is a white king on e1, a rook on h1 and a black king on e8, with black to
     * move. The export adds SetUp and FEN tags, and the FEN keeps white's kingside right K because
     * king and rook stand on their home squares. Black's single move is written 1. Kd7, and the
     * unfinished game ends in *.
     */
    @Test
    public void aCustomStartGetsSetUpAndFenTags() {
        CustomBuilderActivity builder = fromMenu(R.id.b_custom_setup, CustomBuilderActivity.class);
        CustomPositionTest.place(builder, "Ke1", "Rh1", "ke8");
        PlayActivity play = CustomPositionTest.play(builder, true);
        touch(play, "e8", "d7");
        save(play, "ending");
        String text = export(R.id.b_share_text).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("[SetUp \"1\"]\n[FEN \"4k3/8/8/8/8/8/8/4K2R b K - 0 1\"]\n\n"));
        assertTrue(text.endsWith("1.  Kd7   *\n\n"));
    }

    /**
     * External storage is set to mounted before saving and exporting. The file takes the save's
     * name, start.pgn, under the provider's pgn path and the Chessboard folder. An unplayed game
     * has no moves, so only the * result follows the Result tag.
     */
    @Test
    public void fileIsWrittenAndSharedThroughTheProvider() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        save(newGame(), "start");
        Intent send = export(R.id.b_share_file);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pridelio.fileprovider/pgn/start.pgn", uri.toString());
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Chessboard"), "start.pgn");
        String pgn = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(pgn.startsWith("[Site \"Chessboard Chess App\"]\n"));
        assertTrue(pgn.endsWith("[Result \"*\"]\n\n *\n\n"));
    }
}
