/*
 * Exports one saved game table as PGN text or a PGN file. onCreate reads the table name extra,
 * shows the table's first row on the board fragment, and adds a FEN when that position is not the
 * standard setup. It then checks write permission. startPGNProcess runs once, either after
 * permission is granted or when the window gains focus with permission already held. It adds the
 * PGN moves, loads the last row and opens a share mode dialog, whose result picks text or file
 * sharing before the activity finishes. startedMakingPGN and hasPermissionToWrite keep that order
 * and stop a second run.
 */
package com.pridelio.chessboard.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.WatchMode;
import com.pridelio.chessboard.fragments.ChessBoardFragment;
import com.pridelio.chessboard.pgn.FenBuilder;
import com.pridelio.chessboard.pgn.PgnFileCreator;
import com.pridelio.chessboard.pgn.PgnManager;

public class PgnActivity extends MyActivity {

    /**
     * Result codes returned by the share mode dialog, checked in onActivityResult; the permission
     * request code of the same value is checked only in onRequestPermissionsResult.
     */
    private static final int RESULT_CODE_TEXT = 23;
    private static final int RESULT_CODE_FILE = 32;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 23;
    private static final int REQUEST_CODE_SHARE = 123;
    private String tableNameForPGN;
    private ProgressBar mProgressBar;
    private ChessBoardFragment board;
    private PgnFileCreator fileCreator;
    private boolean startedMakingPGN;
    private boolean hasPermissionToWrite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pgn);

        mProgressBar = findViewById(R.id.pb_pgn);
        board = (ChessBoardFragment) getSupportFragmentManager().findFragmentById(R.id.chessboard_fragment_pgn);

        Intent intent = getIntent();
        // The table name is required: the board, the PGN text and the file name are all built from
        // it.
        if (intent.hasExtra(getString(R.string.extra_play_pgn_table_name))) {
            tableNameForPGN = intent.getStringExtra(getString(R.string.extra_play_pgn_table_name));
        } else {
            finish();
        }

        board.setWatchMode(WatchMode.WATCH_WHITE);
        board.setDbTable(tableNameForPGN);
        // Row 1 holds the first position of the game, which the setup check below reads from the
        // board.
        board.loadDbRow(1);

        fileCreator = new PgnFileCreator();

        // White's back rank in file order a to h, matching square indices 0 to 7.
        Occupier[] first = {
                Occupier.ROOK_WHITE,
                Occupier.KNIGHT_WHITE,
                Occupier.BISHOP_WHITE,
                Occupier.QUEEN_WHITE,
                Occupier.KING_WHITE,
                Occupier.BISHOP_WHITE,
                Occupier.KNIGHT_WHITE,
                Occupier.ROOK_WHITE,
        };
        Occupier[] eighth = {
                Occupier.ROOK_BLACK,
                Occupier.KNIGHT_BLACK,
                Occupier.BISHOP_BLACK,
                Occupier.QUEEN_BLACK,
                Occupier.KING_BLACK,
                Occupier.BISHOP_BLACK,
                Occupier.KNIGHT_BLACK,
                Occupier.ROOK_BLACK,
        };

        // A FEN is only added when the first position differs from the standard setup
        boolean isDefaultSetup = true;
        Square[] squares = board.getSquares();
        // Square index is rank * 8 + file. For i = 3 the loop checks squares 3, 11, 51 and 59
        // against white queen, white pawn, black pawn and black queen. The loop stops as soon as
        // one mismatch is found.
        for (int i = 0; i < 8 && isDefaultSetup; i++) {
            if (squares[i].getOccupier() != first[i]) {
                isDefaultSetup = false;
            }
            if (squares[i + 8].getOccupier() != Occupier.PAWN_WHITE) {
                isDefaultSetup = false;
            }
            if (squares[i + 48].getOccupier() != Occupier.PAWN_BLACK) {
                isDefaultSetup = false;
            }
            if (squares[i + 56].getOccupier() != eighth[i]) {
                isDefaultSetup = false;
            }
        }
        // Rows 2 to 5 are ranks 3 to 6, indices 16 to 47, which must all be empty. For example i =
        // 2 and j = 0 checks index 16.
        for (int i = 2; i < 6 && isDefaultSetup; i++) {
            for (int j = 0; j < 8; j++) {
                if (squares[i * 8 + j].getOccupier() != Occupier.EMPTY_SQUARE) {
                    isDefaultSetup = false;
                    break;
                }
            }
        }

        if (!isDefaultSetup) {
            FenBuilder fenBuilder = new FenBuilder();
            // The FEN records the loaded position, the six unmoved flags for castling rights, and
            // the side to move.
            fileCreator.addFEN(
                    fenBuilder.addPositions(board.getSquares())
                            .addCastlingAvailability(
                                    board.whiteRookA1Unmoved,
                                    board.whiteKingUnmoved,
                                    board.whiteRookH1Unmoved,
                                    board.blackRookA8Unmoved,
                                    board.blackKingUnmoved,
                                    board.blackRookH8Unmoved
                            )
                            .addTurn(board.turn)
                            .createString());
        }

        // Without the grant, the request's answer in onRequestPermissionsResult starts the export.
        // With the grant, the flag lets onWindowFocusChanged start it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

        } else {
            hasPermissionToWrite = true;
        }
    }

    public void startPGNProcess() {
        // Set first so that a later focus change does not start a second export.
        startedMakingPGN = true;
        // The cast to double avoids integer division, which would give 0 for any earlier row. For
        // example, row 1 of 40 gives 1.0 / 40 * 100 = 2.5, shown as 2.
        mProgressBar.setProgress((int) (((double) board.getSelectedDBRow() / board.getLatestDBRow()) * 100));
        PgnManager pgnManager = new PgnManager(this);
        pgnManager.setDbTable(tableNameForPGN);
        fileCreator.addPgn(pgnManager.getString());
        // The result is read from the last position of the game.
        board.loadDbRow(board.getLatestDBRow());
        Intent intent = new Intent(this, ShareModeDialogActivity.class);
        intent.putExtra(getString(R.string.extra_share_savegame_name), tableNameForPGN);
        // The dialog's result code is handled in onActivityResult, which shares the game and
        // closes this activity.
        startActivityForResult(intent, REQUEST_CODE_SHARE);
    }

    /**
     * Sends the whole PGN content as plain text through the system chooser.
     */
    private void shareAsText() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The three flags are: draw (no legal move and not in check), black checkmated with black
        // to move, and white checkmated with white to move.
        sendIntent.putExtra(Intent.EXTRA_TEXT, fileCreator.getFileAsString(
                !board.isChecked(board.turn) && board.isDraw(board.turn),
                board.turn == Color.BLACK && board.isChecked(Color.BLACK) && board.isCheckMated(Color.BLACK),
                board.turn == Color.WHITE && board.isChecked(Color.WHITE) && board.isCheckMated(Color.WHITE)));
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    /**
     * Writes the PGN to a file named after the table, for example "game1" becomes "game1.pgn". The
     * file is exposed as a content URI through the FileProvider authority. The result flags are
     * computed as in shareAsText.
     */
    private void shareAsFile() {
        Uri fileURI = FileProvider.getUriForFile(this, "com.pridelio.fileprovider",
                fileCreator.createFile(this, tableNameForPGN + ".pgn",
                        !board.isChecked(board.turn) && board.isDraw(board.turn),
                        board.turn == Color.BLACK && board.isChecked(Color.BLACK) && board.isCheckMated(Color.BLACK),
                        board.turn == Color.WHITE && board.isChecked(Color.WHITE) && board.isCheckMated(Color.WHITE)));
        grantUriPermission(getPackageName(), fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent sendIntent = new Intent();
        // The read flag on the intent lets the receiving app open the content URI.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        sendIntent.setType("application/vnd.chess-pgn");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result from the dialog, such as a cancel, shares nothing, but the activity
        // still finishes.
        if (requestCode == REQUEST_CODE_SHARE) {
            if (resultCode == RESULT_CODE_TEXT) {
                shareAsText();
            } else if (resultCode == RESULT_CODE_FILE) {
                shareAsFile();
            }
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // An empty results array, as when the request is interrupted, counts as a denial and
            // closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasPermissionToWrite = true;
                startPGNProcess();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs only when permission was already held in onCreate. When the permission request
            // starts the export, startedMakingPGN blocks this path.
            if (!startedMakingPGN && hasPermissionToWrite) {
                startPGNProcess();
            }
        }
    }
}
