/*
 * Draws a preview of one board corner with the label border: main color behind, a darker half
 * split along a diagonal, then a 2x2 checker in the top-right with A and B below it and 1 and 2 to
 * its left. Colors come from theme attributes through ResourceManager on each draw. The text
 * sizing and centering follow the full board background, but only the bottom and left labels are
 * drawn.
 */
package com.pridelio.chessboard.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.ResourceManager;

public class BorderExampleDrawable extends ShapeDrawable {
    public BorderExampleDrawable(Context context, int borderSize) {
        super(new BorderExampleShape(context, borderSize));
    }

    /**
     * Preview of a board corner with border labels, showing the main color,
     * the darker triangle and the lighter and lightest squares.
     */
    private static class BorderExampleShape extends Shape {
        private ResourceManager resourceManager;
        private int borderSize;

        public BorderExampleShape(Context context, int borderSize) {
            resourceManager = new ResourceManager(context);
            this.borderSize = borderSize;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            int size = canvas.getWidth();
            canvas.drawColor(resourceManager.getColorsFromAttrs(R.attr.colorMain));
            canvas.rotate(45, size / 2f, size / 2f);
            paint.setColor(resourceManager.getColorsFromAttrs(R.attr.colorMainDarker));
            float stretchTriangle = (float) (Math.sqrt(2) * size / 2 - size / 2f);
            // In the rotated frame this rectangle spans the full height but only up to the center
            // horizontally. After rotating back it therefore darkens everything on one side of a
            // canvas diagonal.
            canvas.drawRect(-stretchTriangle, -stretchTriangle, size / 2f, size + stretchTriangle, paint);
            canvas.rotate(-45, size / 2f, size / 2f);
            // Integer division drops a leftover pixel; for size 200 and border 40, each of the two
            // squares is 80.
            int squareSize = (size - borderSize) / 2;
            paint.setColor(resourceManager.getColorsFromAttrs(R.attr.colorMainLighter));
            // The lighter color first fills the whole area right of the left border and above the
            // bottom border. The two lightest squares then go on its top-left and bottom-right,
            // leaving lighter in the other two for a checker pattern.
            canvas.drawRect(borderSize, 0, size, size - borderSize, paint);
            paint.setColor(resourceManager.getColorsFromAttrs(R.attr.colorMainLightest));
            canvas.drawRect(borderSize, 0, borderSize + squareSize, squareSize, paint);
            canvas.drawRect(borderSize + squareSize, squareSize, size, size - borderSize, paint);

            paint.setTextSize(borderSize * 2 / 3f);
            float textHeightCorrection = (paint.descent() + paint.ascent()) / 2;
            float halfBorder = borderSize / 2f;

            for (int i = 0; i < 2; i++) {
                char letter = (char) (65 + i);
                String ch = letter + "";
                String number = Integer.toString(i + 1);
                // With size 200 and border 40, i = 0 gives tip 80, the middle of column A, and end
                // 120, the middle of the bottom row where 1 goes. i = 1 gives tip 160 and end 40.
                double tip = (borderSize + (i + 0.5) * squareSize);
                double end = size - tip;
                float chWidth = paint.measureText(ch) / 2;
                float numberWidth = paint.measureText(number) / 2;
                canvas.drawText(ch, (int) (tip - chWidth), size - halfBorder - textHeightCorrection, paint);
                canvas.drawText(number, halfBorder - numberWidth, (int) (end - textHeightCorrection), paint);
            }
        }
    }
}
