/*
 * Draws a white stroke that runs round the view's border clockwise from the top left corner, its
 * length the given share of the perimeter. Each draw walks the four sides in order, drawing full
 * sides until the remaining length runs out and part of the next side.
 */
package com.zz.combine.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress drawn along the view's edge, clockwise from the top left corner: 0 draws nothing, 100
 * the whole frame.
 */
public class RectProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public RectProgressView(Context context) {
        this(context, null);
    }

    public RectProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke four density-independent pixels wide, converted to pixels for this screen.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /** From 0 to 100. */
    public void setProgress(float progress) {
        // Out-of-range values are clamped, so 150 draws the full frame and -5 draws nothing.
        this.progress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke width is inset on each side so the line's outer edge stays inside the
        // view.
        float inset = paint.getStrokeWidth() / 2;
        float w = getWidth() - 2 * inset;
        float h = getHeight() - 2 * inset;
        // For a 100 by 100 view with a 4 px stroke, inset is 2, w and h are 96, the perimeter 384,
        // and progress 30 gives 115.2.
        float length = (2 * w + 2 * h) * progress / 100;
        // Each side is a start point and a step: top left to right, down the right, back along the
        // bottom, up the left.
        float[][] sides = {{inset, inset, w, 0}, {inset + w, inset, 0, h}, {inset + w, inset + h, -w, 0}, {inset, inset + h, 0, -h}};
        for (float[] side : sides) {
            float sideLength = Math.abs(side[2]) + Math.abs(side[3]);
            // Stops once the length is used up, or when the view has no size and a side has zero
            // length.
            if (length <= 0 || sideLength <= 0) {
                break;
            }
            // In the 115.2 example the top side draws whole and 19.2 is left, so the right side
            // draws 0.2 of its 96.
            float part = Math.min(1, length / sideLength);
            canvas.drawLine(side[0], side[1], side[0] + side[2] * part, side[1] + side[3] * part, paint);
            length -= sideLength;
        }
    }
}
