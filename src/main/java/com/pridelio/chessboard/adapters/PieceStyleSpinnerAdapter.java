/*
 * Supplies a spinner with one row per piece style. Each row previews white king, white queen,
 * black king and black queen drawn in that style. A row is a PieceStyleLayout that holds four
 * Square objects, each bound to an ImageView. The Square gets its images from an
 * ImageResourceManager built for the style name. A recycled row keeps its layout and occupiers,
 * and only each Square's ImageResourceManager is replaced.
 */
package com.pridelio.chessboard.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.Square;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.WatchMode;
import com.pridelio.chessboard.manager.ImageResourceManager;
import com.pridelio.chessboard.manager.ResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PieceStyleSpinnerAdapter extends BaseAdapter {

    /**
     * Each style name is the spinner item and also the key passed to ImageResourceManager. Its
     * index in this array is both the spinner position and the item id.
     */
    private static final String[] styles = {
            "merida",
            "adventurer",
            "lucena",
            "condal",
            "pirat",
            "mediaeval",
            "line",
    };

    private final Context mContext;

    private final ResourceManager resourceManager;

    public PieceStyleSpinnerAdapter(Context context) {
        this.mContext = context;
        resourceManager = new ResourceManager(context);
    }

    /**
     * Looks the name up in the array, so "line" gives 6 and an unknown name gives -1.
     */
    public int getIndex(String style) {
        return Arrays.asList(styles).indexOf(style);
    }

    @Override
    public int getCount() {
        return styles.length;
    }

    @Override
    public Object getItem(int position) {
        return styles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            return createItemView(position);
        } else {
            // Recycled views here are rows built by createItemView, so the cast holds and the four
            // Squares already exist. Only their image source changes to the style at this
            // position.
            PieceStyleLayout pieceStyleLayout = (PieceStyleLayout) convertView;
            final ImageResourceManager imageResourceManager = new ImageResourceManager(mContext, styles[position]);
            final Square[] squares = pieceStyleLayout.getSquares();
            for (Square square : squares) {
                square.setImageResourceManager(imageResourceManager);
            }
            return pieceStyleLayout;
        }
    }

    private View createItemView(int position) {
        // Each row is 50 dp high. Every ImageView has width 0 and weight 1, so the four tiles
        // split the row width equally.
        final int height = resourceManager.dpToPx(50);
        final LinearLayout.LayoutParams layoutParamsLinearLayout =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        height);
        final LinearLayout.LayoutParams layoutParamsImageView =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f);

        final PieceStyleLayout layout = new PieceStyleLayout(mContext);

        // This heavy-contrast background shows through the 2 dp padding as a frame around the four
        // tiles.
        layout.setBackgroundColor(resourceManager.getColorsFromAttrs(
                R.attr.colorHeavyContrast));

        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(layoutParamsLinearLayout);
        final int padding = resourceManager.dpToPx(2);
        layout.setPadding(padding, padding, padding, padding);

        List<Square> squares = new ArrayList<>();
        for (Occupier occupier : new Occupier[]{Occupier.KING_WHITE,
                Occupier.QUEEN_WHITE, Occupier.KING_BLACK, Occupier.QUEEN_BLACK}) {

            final Square square = new Square();
            square.setOccupier(occupier);
            square.setWatchMode(WatchMode.WATCH_WHITE);

            final ImageView imageView = new ImageView(mContext);
            imageView.setBackgroundColor(resourceManager.getColorsFromAttrs(
                    R.attr.colorMainDarker));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(layoutParamsImageView);
            layout.addView(imageView);

            square.setView(imageView);
            // Each Square gets its own ImageResourceManager for the same style. getView later
            // replaces all four with one shared instance.
            square.setImageResourceManager(new ImageResourceManager(mContext, styles[position]));

            squares.add(square);
        }
        layout.setSquares(squares.toArray(new Square[0]));
        return layout;
    }

    /**
     * A LinearLayout that remembers its Squares, so getView can restyle a recycled row without
     * walking its children.
     */
    private static class PieceStyleLayout extends LinearLayout {

        private Square[] squares;

        public PieceStyleLayout(Context context) {
            super(context);
        }

        public Square[] getSquares() {
            return squares;
        }

        public void setSquares(Square[] squares) {
            this.squares = squares;
        }
    }
}
