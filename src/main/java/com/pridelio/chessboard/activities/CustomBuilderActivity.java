/*
 * Lets the user build a custom starting position: a palette of choice buttons (an eraser, plus
 * queen, knight, bishop, rook, pawn and king for each color) selects one occupier, and each square
 * tap reported by the board fragment places it. While pieces are placed, the screen keeps a king
 * count per color and refuses a second king of a color. It also keeps six flags recording whether
 * each king and rook stands on its castling start square, and shows the settings button once any
 * flag is set so those flags can be passed to the castling dialog. The board is written to row 1
 * of custom_game on creation and again before moving on, which needs exactly one king per color;
 * one database handle serves these writes until onDestroy.
 */
package com.pridelio.chessboard.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.data.OccupiersDbHelper;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.Piece;
import com.pridelio.chessboard.fragments.ChessBoardFragment;
import com.pridelio.chessboard.manager.ImageResourceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for the custom builder screen.
 */

public class CustomBuilderActivity extends MyActivity implements ChessBoardFragment.ChessBoardInteractionClickListener {

    /**
     * Start-mode value handed to PlayerInputActivity under the start-mode extra when the built
     * position is accepted.
     */
    private static final int CUSTOM_GAME = 2;
    /**
     * Kings of each color on the board as tracked by onSquareClicked: a king placed on a non-king
     * square raises the count, and covering a king with anything else lowers it.
     */
    private int whiteKingCount;
    private int blackKingCount;

    /**
     * Maps each selectable occupier, including EMPTY_SQUARE for the eraser, to its palette button,
     * so the previous selection's highlight can be found and reset.
     */
    private HashMap<Occupier, ImageButton> choiceButtonMap;

    /**
     * Occupier placed on tapped squares; null means no palette button is selected, and square taps
     * then change nothing.
     */
    private Occupier selectedOccupier;

    private SQLiteDatabase database;

    /**
     * Each flag is true while its start square (A1, E1, H1, A8, E8, H8) holds the piece that
     * castles from it, and is rewritten whenever that square is tapped with a selection.
     */
    private boolean occupierA1IsWhiteRook;
    private boolean occupierE1IsWhiteKing;
    private boolean occupierH1IsWhiteRook;
    private boolean occupierA8IsBlackRook;
    private boolean occupierE8IsBlackKing;
    private boolean occupierH8IsBlackRook;
    /**
     * Set once the castling dialog has been opened and never cleared; from then on updateCustomDB
     * stops writing the castling columns, so the dialog's stored choices are kept.
     */
    private boolean openedCastleSettings;

    private ChessBoardFragment chessBoard;

    private ImageButton mButtonSettings;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_builder);

        OccupiersDbHelper dbHelper = new OccupiersDbHelper(this);
        // Writable handle kept for the activity's lifetime and closed in onDestroy.
        database = dbHelper.getWritableDatabase();

        chessBoard = (ChessBoardFragment) getSupportFragmentManager().findFragmentById(R.id.chessboard_fragment_custom);

        initializeButtons();
        setButtonBackListener();
        setButtonNextListener();
        setButtonSettingsListener();
        // Must follow initializeButtons, because it iterates choiceButtonMap, which that method
        // fills.
        setChoiceButtonsListeners();
        // Writes the board as it stands, inserting row 1 of custom_game if the table is empty.
        updateCustomDB();
    }

    private void initializeButtons() {
        mButtonSettings = findViewById(R.id.b_settings_custom);

        choiceButtonMap = new HashMap<>();
        // The eraser is keyed as EMPTY_SQUARE, so selecting it and tapping a square clears that
        // square.
        choiceButtonMap.put(Occupier.EMPTY_SQUARE, findViewById(R.id.b_eraser));

        final Piece[] pieces = {Piece.QUEEN, Piece.KNIGHT, Piece.BISHOP, Piece.ROOK, Piece.PAWN, Piece.KING};
        // Zero width with weight 1 splits each row's width evenly among its six buttons; one
        // params object is shared by all of them.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        // Converts 3 dp to pixels for the current screen density.
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);

        final ImageResourceManager imageResourceManager = new ImageResourceManager(this);

        // Each color gets its own row: WHITE fills the white layout, any other color the black
        // one.
        for (final Color color : Color.values()) {
            final LinearLayout layout = findViewById(color == Color.WHITE ? R.id.whiteChoiceLayout_custom
                    : R.id.blackChoiceLayout_custom);

            for (int i = 0; i < 6; i++) {
                final Piece piece = pieces[i];
                // The Square ties this occupier to the button through setOccupier and setView and
                // is not kept after the loop.
                final Square square = new Square();
                square.setImageResourceManager(imageResourceManager);

                // The colored occupier is both the map key and the value later placed on tapped
                // squares.
                final Occupier occupier = piece.toColor(color);

                final ImageButton button = new ImageButton(this);
                button.setLayoutParams(params);
                button.setScaleType(ImageView.ScaleType.CENTER_CROP);
                button.setPadding(0, 0, 0, 0);
                button.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));

                square.setOccupier(occupier);
                square.setView(button);
                choiceButtonMap.put(occupier, button);

                layout.addView(button);
            }
        }

    }

    private void setChoiceButtonsListeners() {
        for (final Map.Entry<Occupier, ImageButton> entry : choiceButtonMap.entrySet()) {
            final Occupier key = entry.getKey();
            final ImageButton value = entry.getValue();

            // Tapping a different button moves the highlight: the old selection is reset (a null
            // selection finds no button) and this one is marked. Tapping the selected button again
            // unmarks it and clears the selection.
            value.setOnClickListener(view -> {
                if (selectedOccupier != key) {
                    resetButton(selectedOccupier);

                    selectedOccupier = key;
                    value.setBackgroundColor(getColorsFromAttrs(R.attr.colorHeavyContrast));
                } else {
                    value.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
                    selectedOccupier = null;
                }
            });
        }
    }

    private void setButtonSettingsListener() {
        mButtonSettings.setOnClickListener(view -> {

            // Set before launching, so later updateCustomDB calls leave the castling columns as
            // the dialog writes them.
            openedCastleSettings = true;

            final Intent intentCastleSettings = new Intent(CustomBuilderActivity.this, CustomBuilderCastleDialogActivity.class);

            intentCastleSettings.putExtra(getString(R.string.extra_castleDialog_A1_OccupierIsWhiteRook_boolean), occupierA1IsWhiteRook)
                    .putExtra(getString(R.string.extra_castleDialog_E1_OccupierIsWhiteKing_boolean), occupierE1IsWhiteKing)
                    .putExtra(getString(R.string.extra_castleDialog_H1_OccupierIsWhiteRook_booelan), occupierH1IsWhiteRook)
                    .putExtra(getString(R.string.extra_castleDialog_A8_OccupierIsBlackRook_boolean), occupierA8IsBlackRook)
                    .putExtra(getString(R.string.extra_castleDialog_E8_OccupierIsBlackKing_boolean), occupierE8IsBlackKing)
                    .putExtra(getString(R.string.extra_castleDialog_H8_OccupierIsBlackRook_boolean), occupierH8IsBlackRook);

            startActivity(intentCastleSettings);
        });
    }

    /**
     * Returns to start menu
     */
    private void setButtonBackListener() {
        findViewById(R.id.b_back_to_menu_custom).setOnClickListener(view -> finish());
    }

    /**
     * Starts a new game with the given position.
     */
    private void setButtonNextListener() {
        findViewById(R.id.b_next_custom).setOnClickListener(view -> {
            // Only a position with exactly one king of each color is accepted; the board is saved
            // first, so the stored row matches it when game setup starts.
            if (whiteKingCount == 1 && blackKingCount == 1) {
                updateCustomDB();
                final Intent intent = new Intent(CustomBuilderActivity.this, PlayerInputActivity.class);
                intent.putExtra(getString(R.string.extra_play_startmode_int), CUSTOM_GAME);
                startActivity(intent);
            } else {
                Toast.makeText(CustomBuilderActivity.this, getString(R.string.toast_custom_need_kings), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resets a choice button.
     *
     * @param occupier The occupier whose choice button is reset
     */
    public void resetButton(final Occupier occupier) {
        // get returns null for an occupier with no button, such as a null selection, and then
        // nothing is reset.
        final ImageButton button = choiceButtonMap.get(occupier);
        if (button != null) {
            button.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
        }
    }

    /**
     * Updates the occupier table in the database.
     */
    public void updateCustomDB() {
        final ContentValues contentValues = new ContentValues();
        // Always row 1: the same values serve as the update of an existing row or the insert of a
        // new one.
        contentValues.put("_id", 1);

        /* put all occupiers into database with integer value equal to ordinal */
        for (final Square square : chessBoard.getSquares()) {
            // Each square's column, named by getDbLocation, stores the occupier's enum ordinal, so
            // reordering the Occupier constants changes what saved rows mean.
            contentValues.put(square.getDbLocation(), square.getOccupier().ordinal());
        }

        // Until the dialog is opened, the castling columns just mirror whether each piece is on
        // its start square.
        if (!openedCastleSettings) {
            contentValues.put("wRA1U", occupierA1IsWhiteRook ? 1 : 0);
            contentValues.put("wKU", occupierE1IsWhiteKing ? 1 : 0);
            contentValues.put("wRH1U", occupierH1IsWhiteRook ? 1 : 0);
            contentValues.put("bRA8U", occupierA8IsBlackRook ? 1 : 0);
            contentValues.put("bKU", occupierE8IsBlackKing ? 1 : 0);
            contentValues.put("bRH8U", occupierH8IsBlackRook ? 1 : 0);
        }

        final Cursor cursor = database.query("custom_game", null, null, null, null, null, null);

        // Any existing row leads to an update of row 1, otherwise a fresh insert.
        if (cursor.getCount() > 0) {
            database.update("custom_game", contentValues, " _ID = 1", null);
        } else {
            database.insert("custom_game", null, contentValues);
        }

        cursor.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the handle opened in onCreate.
        database.close();
    }

    @Override
    public void onDbRowLoaded() {
    }

    @Override
    public void onSquareClicked(final Square square) {
        boolean allowed = true;

        // A king is refused while its color already has one, even on the square holding it: with
        // whiteKingCount 1 and KING_WHITE selected, every tap only shows the toast. A null
        // selection is never refused.
        if ((selectedOccupier == Occupier.KING_WHITE && whiteKingCount != 0) || (selectedOccupier == Occupier.KING_BLACK && blackKingCount != 0)) {
            allowed = false;
        }

        if (!allowed) {
            Toast.makeText(CustomBuilderActivity.this, getString(R.string.toast_custom_maxed_kings), Toast.LENGTH_LONG).show();
        }

        if (selectedOccupier != null && allowed) {
            // Counts change only when a square turns into or stops being a king. For example,
            // erasing a white king (square KING_WHITE, selection EMPTY_SQUARE) lowers
            // whiteKingCount from 1 to 0.
            if (square.getOccupier() != Occupier.KING_WHITE && selectedOccupier == Occupier.KING_WHITE) {
                whiteKingCount++;
            }
            if (square.getOccupier() != Occupier.KING_BLACK && selectedOccupier == Occupier.KING_BLACK) {
                blackKingCount++;
            }
            if (square.getOccupier() == Occupier.KING_WHITE && selectedOccupier != Occupier.KING_WHITE) {
                whiteKingCount--;
            }
            if (square.getOccupier() == Occupier.KING_BLACK && selectedOccupier != Occupier.KING_BLACK) {
                blackKingCount--;
            }

            // Snapshot of whether any castling flag is set before this tap, compared after the
            // update to detect a change.
            final boolean castlingPieceOnStartSquare = occupierE1IsWhiteKing || occupierA1IsWhiteRook || occupierH1IsWhiteRook || occupierE8IsBlackKing || occupierA8IsBlackRook || occupierH8IsBlackRook;

            // A start square's flag becomes true only when its own castling piece is placed there;
            // anything else, including the eraser, clears it.
            if (square.hasCoordinates(5, 1)) {
                // E1
                occupierE1IsWhiteKing = selectedOccupier == Occupier.KING_WHITE;
            } else if (square.hasCoordinates(5, 8)) {
                // E8
                occupierE8IsBlackKing = selectedOccupier == Occupier.KING_BLACK;
            } else if (square.hasCoordinates(1, 1)) {
                // A1
                occupierA1IsWhiteRook = selectedOccupier == Occupier.ROOK_WHITE;
            } else if (square.hasCoordinates(8, 1)) {
                // H1
                occupierH1IsWhiteRook = selectedOccupier == Occupier.ROOK_WHITE;
            } else if (square.hasCoordinates(1, 8)) {
                // A8
                occupierA8IsBlackRook = selectedOccupier == Occupier.ROOK_BLACK;
            } else if (square.hasCoordinates(8, 8)) {
                // H8
                occupierH8IsBlackRook = selectedOccupier == Occupier.ROOK_BLACK;
            }

            final boolean castlingPieceOnStartSquareAfterPlacing = occupierE1IsWhiteKing || occupierA1IsWhiteRook || occupierH1IsWhiteRook || occupierE8IsBlackKing || occupierA8IsBlackRook || occupierH8IsBlackRook;
            // Visibility changes only when this tap flips the any-flag state: placing a white rook
            // on A1 with no other flag set shows the button, and erasing it again hides it.
            if (castlingPieceOnStartSquare != castlingPieceOnStartSquareAfterPlacing) {
                mButtonSettings.setVisibility(castlingPieceOnStartSquareAfterPlacing ? View.VISIBLE : View.INVISIBLE);
            }

            // Placed last, so every check above still sees the square's previous occupier.
            square.setOccupier(selectedOccupier);
        }
    }
}
