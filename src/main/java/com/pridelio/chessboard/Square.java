/*
 * Holds one board cell's occupier, highlight and viewing side, and mirrors them onto an attached
 * ImageView once both a view and an ImageResourceManager are set. The public setters repaint
 * through updateView or its two helpers, so the view always shows the current state, while
 * setOccupierVirtual changes only the model. Rotation turns a piece 180 degrees when its colour is
 * opposite the watching side. Coordinates are fixed at construction, and copy duplicates every
 * other field while sharing the same view and manager.
 */
package com.pridelio.chessboard;

import android.widget.ImageView;

import com.pridelio.chessboard.data.OccupiersContract;
import com.pridelio.chessboard.enums.Occupier;
import com.pridelio.chessboard.enums.WatchMode;
import com.pridelio.chessboard.manager.ImageResourceManager;

public class Square {

    private Occupier occupier = Occupier.EMPTY_SQUARE;

    private ImageView view;
    private ImageResourceManager imageResourceManager;
    private boolean highlighted;
    private WatchMode watchMode = WatchMode.WATCH_BOTH;

    // -1 marks a square without coordinates
    private final int column;
    private final int row;

    public Square() {
        this(-1, -1);
    }

    public Square(int column, int row) {
        this.column = column;
        this.row = row;
    }

    /**
     * Nothing happens until a view is attached; without a manager only the rotation is applied,
     * because the drawable needs the manager.
     */
    private void updateView() {
        if (view != null) {
            updateViewBackground();
            updateViewRotation();
        }
    }

    private void updateViewBackground() {
        if (imageResourceManager != null) {
            view.setImageDrawable(imageResourceManager.getDrawable(occupier, highlighted));
        }
    }

    private void updateViewRotation() {
        view.setRotation(getRotation());
    }

    /**
     * Highlighting affects only the drawable, so the rotation is not recomputed here.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if (view != null) {
            updateViewBackground();
        }
    }

    public Occupier getOccupier() {
        return occupier;
    }

    public void setOccupier(Occupier occupier) {
        this.occupier = occupier;
        updateView();
    }

    /**
     * Watch mode affects only rotation, so the drawable is left as it is.
     */
    public void setWatchMode(WatchMode watchMode) {
        this.watchMode = watchMode;
        if (view != null) {
            updateViewRotation();
        }
    }

    public WatchMode getWatchMode() {
        return watchMode;
    }

    /**
     * This method will never update views.
     * @param occupier occupier
     */
    public void setOccupierVirtual(Occupier occupier) {
        this.occupier = occupier;
    }

    public boolean isEmpty() {
        return occupier == Occupier.EMPTY_SQUARE;
    }

    /**
     * Once set, any change in properties will immediately reflect onto this view.
     */
    public void setView(ImageView view) {
        this.view = view;
        updateView();
    }

    /**
     * Gives 0 when no view is attached; an attached view that has not been laid out yet also
     * reports a width of 0.
     */
    public int getViewDimension() {
        return view == null ? 0 : view.getWidth();
    }

    /**
     * Example: a white piece with WATCH_BLACK, or a black piece with WATCH_WHITE, gives 180; with
     * WATCH_BOTH the result is always 0.
     */
    public int getRotation() {
        return (occupier.isWhite() && watchMode == WatchMode.WATCH_BLACK) ||
                (occupier.isBlack() && watchMode == WatchMode.WATCH_WHITE)
                ? 180 : 0;
    }

    /**
     * The view keeps whatever it last showed; later changes just stop reaching it.
     */
    public void clearView() {
        view = null;
    }

    /**
     * Once set, any change in properties will immediately reflect onto this view.
     */
    public void setImageResourceManager(ImageResourceManager imageResourceManager) {
        this.imageResourceManager = imageResourceManager;
        updateView();
    }

    public ImageResourceManager getImageResourceManager() {
        return imageResourceManager;
    }

    public void clearImageResourceManager() {
        imageResourceManager = null;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public String getDbLocation() {
        return OccupiersContract.ChessGameColumns.square(column, row);
    }

    public boolean hasCoordinates(int column, int row) {
        return column == this.column && row == this.row;
    }

    /**
     * The copy gets the same view and manager, so each setter below repaints that shared view;
     * watch mode is applied last, so the final rotation there matches this square's.
     */
    public Square copy() {
        Square s = new Square(column, row);
        s.setOccupier(occupier);
        s.setView(view);
        s.setHighlighted(highlighted);
        s.setImageResourceManager(imageResourceManager);
        s.setWatchMode(watchMode);
        return s;
    }

}
