/*
 * Paints the full board background: it fills the main color and darkens two opposite triangles
 * that meet at the center along the board diagonals. It then writes A–H and 1–8 in the middle of
 * the border band on all four sides. The drawable only wraps a private Shape, which reads theme
 * colors through ResourceManager on every draw and keeps the border width given at construction.
 * Size comes from the canvas width alone, so the canvas is treated as square.
 */
package com.pridelio.chessboard.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.ResourceManager;

public class BoardBackgroundDrawable extends ShapeDrawable {
    public BoardBackgroundDrawable(Context context, int borderSize) {
        super(new BoardBackgroundShape(context, borderSize));
    }

    /**
     * Shape, that displays the letters and numbers along the border,
     * as well as the filled triangles in the corners.
     */
    private static class BoardBackgroundShape extends Shape {
        private ResourceManager resourceManager;
        private int borderSize;

        public BoardBackgroundShape(Context context, int borderSize) {
            resourceManager = new ResourceManager(context);
            this.borderSize = borderSize;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            int size = canvas.getWidth();
            int border = borderSize;

            float center = size / 2f;
            float halfBorder = border / 2f;

            int colorAnchor = resourceManager.getColorsFromAttrs(R.attr.colorMainLightest);
            paint.setColor(colorAnchor);
            paint.setTextSize(border * 2 / 3f);
            // Ascent is negative, so half of (descent + ascent) is the offset from baseline to
            // glyph middle; subtracting it from a y makes the text sit vertically centered on that
            // y.
            float textHeightCorrection = (paint.descent() + paint.ascent()) / 2;
            canvas.drawColor(resourceManager.getColorsFromAttrs(R.attr.colorMain));
            // In the frame rotated 45° about the center, each axis-aligned rectangle is bounded by
            // lines through the center that become the board diagonals once rotated back, so each
            // one darkens a triangle with its apex at the center.
            canvas.rotate(45, center, center);
            colorAnchor = resourceManager.getColorsFromAttrs(R.attr.colorMainDarker);
            Paint background = new Paint();
            background.setColor(colorAnchor);
            // Half the canvas diagonal is sqrt(2)*size/2, and the rectangles must reach that far
            // to cover the corners after rotation. For size 800 this is about 565.7 − 400 ≈ 165.7
            // extra pixels on each side.
            float stretchTriangle = (float) (Math.sqrt(2) * size / 2 - center);
            canvas.drawRect(-stretchTriangle, -stretchTriangle, center, center, background);
            canvas.drawRect(center, center, size + stretchTriangle, size + stretchTriangle, background);
            canvas.rotate(-45, center, center);

            // The space inside the border is split into 8 columns; for size 800 and border 40 each
            // square is 90 wide.
            double squareSize = (size - 2 * border) / 8d;

            for (int i = 0; i < 8; i++) {
                // Code 65 is 'A', so i = 0..7 gives the files A to H.
                char letter = (char) (65 + i);
                String ch = letter + "";
                String number = Integer.toString(i + 1);
                // tip is the center of column i measured from the left border (i = 0: 40 + 45 =
                // 85), and end mirrors it from the far side (715). Numbers are placed at end so
                // rank 1 sits at the bottom.
                double tip = (border + (i + 0.5) * squareSize);
                double end = size - tip;
                float chWidth = paint.measureText(ch) / 2;
                float numberWidth = paint.measureText(number) / 2;
                canvas.drawText(ch, (int) (tip - chWidth), size - halfBorder - textHeightCorrection, paint);
                canvas.drawText(number, halfBorder - numberWidth, (int) (end - textHeightCorrection), paint);
                // Rotating 180° about the center maps x to size − x, so drawing the letter at end
                // lands it over the same column on the top edge, upside down. The second rotation
                // restores the canvas before the next iteration.
                canvas.rotate(180, center, center);
                canvas.drawText(ch, (int) (end - chWidth), size - halfBorder - textHeightCorrection, paint);
                canvas.drawText(number, halfBorder - numberWidth, (int) (tip - textHeightCorrection), paint);
                canvas.rotate(180, center, center);
            }
        }
    }
}
