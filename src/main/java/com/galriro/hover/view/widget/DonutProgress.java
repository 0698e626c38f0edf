/*
 * Draws a dark gray full ring and, over it, a white arc that starts at 12 o'clock and sweeps
 * clockwise by progress/max of 360 degrees. Each setter stores its value and calls invalidate(),
 * so onDraw repaints the ring from the current fields.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max.
 */
public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private int max = 100;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is one twelfth of the shorter side, so a 120 x 120 view gets a 10 px stroke.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        // The stroke is centred on the arc path, so the oval is inset by half a stroke to keep it
        // inside the view: 120 px with a 10 px stroke gives 5..115.
        ring.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // Android angles start at 3 o'clock, so -90 is the top. Progress is capped at max so the
        // sweep never passes 360: progress 25 of 100 gives 90 degrees.
        canvas.drawArc(ring, -90, 360 * Math.min(progress, max) / max, false, paint);
    }
}
