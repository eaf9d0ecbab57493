/*
 * Draws the same 2x2 corner preview without labels. The darker color fills the canvas, so the left
 * and bottom bands of width borderSize stay darker, while the rest gets a lighter and lightest
 * checker. The border width here only sizes that plain band.
 */
package com.pridelio.chessboard.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.ResourceManager;

public class NoBorderExampleDrawable extends ShapeDrawable {
    public NoBorderExampleDrawable(Context context, int borderSize) {
        super(new NoBorderExampleShape(context, borderSize));
    }

    /**
     * Preview of a board corner without labels, showing the darker,
     * lighter and lightest colors.
     */
    private static class NoBorderExampleShape extends Shape {
        private ResourceManager resourceManager;
        private int borderSize;

        public NoBorderExampleShape(Context context, int borderSize) {
            resourceManager = new ResourceManager(context);
            this.borderSize = borderSize;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            int size = canvas.getWidth();
            canvas.drawColor(resourceManager.getColorsFromAttrs(R.attr.colorMainDarker));
            paint.setColor(resourceManager.getColorsFromAttrs(R.attr.colorMainLighter));
            canvas.drawRect(borderSize, 0, size, size - borderSize, paint);
            paint.setColor(resourceManager.getColorsFromAttrs(R.attr.colorMainLightest));
            // For size 200 and border 40 each square is 80; any odd leftover pixel is dropped.
            int squareSize = (size - borderSize) / 2;
            canvas.drawRect(borderSize, 0, borderSize + squareSize, squareSize, paint);
            // The bottom edge is 2 * squareSize rather than size − borderSize. When the inner
            // width is odd (size 201, border 40), the row at y 160–161 therefore stays lighter.
            canvas.drawRect(borderSize + squareSize, squareSize, size, 2 * squareSize, paint);
        }
    }
}
