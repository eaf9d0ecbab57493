/*
 * Builds the drag shadow for a piece being moved: the piece drawable is drawn at twice the
 * square's size inside a canvas 2.5 squares tall, turned like the square's view. The constructor
 * captures all sizes and the flip decision, and the framework then asks for metrics before
 * drawing.
 */
package com.pridelio.chessboard;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pridelio.chessboard.enums.Color;
import com.pridelio.chessboard.enums.WatchMode;
import com.pridelio.chessboard.manager.ImageResourceManager;

public class SquareDragShadowBuilder extends View.DragShadowBuilder {

    private final Drawable shadow;
    private final int height, touchY, offset;
    private final int dimension;
    private final int rotation;

    public SquareDragShadowBuilder(Square squareToBeSwapped) {
        // The square must have an image resource manager; a null one throws here.
        ImageResourceManager irm = squareToBeSwapped.getImageResourceManager();
        shadow = irm.getDrawable(squareToBeSwapped.getOccupier());

        dimension = squareToBeSwapped.getViewDimension();
        rotation = squareToBeSwapped.getRotation();

        Color color = squareToBeSwapped.getOccupier().getColor();
        WatchMode watchMode = squareToBeSwapped.getWatchMode();
        // Example with a 100 pixel square: height is 250; unflipped, the piece spans 0 to 200 and
        // the touch point is (100, 250), so the piece sits above the finger; flipped, offset is
        // 50, the piece spans 50 to 250 and the touch point is (100, 0).
        boolean shouldFlip = ((color == Color.BLACK && watchMode != WatchMode.WATCH_WHITE) || (color == Color.WHITE && watchMode == WatchMode.WATCH_BLACK));
        offset = shouldFlip ? dimension / 2 : 0;
        height = (int) (dimension * 2.5);
        touchY = shouldFlip ? 0 : height;
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
        shadow.setBounds(0, offset, dimension * 2, offset + dimension * 2);
        shadowSize.set(dimension * 2, height);
        touchPoint.set(dimension, touchY);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        // Turns about the centre of the shadow canvas, whose width is twice the dimension.
        canvas.rotate(rotation, dimension, height / 2f);
        shadow.draw(canvas);
    }

}
