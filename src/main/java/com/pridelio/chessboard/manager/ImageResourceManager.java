/*
 * Maps a chess square's occupier to a piece drawable in one of seven named piece styles, chosen
 * once per instance from the stored preference or passed in. Each style is a 12-entry array of
 * drawable ids, indexed by the occupier's ordinal minus one. An occupier with ordinal 0 has no
 * image. The second getDrawable stacks a highlight drawable under the piece image in a
 * LayerDrawable.
 */
package com.pridelio.chessboard.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.enums.Occupier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ImageResourceManager {

    /**
     * Order is shared by all style arrays: white rook, knight, bishop, queen, king and pawn at
     * indices 0–5, then the black pieces in the same order at 6–11. getDrawable relies on this
     * order matching the occupier ordinals 1–12.
     */
    private final int[] merida = {
            R.drawable.ic_rookwhite_merida,
            R.drawable.ic_knightwhite_merida,
            R.drawable.ic_bishopwhite_merida,
            R.drawable.ic_queenwhite_merida,
            R.drawable.ic_kingwhite_merida,
            R.drawable.ic_pawnwhite_merida,
            R.drawable.ic_rookblack_merida,
            R.drawable.ic_knightblack_merida,
            R.drawable.ic_bishopblack_merida,
            R.drawable.ic_queenblack_merida,
            R.drawable.ic_kingblack_merida,
            R.drawable.ic_pawnblack_merida
    };

    private final int[] adventurer = {
            R.drawable.ic_rookwhite_adventurer,
            R.drawable.ic_knightwhite_adventurer,
            R.drawable.ic_bishopwhite_adventurer,
            R.drawable.ic_queenwhite_adventurer,
            R.drawable.ic_kingwhite_adventurer,
            R.drawable.ic_pawnwhite_adventurer,
            R.drawable.ic_rookblack_adventurer,
            R.drawable.ic_knightblack_adventurer,
            R.drawable.ic_bishopblack_adventurer,
            R.drawable.ic_queenblack_adventurer,
            R.drawable.ic_kingblack_adventurer,
            R.drawable.ic_pawnblack_adventurer
    };

    private final int[] lucena = {
            R.drawable.ic_rookwhite_lucena,
            R.drawable.ic_knightwhite_lucena,
            R.drawable.ic_bishopwhite_lucena,
            R.drawable.ic_queenwhite_lucena,
            R.drawable.ic_kingwhite_lucena,
            R.drawable.ic_pawnwhite_lucena,
            R.drawable.ic_rookblack_lucena,
            R.drawable.ic_knightblack_lucena,
            R.drawable.ic_bishopblack_lucena,
            R.drawable.ic_queenblack_lucena,
            R.drawable.ic_kingblack_lucena,
            R.drawable.ic_pawnblack_lucena
    };

    private final int[] condal = {
            R.drawable.ic_rookwhite_condal,
            R.drawable.ic_knightwhite_condal,
            R.drawable.ic_bishopwhite_condal,
            R.drawable.ic_queenwhite_condal,
            R.drawable.ic_kingwhite_condal,
            R.drawable.ic_pawnwhite_condal,
            R.drawable.ic_rookblack_condal,
            R.drawable.ic_knightblack_condal,
            R.drawable.ic_bishopblack_condal,
            R.drawable.ic_queenblack_condal,
            R.drawable.ic_kingblack_condal,
            R.drawable.ic_pawnblack_condal
    };

    private final int[] pirat = {
            R.drawable.ic_rookwhite_pirat,
            R.drawable.ic_knightwhite_pirat,
            R.drawable.ic_bishopwhite_pirat,
            R.drawable.ic_queenwhite_pirat,
            R.drawable.ic_kingwhite_pirat,
            R.drawable.ic_pawnwhite_pirat,
            R.drawable.ic_rookblack_pirat,
            R.drawable.ic_knightblack_pirat,
            R.drawable.ic_bishopblack_pirat,
            R.drawable.ic_queenblack_pirat,
            R.drawable.ic_kingblack_pirat,
            R.drawable.ic_pawnblack_pirat
    };

    private final int[] mediaeval = {
            R.drawable.ic_rookwhite_mediaeval,
            R.drawable.ic_knightwhite_mediaeval,
            R.drawable.ic_bishopwhite_mediaeval,
            R.drawable.ic_queenwhite_mediaeval,
            R.drawable.ic_kingwhite_mediaeval,
            R.drawable.ic_pawnwhite_mediaeval,
            R.drawable.ic_rookblack_mediaeval,
            R.drawable.ic_knightblack_mediaeval,
            R.drawable.ic_bishopblack_mediaeval,
            R.drawable.ic_queenblack_mediaeval,
            R.drawable.ic_kingblack_mediaeval,
            R.drawable.ic_pawnblack_mediaeval
    };

    private final int[] line = {
            R.drawable.ic_rookwhite_line,
            R.drawable.ic_knightwhite_line,
            R.drawable.ic_bishopwhite_line,
            R.drawable.ic_queenwhite_line,
            R.drawable.ic_kingwhite_line,
            R.drawable.ic_pawnwhite_line,
            R.drawable.ic_rookblack_line,
            R.drawable.ic_knightblack_line,
            R.drawable.ic_bishopblack_line,
            R.drawable.ic_queenblack_line,
            R.drawable.ic_kingblack_line,
            R.drawable.ic_pawnblack_line
    };

    /**
     * The double-brace initializer runs after the array fields above, because instance
     * initializers run in textual order, so every value put here is already set. The keys are the
     * piece-style strings that activePieceStyle must equal.
     */
    private HashMap<String, int[]> occupiersMap = new HashMap<String, int[]>() {{
        put("merida", merida);
        put("adventurer", adventurer);
        put("lucena", lucena);
        put("condal", condal);
        put("pirat", pirat);
        put("mediaeval", mediaeval);
        put("line", line);
    }};


    private final Context mContext;
    private final String activePieceStyle;

    public ImageResourceManager(Context context) {
        mContext = context;
        PreferencesManager preferencesManager = new PreferencesManager(mContext);
        // Defaults to the merida style when no piece style has been saved.
        activePieceStyle = preferencesManager.getPieceStyle("merida");
    }

    public ImageResourceManager(Context context, String activePieceStyle) {
        mContext = context;
        this.activePieceStyle = activePieceStyle;
    }

    public Drawable getDrawable(Occupier occupier) {
        // the first occupier is the empty square
        if (occupier.ordinal() == 0) {
            return null;
        }
        // Ordinal 1 reads index 0, ordinal 12 reads index 11. A style name missing from the map
        // makes requireNonNull throw a NullPointerException.
        return ContextCompat.getDrawable(mContext, Objects.requireNonNull(occupiersMap.get(activePieceStyle))[occupier.ordinal() - 1]);
    }

    /**
     * With no highlight this returns the plain piece, or null for the empty square. With a
     * highlight it always returns a LayerDrawable, which holds only the highlight on an empty
     * square.
     */
    public Drawable getDrawable(Occupier occupier, boolean withHighlight) {
        if (!withHighlight) {
            return getDrawable(occupier);
        }
        // draw highlight
        List<Drawable> drawables = new ArrayList<>();
        Drawable highlight = mContext.getResources().getDrawable(R.drawable.highlight);

        drawables.add(highlight);

        Drawable drawable = getDrawable(occupier);
        if (drawable != null) {
            drawables.add(drawable);
        }

        LayerDrawable layers = new LayerDrawable(drawables.toArray(new Drawable[]{}));
        // Layer 0 is the highlight, inset 200 px on every side so it draws as a smaller mark
        // centered under the piece.
        layers.setLayerInset(0, 200, 200, 200, 200);

        if (drawable != null) {
            // The piece layer exists only when a drawable was added, and it fills the full bounds.
            layers.setLayerInset(1, 0, 0, 0, 0);
        }
        return layers;
    }
}
