/*
 * Runs a two-player chess game on one device. A ChessBoardFragment holds the squares, the side to
 * move and a table of saved positions, and this activity turns taps and drags into moves on it.
 * onCreate reads the start mode and options from the intent and builds a hub for each color, or
 * one shared hub in single player view. It then writes the start position, reloads the latest
 * saved row, or copies a custom table into "current_game". A first tap on a piece of the side to
 * move selects it; a second tap on one of its possible moves makes the move, applies castling, en
 * passant and promotion, and then either waits for confirmation or calls switchTurns, which flips
 * the turn, saves a new row and restarts the clock. The minus and plus buttons step through saved
 * rows, and drag and drop reuses the tap logic, with the pick-up as the first tap and the drop as
 * the second.
 */
package com.pridelio.chessboard.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridelio.chessboard.MyHashMap;
import com.pridelio.chessboard.R;
import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.SquareDragShadowBuilder;
import com.pridelio.chessboard.adsandbilling.AdManager;
import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.Piece;
import com.pridelio.chessboard.enums.WatchMode;
import com.pridelio.chessboard.fragments.ChessBoardFragment;
import com.pridelio.chessboard.fragments.PgnFragment;
import com.pridelio.chessboard.manager.ImageResourceManager;
import com.pridelio.chessboard.pgn.PgnManager;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashSet;
import java.util.Set;

import static com.pridelio.chessboard.enums.Color.BLACK;
import static com.pridelio.chessboard.enums.Color.WHITE;
import static com.pridelio.chessboard.enums.Occupier.BISHOP_BLACK;
import static com.pridelio.chessboard.enums.Occupier.BISHOP_WHITE;
import static com.pridelio.chessboard.enums.Occupier.EMPTY_SQUARE;
import static com.pridelio.chessboard.enums.Occupier.KING_BLACK;
import static com.pridelio.chessboard.enums.Occupier.KING_WHITE;
import static com.pridelio.chessboard.enums.Occupier.KNIGHT_BLACK;
import static com.pridelio.chessboard.enums.Occupier.KNIGHT_WHITE;
import static com.pridelio.chessboard.enums.Occupier.PAWN_BLACK;
import static com.pridelio.chessboard.enums.Occupier.PAWN_WHITE;
import static com.pridelio.chessboard.enums.Occupier.QUEEN_BLACK;
import static com.pridelio.chessboard.enums.Occupier.QUEEN_WHITE;
import static com.pridelio.chessboard.enums.Occupier.ROOK_BLACK;
import static com.pridelio.chessboard.enums.Occupier.ROOK_WHITE;
import static com.pridelio.chessboard.enums.Piece.BISHOP;
import static com.pridelio.chessboard.enums.Piece.KNIGHT;
import static com.pridelio.chessboard.enums.Piece.QUEEN;
import static com.pridelio.chessboard.enums.Piece.ROOK;
import static com.pridelio.chessboard.enums.WatchMode.WATCH_BOTH;
import static com.pridelio.chessboard.enums.WatchMode.WATCH_WHITE;
import static com.pridelio.chessboard.enums.WatchMode.fromColor;

/**
 * Also acts as the board fragment's listener: the fragment reports touches and drags on squares,
 * and it calls onDbRowLoaded after each saved position is loaded, so the views here can follow the
 * shown row.
 */
public class PlayActivity extends MyActivity implements ChessBoardFragment.ChessBoardInteractionDragListener {

    /**
     * Values of the start-mode intent extra; NEW_GAME is used when the extra is absent.
     */
    private static final int NEW_GAME      = 0;
    private static final int CONTINUE_GAME = 1;
    private static final int CUSTOM_GAME   = 2;

    /**
     * Per-color views of the hubs. In single player view WHITE and BLACK map to the same hub,
     * check text and confirmation layout, and nothing is put into mButtonWatchMap, which is why
     * the promotion code tests get(color) for null before using it.
     */
    private MyHashMap<Color, ImageButton>        mButtonWatchMap            = new MyHashMap<>();
    private MyHashMap<Color, TextView>           mTextViewClockMap          = new MyHashMap<>();
    private MyHashMap<Color, TextView>           mTextViewCheckMap          = new MyHashMap<>();
    private MyHashMap<Color, LinearLayout>       mLayoutConfirmationMap     = new MyHashMap<>();
    private MyHashMap<Color, ConstraintLayout>   mLayoutHubMap              = new MyHashMap<>();
    private ConstraintLayout                     rootView;
    private LinearLayout                         mLayoutBoard;
    private Button                               mButtonMinus;
    private Button                               mButtonPlus;
    private ImageButton                          mButtonClock;
    private PgnManager                           pgnManager;

    private ChessBoardFragment                 board;
    private CountDownTimer                     timer;
    private InterstitialAd                     mInterstitialAd;
    private MediaPlayer                        noisePieceMoved;
    private MediaPlayer                        noiseImpossibleMove;

    /**
     * Set when a drag starts in onSquareTouched, and compared against the drop and drag-end
     * squares in onSquareDrag.
     */
    private Square   squareBeingDraggedFrom;
    /**
     * Non-null only while a promoted pawn waits for the player to choose a piece; while it is set,
     * taps and the plus and minus buttons are refused.
     */
    private Square   squareForPromotion;
    /**
     * The current selection: selectedSquare is the piece picked by the first tap, and
     * possibleMoves holds its targets from the board. Both are cleared together in unSelectSquare.
     */
    private Square   selectedSquare;
    private HashSet<Square> possibleMoves;

    private int  startMode;

    private boolean pgnMovesEnabled;
    private boolean usesChessClock;
    private boolean showPossibleMoves;
    private boolean askForMoveConfirmation;
    private boolean singlePlayerView;
    /**
     * True from a move made with confirmation enabled until confirm or cancel. The moved pieces
     * exist only on the squares during this time, not in a saved row, so reloading the selected
     * row undoes the move.
     */
    private boolean waitingForConfirmation;
    private boolean adsRemoved;

    /**
     * Watchdog that cancels a drag when no location events arrive in time; see resetDragTimer.
     */
    private CountDownTimer dragTimer;

    /**
     * Order matters here: the hubs must exist before the confirmation layouts and PGN views are
     * added into them, and the clock times are set on the board before the new-game start position
     * is saved with them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_play);
        rootView       = findViewById(R.id.cl_root_play);
        possibleMoves  = new HashSet<>();
        mButtonMinus   = findViewById(R.id.b_minus);
        mButtonPlus    = findViewById(R.id.b_plus);
        mButtonClock   = findViewById(R.id.b_clock);
        mLayoutBoard   = findViewById(R.id.ll_board);
        board          = (ChessBoardFragment) getSupportFragmentManager().findFragmentById(R.id.chessboard_fragment_play);

        Intent  incomingIntent = getIntent();
        // Missing extras fall back to a new game with possible moves shown, no confirmation, no
        // single player view, no clock and 0 minutes.
        startMode              = incomingIntent.getIntExtra(getString(R.string.extra_play_startmode_int), NEW_GAME);
        showPossibleMoves      = incomingIntent.getBooleanExtra(getString(R.string.extra_play_show_possible_moves_boolean), true);
        askForMoveConfirmation = incomingIntent.getBooleanExtra(getString(R.string.extra_play_ask_for_move_confirmation_boolean), false);
        singlePlayerView       = incomingIntent.getBooleanExtra(getString(R.string.extra_play_single_player_view), false);
        usesChessClock         = incomingIntent.getBooleanExtra(getString(R.string.extra_play_uses_chess_clock_boolean), false);

        int time   = incomingIntent.getIntExtra(getString(R.string.extra_play_chess_clock_minutes_int), 0);

        adsRemoved = preferencesManager.adsRemoved();
        pgnMovesEnabled = preferencesManager.enabledPgnMove();
        // The interstitial ad is requested only when a clock is used or a new game starts, and
        // only if ads are not removed; mInterstitialAd stays null otherwise, which
        // adIsReadyForDisplay checks.
        if ((usesChessClock || startMode == NEW_GAME) && !adsRemoved)
            mInterstitialAd = AdManager.getInstance(this).getPlayInterstitial();

        noisePieceMoved     = MediaPlayer.create(this, R.raw.noise_piece_moved);
        noiseImpossibleMove = MediaPlayer.create(this, R.raw.noise_wrong_move);

        setButtonMinusListener();
        setButtonPlusListener();
        setButtonSaveGameListener();
        setButtonBackListener();
        setButtonClockListener();

        if (singlePlayerView) {
            setSinglePlayerHubs();
            if (askForMoveConfirmation)
                setSinglePlayerConfirmationButtons();
        }
        else {
            setPlayerHubs();
            setButtonWatchModeListeners();
            if (askForMoveConfirmation)
                setConfirmationButtons();
        }

        if (usesChessClock) {
            // Minutes become milliseconds for both sides, e.g. 5 minutes gives 5 * 60 * 1000 =
            // 300000 ms each.
            board.setTime(WHITE, time * 60 * 1000);
            board.setTime(BLACK, time * 60 * 1000);
            setChessClockText();

            mButtonClock.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
        }

        // A new game empties "current_game", puts the pieces on rows 1, 2, 7 and 8, marks both
        // kings and all four rooks unmoved, and saves this position as the first row.
        if (startMode == NEW_GAME) {
            board.setDbTable("current_game");
            board.deleteDbTable("current_game");
            board.turn = WHITE;

            // Write startPosition
            Occupier[] rookRow = { ROOK_WHITE, KNIGHT_WHITE, BISHOP_WHITE,QUEEN_WHITE, KING_WHITE, BISHOP_WHITE, KNIGHT_WHITE, ROOK_WHITE };
            Occupier[] reverseRookRow = { ROOK_BLACK, KNIGHT_BLACK, BISHOP_BLACK,QUEEN_BLACK, KING_BLACK, BISHOP_BLACK, KNIGHT_BLACK, ROOK_BLACK };
            // Squares are addressed as (column, row), both from 1 to 8, so column 5 gets the
            // kings, matching the king positions stored below.
            for (int i = 1; i < 9; i++)
                board.getSquare(i, 1).setOccupier(rookRow[i-1]);
            for (int i = 1; i < 9; i++)
                board.getSquare(i, 2).setOccupier(PAWN_WHITE);
            for (int i = 1; i < 9; i++)
                board.getSquare(i, 7).setOccupier(PAWN_BLACK);
            for (int i = 1; i < 9; i++)
                board.getSquare(i, 8).setOccupier(reverseRookRow[i-1]);
            board.whiteKingUnmoved = true;
            board.whiteRookA1Unmoved = true;
            board.whiteRookH1Unmoved = true;
            board.blackKingUnmoved = true;
            board.blackRookA8Unmoved = true;
            board.blackRookH8Unmoved = true;
            board.whiteKingPosition = board.getSquare(5, 1);
            board.blackKingPosition = board.getSquare(5, 8);
            // Writes the start position as the first row of "current_game"; the plus and minus
            // buttons never step below row 1.
            board.saveDbRow();

            setPlusMinusButtonsBackground();
            updateChessClocksActivated();
        } else if (startMode == CONTINUE_GAME) {
            // A continued game loads the newest saved row. Whether a clock is used is taken from
            // the stored times, where -1 marks a game without a clock, so it replaces the value
            // read from the intent.
            board.setDbTable("current_game");
            board.loadDbRow(board.getLatestDBRow());
            usesChessClock = board.getTime(WHITE) != -1 && board.getTime(BLACK) != -1;
            if (usesChessClock) {
                setChessClockText();
                mButtonClock.setBackgroundColor(getColorsFromAttrs(R.attr.colorMain));
            }
        } else if (startMode == CUSTOM_GAME) {
            // A custom game replaces "current_game" with a copy of the "custom_game" table and
            // starts from its first row.
            board.setDbTable("current_game");
            board.deleteDbTable("current_game");
            board.copyDbTable("custom_game", "current_game");
            board.setDbTable("current_game");
            board.loadDbRow(1);
        }

        if (singlePlayerView)
            updateSinglePlayerView();

        // The PGN views are added last because setPgnTextViews places them next to the hubs stored
        // in mLayoutHubMap.
        if (pgnMovesEnabled) {
            pgnManager = new PgnManager(this);
            pgnManager.setDbTable("current_game");
            setPgnTextViews();
        }
    }

    /**
     * Adds one hub per color. The WHITE hub sits between the board and the button bar; the BLACK
     * hub sits above the board and is rotated 180 degrees so it faces the player on the opposite
     * side. Layout params of (0, 0) let the constraints decide the size, and each pass clones
     * rootView so the constraints of earlier passes are kept.
     */
    private void setPlayerHubs() {
        for (Color color : Color.values()) {

            ConstraintLayout inflatedLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.layout_player_hub, rootView, false);
            inflatedLayout.setId(View.generateViewId());
            inflatedLayout.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
            rootView.addView(inflatedLayout);
            mLayoutHubMap.put(color, inflatedLayout);

            if (color == BLACK)
                inflatedLayout.setRotation(180);

            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(rootView);
            constraints.connect(inflatedLayout.getId(), ConstraintSet.TOP, color == WHITE ? mLayoutBoard.getId() : ConstraintSet.PARENT_ID, color == WHITE ? ConstraintSet.BOTTOM : ConstraintSet.TOP, px(8));
            constraints.connect(inflatedLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, px(8));
            constraints.connect(inflatedLayout.getId(), ConstraintSet.BOTTOM, color == WHITE ? R.id.layout_buttons : mLayoutBoard.getId(), ConstraintSet.TOP, px(8));
            constraints.connect(inflatedLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, px(8));
            constraints.applyTo(rootView);

            mTextViewCheckMap.put(color, inflatedLayout.findViewById(R.id.tv_check));
            mTextViewClockMap.put(color, inflatedLayout.findViewById(R.id.tv_clock));
            mButtonWatchMap.put(color, inflatedLayout.findViewById(R.id.b_watch));
        }
    }

    /**
     * Single player view uses two hubs: the top one shows both clocks (WHITE on the right, BLACK
     * on the left), and the bottom one serves as the hub of both colors, with one shared check
     * text.
     */
    private void setSinglePlayerHubs() {
        LayoutInflater inflater = getLayoutInflater();
        ConstraintLayout inflatedLayoutTop = (ConstraintLayout) inflater.inflate(R.layout.layout_single_player_hub_top, rootView, false);
        ConstraintLayout inflatedLayoutBottom = (ConstraintLayout) inflater.inflate(R.layout.layout_single_player_hub_bottom, rootView, false);
        inflatedLayoutTop.setId(View.generateViewId());
        inflatedLayoutBottom.setId(View.generateViewId());
        inflatedLayoutTop.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        inflatedLayoutBottom.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        rootView.addView(inflatedLayoutTop);
        rootView.addView(inflatedLayoutBottom);
        mLayoutHubMap.put(WHITE, inflatedLayoutBottom);
        mLayoutHubMap.put(BLACK, inflatedLayoutBottom);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(rootView);

        constraints.connect(inflatedLayoutTop.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, px(8));
        constraints.connect(inflatedLayoutTop.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, px(8));
        constraints.connect(inflatedLayoutTop.getId(), ConstraintSet.BOTTOM, mLayoutBoard.getId(), ConstraintSet.TOP, px(8));
        constraints.connect(inflatedLayoutTop.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, px(8));

        constraints.connect(inflatedLayoutBottom.getId(), ConstraintSet.TOP, mLayoutBoard.getId(), ConstraintSet.BOTTOM, px(8));
        constraints.connect(inflatedLayoutBottom.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, px(8));
        constraints.connect(inflatedLayoutBottom.getId(), ConstraintSet.BOTTOM, R.id.layout_buttons, ConstraintSet.TOP, px(8));
        constraints.connect(inflatedLayoutBottom.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, px(8));
        constraints.applyTo(rootView);

        mTextViewClockMap.put(WHITE, inflatedLayoutTop.findViewById(R.id.tv_clock_right));
        mTextViewClockMap.put(BLACK, inflatedLayoutTop.findViewById(R.id.tv_clock_left));
        TextView textViewCheck = inflatedLayoutBottom.findViewById(R.id.tv_check);
        mTextViewCheckMap.put(WHITE, textViewCheck);
        mTextViewCheckMap.put(BLACK, textViewCheck);
    }

    /**
     * One confirmation layout inside the shared bottom hub serves both colors. It starts invisible
     * and is shown by prepareMoveConfirmation; vertical bias 0 keeps it at the top of the hub, at
     * most 70 px high.
     */
    private void setSinglePlayerConfirmationButtons() {
        ConstraintLayout hubLayout = mLayoutHubMap.getOrThrow(WHITE);

        LinearLayout inflatedLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_confirmation, hubLayout, false);
        inflatedLayout.setId(View.generateViewId());
        inflatedLayout.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        hubLayout.addView(inflatedLayout);
        mLayoutConfirmationMap.put(WHITE, inflatedLayout);
        mLayoutConfirmationMap.put(BLACK, inflatedLayout);
        inflatedLayout.setVisibility(View.INVISIBLE);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(hubLayout);
        constraints.setVerticalBias(inflatedLayout.getId(), 0);
        constraints.constrainMaxHeight(inflatedLayout.getId(), px(70));
        constraints.connect(inflatedLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, px(16));
        constraints.connect(inflatedLayout.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, px(16));
        constraints.connect(inflatedLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, px(16));
        constraints.connect(inflatedLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, px(16));
        constraints.applyTo(hubLayout);

        View confirmButton = inflatedLayout.findViewById(R.id.b_confirmation_confirm);
        // Confirm hides the layout and then switchTurns saves the move as a new row.
        confirmButton.setOnClickListener(v -> {
            prepareMoveConfirmation(null);
            switchTurns();
        });

        View cancelButton = inflatedLayout.findViewById(R.id.b_confirmation_cancel);
        // Cancel reloads the still-selected row, which brings back the position from before the
        // unsaved move.
        cancelButton.setOnClickListener(v -> {
            makeNoise(noisePieceMoved);
            prepareMoveConfirmation(null);
            board.loadDbRow(board.getSelectedDBRow());
        });
    }

    /**
     * Gives each color's hub its own confirmation layout, spanning the height of the clock text
     * and ending left of the watch button. Its confirm and cancel buttons behave as in the single
     * player version.
     */
    private void setConfirmationButtons() {
        for (Color color : Color.values()) {
            ConstraintLayout hubLayout = mLayoutHubMap.getOrThrow(color);

            LinearLayout inflatedLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_confirmation, hubLayout, false);
            inflatedLayout.setId(View.generateViewId());
            inflatedLayout.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
            hubLayout.addView(inflatedLayout);
            mLayoutConfirmationMap.put(color, inflatedLayout);
            inflatedLayout.setVisibility(View.INVISIBLE);

            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(hubLayout);
            constraints.connect(inflatedLayout.getId(), ConstraintSet.TOP, R.id.tv_clock, ConstraintSet.TOP, 0);
            constraints.connect(inflatedLayout.getId(), ConstraintSet.RIGHT, R.id.b_watch, ConstraintSet.LEFT, px(16));
            constraints.connect(inflatedLayout.getId(), ConstraintSet.BOTTOM, R.id.tv_clock, ConstraintSet.BOTTOM, 0);
            constraints.connect(inflatedLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, px(16));
            constraints.applyTo(hubLayout);

            View confirmButton = inflatedLayout.findViewById(R.id.b_confirmation_confirm);
            confirmButton.setOnClickListener(v -> {
                prepareMoveConfirmation(null);
                switchTurns();
            });

            View cancelButton = inflatedLayout.findViewById(R.id.b_confirmation_cancel);
            cancelButton.setOnClickListener(v -> {
                makeNoise(noisePieceMoved);
                prepareMoveConfirmation(null);
                board.loadDbRow(board.getSelectedDBRow());
            });
        }
    }

    /**
     * Shows a strip of four piece buttons in the hub of the promoting color. It is added as the
     * hub's last child, which choiceButtonClicked relies on when it removes the strip. The strip
     * is turned 180 degrees when the board is watched from the other color, and its 4:1 ratio
     * gives each of the four buttons a square area.
     */
    private void setPromotionButtons(Color color) {
        ConstraintLayout hubLayout = mLayoutHubMap.getOrThrow(color);

        LinearLayout inflatedLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_promotion, hubLayout, false);
        inflatedLayout.setId(View.generateViewId());
        inflatedLayout.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
        hubLayout.addView(inflatedLayout);
        inflatedLayout.setRotation(board.getWatchMode().getColor() != null && board.getWatchMode().getColor() != color ? 180 : 0);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(hubLayout);
        constraints.constrainMaxHeight(inflatedLayout.getId(), hubLayout.getHeight() - px(16));
        constraints.constrainMaxWidth(inflatedLayout.getId(), hubLayout.getWidth() - px(16));
        constraints.connect(inflatedLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraints.connect(inflatedLayout.getId(), ConstraintSet.RIGHT, R.id.tv_clock, ConstraintSet.LEFT, px(8));
        constraints.connect(inflatedLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraints.connect(inflatedLayout.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, px(8));
        constraints.setHorizontalBias(inflatedLayout.getId(), 0);
        constraints.setDimensionRatio(inflatedLayout.getId(), "4:1");
        constraints.applyTo(hubLayout);

        Piece[] pieces = { QUEEN, KNIGHT, BISHOP, ROOK };
        ImageResourceManager manager = new ImageResourceManager(this);

        // Each button is wrapped in a throwaway Square with WATCH_WHITE, so the piece image is
        // drawn upright by the same code that draws the board squares. pieces[i].toColor(color)
        // turns QUEEN, KNIGHT, BISHOP and ROOK into pieces of the promoting color.
        for (int i = 0; i < 4; i++) {
            ImageButton button = (ImageButton) inflatedLayout.getChildAt(i);
            Square dummySquare = new Square();
            dummySquare.setView(button);
            dummySquare.setWatchMode(WATCH_WHITE);
            dummySquare.setImageResourceManager(manager);
            final Occupier occupier = pieces[i].toColor(color);
            dummySquare.setOccupier(occupier);
            button.setOnClickListener(v -> {
                // The click brings back the watch button and check text that handlePromotion hid,
                // then applies the choice.
                if (mButtonWatchMap.get(color) != null)
                    mButtonWatchMap.getOrThrow(color).setVisibility(View.VISIBLE);
                mTextViewCheckMap.getOrThrow(color).setVisibility(View.VISIBLE);
                choiceButtonClicked(occupier);
            });
        }
    }

    /**
     * Puts a 30 px PgnFragment container between the board and each hub. In single player view
     * only the WHITE entry, which is the shared bottom hub, gets one. The hub is connected to the
     * container, so it moves away from the board by the container's height; BLACK's container is
     * rotated like its hub.
     */
    private void setPgnTextViews() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Color[] colors = singlePlayerView ? new Color[] {WHITE} : Color.values();
        for (Color color : colors) {
            ConstraintLayout hubLayout = mLayoutHubMap.getOrThrow(color);

            FragmentContainerView newFrag = new FragmentContainerView(this);
            newFrag.setId(View.generateViewId());
            newFrag.setLayoutParams(new ConstraintLayout.LayoutParams(0, px(30)));
            if (color == Color.BLACK)
                newFrag.setRotation(180);
            rootView.addView(newFrag);

            ConstraintSet constraintSet = new ConstraintSet();

            constraintSet.clone(rootView);

            if (color == Color.BLACK)
                constraintSet.connect(hubLayout.getId(), ConstraintSet.BOTTOM, newFrag.getId(), ConstraintSet.TOP, px(8));
            else
                constraintSet.connect(hubLayout.getId(), ConstraintSet.TOP, newFrag.getId(), ConstraintSet.BOTTOM, px(8));

            if (color == Color.BLACK)
                constraintSet.connect(newFrag.getId(), ConstraintSet.BOTTOM, mLayoutBoard.getId(), ConstraintSet.TOP, 0);
            else
                constraintSet.connect(newFrag.getId(), ConstraintSet.TOP, mLayoutBoard.getId(), ConstraintSet.BOTTOM, 0);

            constraintSet.connect(newFrag.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
            constraintSet.connect(newFrag.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
            constraintSet.applyTo(rootView);

            PgnFragment pgnFragment = new PgnFragment();
            pgnFragment.setPgnManager(pgnManager);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(newFrag.getId(), pgnFragment);
            // Every fragment gets the same pgnManager, created in onCreate before this method
            // runs.
            fragmentTransaction.commit();
        }
    }

    /**
     * Steps forward one saved row. This only happens when a later row exists and no promotion
     * choice is pending; the PGN selection follows the loaded row.
     */
    private void setButtonPlusListener() {
        mButtonPlus.setOnClickListener(view -> {
            // A move waiting for confirmation was never saved: its row is loaded again first.
            if (waitingForConfirmation)
                board.loadDbRow(board.getSelectedDBRow());
            prepareMoveConfirmation(null);
            if (board.getSelectedDBRow() < board.getLatestDBRow() && squareForPromotion == null) {
                makeNoise(noisePieceMoved);
                unSelectSquare();
                board.loadDbRow(board.getSelectedDBRow() + 1);
                if (pgnMovesEnabled)
                    pgnManager.setSelected(board.getSelectedDBRow());
            }
        });
    }

    /**
     * Steps back one saved row, never below row 1. When leaving the newest row with a clock, its
     * times are first written to the database so they are not lost, and a running clock is stopped
     * so older positions are not timed.
     */
    private void setButtonMinusListener() {
        mButtonMinus.setOnClickListener(view -> {
            // A move waiting for confirmation was never saved: its row is loaded again first.
            if (waitingForConfirmation)
                board.loadDbRow(board.getSelectedDBRow());
            prepareMoveConfirmation(null);
            if (board.getSelectedDBRow() > 1 && squareForPromotion == null) {
                makeNoise(noisePieceMoved);
                if (usesChessClock) {
                    if (board.getSelectedDBRow() == board.getLatestDBRow())
                        board.updateDbClockTimes();
                    if (timer != null)
                        stopChessClock();
                }
                unSelectSquare();
                board.loadDbRow(board.getSelectedDBRow() - 1);
                if (pgnMovesEnabled)
                    pgnManager.setSelected(board.getSelectedDBRow());
            }
        });
    }

    /**
     * Drops any unconfirmed move, pauses the clock and stores its times when the newest row is
     * shown, then opens the save dialog.
     */
    private void setButtonSaveGameListener() {
        findViewById(R.id.b_save_game).setOnClickListener(v -> {
            if (waitingForConfirmation) {
                prepareMoveConfirmation(null);
                board.loadDbRow(board.getSelectedDBRow());
            }
            if (usesChessClock) {
                if (timer != null)
                    stopChessClock();
                if (board.getSelectedDBRow() == board.getLatestDBRow())
                    board.updateDbClockTimes();
            }
            Intent intent = new Intent(PlayActivity.this, SavegameDialogActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Stores the clock times only if the newest row is shown, so an older row's times are not
     * overwritten. The ad is shown only for new games before the activity finishes.
     */
    private void setButtonBackListener() {
        findViewById(R.id.b_back_to_menu).setOnClickListener(v -> {
            if (usesChessClock && board.getSelectedDBRow() == board.getLatestDBRow())
                board.updateDbClockTimes();
            if (startMode == NEW_GAME && adIsReadyForDisplay())
                mInterstitialAd.show();
            finish();
        });
    }

    /**
     * Toggles the clock. A running clock is paused and its times saved, with an ad if one is
     * loaded; a paused clock restarts only on the newest row, since older rows are not played from
     * a running clock.
     */
    private void setButtonClockListener() {
        mButtonClock.setOnClickListener(view -> {
            if (!usesChessClock)
                return;
            if (timer != null) {
                stopChessClock();
                board.updateDbClockTimes();
                if (adIsReadyForDisplay())
                    mInterstitialAd.show();
            } else if (board.getSelectedDBRow() == board.getLatestDBRow())
                startClock();
        });
    }

    /**
     * Tapping the watch button of the color already being watched returns to WATCH_BOTH; otherwise
     * the board is turned to that color.
     */
    private void setButtonWatchModeListeners() {
        for (Color color : Color.values()) {
            mButtonWatchMap.getOrThrow(color).setOnClickListener(v -> {
                WatchMode watchMode = board.getWatchMode().getColor() != color ? fromColor(color) : WATCH_BOTH;
                setWatchMode(watchMode);
            });
        }
    }

    /**
     * When the mode has a color, the clock and check texts of the other color are turned 180
     * degrees; when getColor returns null, none of them is rotated. The watched color's button is
     * shown as activated.
     */
    private void setWatchMode(WatchMode watchMode) {
        board.setWatchMode(watchMode);

        for (Color color : Color.values()) {
            mButtonWatchMap.getOrThrow(color).setActivated(watchMode.getColor() == color);
            mTextViewClockMap.getOrThrow(color).setRotation(watchMode.getColor() != null && watchMode.getColor() != color ? 180 : 0);
            mTextViewCheckMap.getOrThrow(color).setRotation(watchMode.getColor() != null && watchMode.getColor() != color ? 180 : 0);
        }
    }

    /**
     * In single player view the board container is turned so that the side to move sees its own
     * pieces at the bottom.
     */
    private void updateSinglePlayerView() {
        mLayoutBoard.setRotation(board.turn == WHITE ? 0 : 180);
        board.setWatchMode(fromColor(board.turn));
    }

    /**
     * Ends a move. If the move was made on an older row, all later rows and PGN moves are dropped
     * first, so the new move replaces that part of the history. The position with the new turn is
     * then saved as the newest row, the clock switches to the other side, and the check texts and
     * PGN are updated.
     */
    private void switchTurns() {
        board.turn = board.turn == WHITE ? BLACK : WHITE;

        if (board.getSelectedDBRow() < board.getLatestDBRow()) {
            board.clearLaterDbData();
            if (pgnMovesEnabled)
                pgnManager.dropLaterMoves();
        }

        board.saveDbRow();
        startClock();
        setPlusMinusButtonsBackground();
        updateCheckTextViews();
        if (singlePlayerView)
            updateSinglePlayerView();

        if (pgnMovesEnabled)
            pgnManager.rowAdded();
    }


    /**
     * True only with ads enabled and an interstitial that has finished loading.
     */
    private boolean adIsReadyForDisplay() {
        return !adsRemoved && mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    /**
     * Callers check that timer is non-null before calling; the button is switched to its paused
     * colors.
     */
    private void stopChessClock() {
        timer.cancel();
        timer = null;
        mButtonClock.setBackgroundColor(getColorsFromAttrs(R.attr.colorHeavyContrast));
        mButtonClock.setImageResource(R.drawable.ic_clock_icon_active);
    }

    /**
     * null hides every confirmation layout and clears waitingForConfirmation; a color shows that
     * color's layout and sets the flag. In single player view both colors share one layout.
     */
    private void prepareMoveConfirmation(Color color) {

        if (color == null) {
            for (LinearLayout layout : mLayoutConfirmationMap.values())
                layout.setVisibility(View.INVISIBLE);
        } else {
            mLayoutConfirmationMap.getOrThrow(color).setVisibility(View.VISIBLE);
        }

        waitingForConfirmation = color != null;
    }

    private void setChessClockText() {
        for (Color color : Color.values()) {
            mTextViewClockMap.getOrThrow(color).setText(timeToString(board.getTime(color)));
        }
    }

    /**
     * Formats milliseconds as two minute digits and two second digits. For example, 754000 ms
     * gives 754000 / 600000 = 1, 154000 / 60000 = 2, 34000 / 10000 = 3 and 4000 / 1000 = 4, so "
     * 12 : 34  ". With 100 minutes or more the first part grows, e.g. 6000000 ms gives "  100 : 00
     * ".
     */
    private String timeToString(long timeMS) {
        return "  " +
                timeMS / (1000 * 60 * 10) +
                timeMS % (1000 * 60 * 10) / (1000 * 60) +
                " : " +
                timeMS % (1000 * 60) / (1000 * 10) +
                timeMS % (1000 * 10) / 1000 +
                "  ";
    }

    /**
     * Applied after a promotion choice. It replaces the pawn with the chosen piece, removes the
     * strip added by setPromotionButtons (the hub's last child), and ends the pending promotion.
     * The move then goes through the same confirmation or turn switch as any other move.
     */
    public void choiceButtonClicked(Occupier occupier) {
        Color color = occupier.getColor();
        squareForPromotion.setOccupier(occupier);
        ConstraintLayout hubLayout = mLayoutHubMap.getOrThrow(color);
        hubLayout.removeViewAt(hubLayout.getChildCount()-1);
        mTextViewClockMap.getOrThrow(color).setVisibility(View.VISIBLE);
        squareForPromotion = null;

        if (!askForMoveConfirmation)
            switchTurns();
        else
            prepareMoveConfirmation(color);
    }

    /**
     * Handles one tap or drop on a square. It returns true only when a square becomes selected,
     * which onSquareTouched uses to start a drag. A tap while a promotion is pending is refused,
     * and a pending unconfirmed move is undone by reloading the selected row before the tap is
     * handled.
     */
    public boolean buttonClicked(Square clickedSquare) {
        if (squareForPromotion != null) {
            makeNoise(noiseImpossibleMove);
            return false;
        }
        if (waitingForConfirmation) {
            prepareMoveConfirmation(null);
            board.loadDbRow(board.getSelectedDBRow());
        }
        if (selectedSquare == null) {
            // The first tap must be on a piece of the side to move. Selecting on the newest row
            // also starts a stopped clock.
            if (clickedSquare.getOccupier().getColor() != board.turn)
                return false;
            if (usesChessClock && timer == null && board.getSelectedDBRow() == board.getLatestDBRow())
                startClock();

            selectSquare(clickedSquare);
            return true;
        } else if (possibleMoves.contains(clickedSquare)) {
            makeNoise(noisePieceMoved);
            handleCastlingTo(clickedSquare);
            handleEnPassantTo(clickedSquare);

            // Set new King position
            if (selectedSquare.equals(board.whiteKingPosition))
                board.whiteKingPosition = clickedSquare;
            if (selectedSquare.equals(board.blackKingPosition))
                board.blackKingPosition = clickedSquare;

            // The piece moves and the origin is emptied; a capture simply overwrites the target's
            // occupier.
            clickedSquare.setOccupier(selectedSquare.getOccupier());
            selectedSquare.setOccupier(EMPTY_SQUARE);
            unSelectSquare();

            // A pawn reaching the last row stops here, and the turn switch happens in
            // choiceButtonClicked after the choice.
            if (handlePromotion(clickedSquare))
                return false;

            // With confirmation enabled the turn is not switched and nothing is saved until the
            // confirm button is pressed.
            if (askForMoveConfirmation)
                prepareMoveConfirmation(board.turn);
            else
                switchTurns();
            return false;
        } else if (clickedSquare.getOccupier().getColor() == board.turn) {
            unSelectSquare();
            selectSquare(clickedSquare);
            return true;
        } else {
            makeNoise(noiseImpossibleMove);
            return false;
        }
    }

    /**
     * Minus turns darker on row 1, and plus turns darker on the newest row, the limits at which
     * those buttons do nothing.
     */
    private void setPlusMinusButtonsBackground() {
        mButtonMinus.setBackgroundColor(getColorsFromAttrs(board.getSelectedDBRow() == 1 ? R.attr.colorMainDarker : R.attr.colorMain));
        mButtonPlus.setBackgroundColor(getColorsFromAttrs(board.getSelectedDBRow() != board.getLatestDBRow() ? R.attr.colorMain : R.attr.colorMainDarker));
    }

    /**
     * possibleMoves is empty here, because every path that changes the selection calls
     * unSelectSquare first.
     */
    private void selectSquare(Square square) {
        selectedSquare = square;
        possibleMoves.addAll(board.getPossibleMoves(square));
        if (showPossibleMoves)
            highLightSquares(possibleMoves, true);
    }

    /**
     * Highlights are removed before the set is cleared, since afterwards the highlighted squares
     * could no longer be found.
     */
    private void unSelectSquare() {
        if (showPossibleMoves)
            highLightSquares(possibleMoves, false);

        possibleMoves.clear();
        selectedSquare = null;
    }

    /**
     * The players are null after onPause has released them; a playback that throws
     * IllegalStateException is skipped without sound.
     */
    private void makeNoise(MediaPlayer mediaPlayer) {
        try {
            if (mediaPlayer != null)
                mediaPlayer.start();
        } catch (IllegalStateException ignored) {   }
    }

    /**
     * A white pawn on row 8 or a black pawn on row 1 must be promoted: the square is remembered,
     * the hub's watch button and check text are hidden, and the piece buttons are shown.
     */
    public boolean handlePromotion(Square square) {
        if ((square.getOccupier() == Occupier.PAWN_WHITE && square.getRow() == 8) ||
                (square.getOccupier() == Occupier.PAWN_BLACK && square.getRow() == 1)) {

            squareForPromotion = square;

            Color color = square.getOccupier().getColor();
            if (mButtonWatchMap.get(color) != null)
                mButtonWatchMap.getOrThrow(color).setVisibility(View.INVISIBLE);
            mTextViewCheckMap.getOrThrow(color).setVisibility(View.INVISIBLE);
            setPromotionButtons(color);

            return true;
        }
        return false;
    }

    /**
     * Any move starting on a king's or rook's home square clears that piece's unmoved flag. A king
     * moving from column 5 to column 7 brings the rook from column 8 to column 6, and a king
     * moving to column 3 brings the rook from column 1 to column 4. For example, a white king
     * going from (5, 1) to (7, 1) moves the rook from (8, 1) to (6, 1).
     */
    public void handleCastlingTo(Square square) {
        if (selectedSquare.hasCoordinates(1, 1)) board.whiteRookA1Unmoved = false;
        if (selectedSquare.hasCoordinates(8, 1)) board.whiteRookH1Unmoved = false;
        if (selectedSquare.hasCoordinates(1, 8)) board.blackRookA8Unmoved = false;
        if (selectedSquare.hasCoordinates(8, 8)) board.blackRookH8Unmoved = false;
        if (selectedSquare.hasCoordinates(5, 1)) board.whiteKingUnmoved = false;
        if (selectedSquare.hasCoordinates(5, 8)) board.blackKingUnmoved = false;

        if (selectedSquare.getOccupier() == KING_WHITE && selectedSquare.hasCoordinates(5, 1)) {
            if (square.hasCoordinates(7, 1)) {
                board.getSquare(6, 1).setOccupier(ROOK_WHITE);
                board.getSquare(8, 1).setOccupier(EMPTY_SQUARE);
            }
            if (square.hasCoordinates(3, 1)) {
                board.getSquare(4, 1).setOccupier(ROOK_WHITE);
                board.getSquare(1, 1).setOccupier(EMPTY_SQUARE);
            }
        }
        if (selectedSquare.getOccupier() == KING_BLACK && selectedSquare.hasCoordinates(5, 8)) {
            if (square.hasCoordinates(7, 8)) {
                board.getSquare(6, 8).setOccupier(ROOK_BLACK);
                board.getSquare(8, 8).setOccupier(EMPTY_SQUARE);
            }
            if (square.hasCoordinates(3, 8)) {
                board.getSquare(4, 8).setOccupier(ROOK_BLACK);
                board.getSquare(1, 8).setOccupier(EMPTY_SQUARE);
            }
        }
    }

    /**
     * A pawn moving onto board.possibleEnPassant captures the pawn one row behind the target, e.g.
     * a white pawn landing on (4, 6) removes the pawn at (4, 5). Then a new target is set only
     * after a two-row pawn start: white from row 2 to 4 sets the square on row 3 of the same
     * column, e.g. (5, 2) to (5, 4) gives (5, 3). Any other move clears the target.
     */
    public void handleEnPassantTo(Square square) {
        if (square.equals(board.possibleEnPassant) && selectedSquare.getOccupier() == PAWN_WHITE)
            board.getSquare(square.getColumn(), square.getRow()-1).setOccupier(EMPTY_SQUARE);
        if (square.equals(board.possibleEnPassant) && selectedSquare.getOccupier() == PAWN_BLACK)
            board.getSquare(square.getColumn(), square.getRow()+1).setOccupier(EMPTY_SQUARE);

        board.possibleEnPassant = null;

        if (selectedSquare.getOccupier() == PAWN_WHITE && selectedSquare.getRow() == 2 && square.getRow() == 4)
            board.possibleEnPassant = board.getSquare(selectedSquare.getColumn(), selectedSquare.getRow()+1);
        else if (selectedSquare.getOccupier() == PAWN_BLACK && selectedSquare.getRow() == 7 && square.getRow() == 5)
            board.possibleEnPassant = board.getSquare(selectedSquare.getColumn(), selectedSquare.getRow()-1);
        else
            board.possibleEnPassant = null;
    }

    /**
     * The first color found in check gets "check" or "checkmate" and ends the method, so a draw is
     * looked at only when neither side is in check. Checkmate and draw both stop a running clock.
     */
    public void updateCheckTextViews() {
        // The texts are cleared first, so a side that was in check before loses its text.
        for (TextView checkTextView : mTextViewCheckMap.values()) {
            checkTextView.setText(null);
        }
        for (Color color : Color.values()) {
            TextView textView = mTextViewCheckMap.getOrThrow(color);
            if (board.isChecked(color)) {
                textView.setText(R.string.textview_play_check);
                if (board.isCheckMated(color)) {
                    textView.setText(R.string.textview_play_checkmate);
                    if (timer != null)
                        stopChessClock();
                }
                return;
            }
        }

        if (board.isDraw(board.turn)) {
            for (TextView checkTextView : mTextViewCheckMap.values()) {
                checkTextView.setText(R.string.textview_play_draw);
            }
            if (timer != null)
                stopChessClock();
        }

    }

    public void highLightSquares(Set<Square> squares, boolean setToHighlight) {
        for (Square square : squares)
            square.setHighlighted(setToHighlight);
    }

    /**
     * Marks only the clock of the side to move as activated.
     */
    private void updateChessClocksActivated() {
        for (Color color : Color.values()) {
            mTextViewClockMap.getOrThrow(color).setActivated(board.turn == color);
        }
    }

    /**
     * Starts timing the side to move. The clock highlight is updated even when no clock is used,
     * and any previous timer is cancelled so only one runs.
     */
    public void startClock() {
        updateChessClocksActivated();

        if (!usesChessClock)
            return;

        mButtonClock.setBackgroundColor(getColorsFromAttrs(R.attr.colorContrast));
        mButtonClock.setImageResource(R.drawable.ic_clock_icon_active);

        if (timer != null)
            timer.cancel();

        // The turn is captured when the timer is created, so this timer keeps charging the side it
        // was started for even after board.turn changes; switchTurns calls startClock again to
        // swap timers.
        final Color turn = board.turn;
        timer = new CountDownTimer(board.getTime(turn), 500) {
            // Every 500 ms the remaining time is written back to the board and shown. Reaching
            // zero only ends the ticks; the time last written by onTick stays on the board.
            @Override
            public void onTick(long millisUntilFinished) {
                board.setTime(turn, millisUntilFinished);
                setChessClockText();
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The players are created again here because onPause releases them; the first resume
        // keeps those of onCreate.
        if (noisePieceMoved == null)
            noisePieceMoved     = MediaPlayer.create(this, R.raw.noise_piece_moved);
        if (noiseImpossibleMove == null)
            noiseImpossibleMove = MediaPlayer.create(this, R.raw.noise_wrong_move);
    }

    /**
     * Clears the PGN manager only if PGN moves were enabled, since it is created only then.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pgnManager != null)
            pgnManager.clear();
    }

    /**
     * Pausing stops the clock, then releases both sound players and sets them to null, so
     * makeNoise skips them until onResume creates them again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (usesChessClock && timer != null)
            stopChessClock();

        if (noiseImpossibleMove != null)
            noiseImpossibleMove.release();
        if (noisePieceMoved != null)
            noisePieceMoved.release();
        noiseImpossibleMove = null;
        noisePieceMoved = null;
    }

    /**
     * Called after any saved row is loaded, so the clocks, check texts, plus and minus colors and
     * single-player rotation match that row's turn and times.
     */
    @Override
    public void onDbRowLoaded() {
        updateChessClocksActivated();
        updateCheckTextViews();
        setPlusMinusButtonsBackground();
        if (usesChessClock) setChessClockText();
        if (singlePlayerView) updateSinglePlayerView();
    }

    /**
     * On ACTION_DOWN, a tap that selects a piece also starts a drag with a shadow of that square.
     * In single player view the shadow is drawn from a copy set to WATCH_WHITE, so the piece shows
     * upright even on the rotated board. Once the drag starts, the occupier is moved from
     * setOccupier to setOccupierVirtual. The method returns false only for ACTION_UP.
     */
    @Override
    public boolean onSquareTouched(Square square, MotionEvent event) {
        Log.d("PlayActivity", "onSquareTouched: " + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN && buttonClicked(square)) {
            squareBeingDraggedFrom        = square;
            Square shadowSquare           = square;

            // In single player view the dragged piece is drawn unrotated
            if (singlePlayerView) {
                shadowSquare = square.copy();
                shadowSquare.setWatchMode(WATCH_WHITE);
            }

            if (mLayoutBoard.startDrag(null, new SquareDragShadowBuilder(shadowSquare), null, 0)) {
                Occupier occupier = shadowSquare.getOccupier();
                shadowSquare.setOccupier(Occupier.EMPTY_SQUARE);
                shadowSquare.setOccupierVirtual(occupier);
                return event.getAction() != MotionEvent.ACTION_UP;
            }
        }
        return event.getAction() != MotionEvent.ACTION_UP;
    }

    /**
     * Restarts a 700 ms countdown that cancels the drag when it runs out, so each location event
     * keeps the drag alive for another 700 ms.
     */
    private void resetDragTimer() {
        if (dragTimer != null)
            dragTimer.cancel();

        dragTimer = new CountDownTimer(700, 500) {
            @Override public void onTick(long millisUntilFinished) { }

            @Override public void onFinish() {
                mLayoutBoard.cancelDragAndDrop();
                dragTimer = null;
            }
        }.start();
    }

    /**
     * Handles drag events for one square. On Android Q and later each location event restarts the
     * drag watchdog. A drop on a different square is passed to buttonClicked as the second tap,
     * which moves the piece if the square is a legal target. A drop back on the origin returns
     * false.
     */
    @Override
    public boolean onSquareDrag(Square square, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_LOCATION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    resetDragTimer();
                return true;
            case DragEvent.ACTION_DROP:
                if (!squareBeingDraggedFrom.equals(square)) {
                    buttonClicked(square);
                    return true;
                }
                return false;
            case DragEvent.ACTION_DRAG_ENTERED:
                board.highlight(square.getColumn(), square.getRow());
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                board.clearHighlight();
                return true;
            // The drag-end event is reported to each square, but only the origin square acts on
            // it: it sets its current occupier again, clears the highlight and stops the watchdog.
            case DragEvent.ACTION_DRAG_ENDED:
                if (squareBeingDraggedFrom.equals(square)) {
                    square.setOccupier(square.getOccupier());
                    board.clearHighlight();
                    if (dragTimer != null) {
                        dragTimer.cancel();
                        dragTimer = null;
                    }
                    return true;
                }
                return false;
            default:
                return true;
        }
    }
}
