/*
 * Draws a half-transparent black overlay over the part of a square not yet swept by a clockwise
 * hand that starts at twelve o'clock, so the uncovered wedge grows with progress. setProgress
 * stores the value and invalidates the view, and onDraw then builds the path in drawProgress.
 * onSizeChanged must run first to set the centre and radius that path uses.
 */
package com.galriro.hover.newui.session.synchro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class RecProgressView extends View {

    private int centerX;
    private int centerY;
    private Paint paint;
    private float maxProgress;
    private float radius;
    /**
     * 2π divided by maxProgress; with the fixed maximum of 100, one unit is about 0.0628 rad, so
     * progress 25 points at three o'clock.
     */
    private double radiansPerUnit;


    public RecProgressView(Context context) {
        super(context);
        maxProgress = 100;
        radiansPerUnit = 2.0 * Math.PI / maxProgress;
        initPaint();
    }

    public RecProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxProgress = 100;
        radiansPerUnit = 2.0 * Math.PI / maxProgress;
        initPaint();
    }

    public RecProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxProgress = 100;
        radiansPerUnit = 2.0 * Math.PI / maxProgress;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // setAlpha comes after setColor because setting the opaque black resets alpha to 255; 127
        // makes the overlay about half transparent.
        paint.setAlpha(127);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The integer half of the larger side: a 100x60 view gets radius 50, so the square reaches
        // past the shorter edges, and a width of 101 also gives 50.
        radius = Math.max(h, w) / 2;
        centerX = w / 2;
        centerY = h / 2;
        postInvalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawProgress(canvas);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return  this.progress;
    }


    /**
     * Package-visible; angle keeps the value last computed by drawProgress.
     */
    float progress = 0;
    double angle = 0.0 ;

    /**
     * Covers the part of the square not yet swept: from the point at the
     * progress angle (measured clockwise from the top centre) around the
     * corners clockwise back to the top centre.
     */
    private void drawProgress(Canvas canvas) {
        Path path = new Path();
        // For example, progress 10 gives about 0.628 rad, which is within π/4, so the cut point
        // lies about 0.73 times the radius right of centre on the top edge.
        angle = radiansPerUnit * progress;
        path.moveTo(centerX, centerY);
        if (angle <= Math.PI / 4.0d) {
            // top edge, right half
            path.lineTo(centerX + (float) (radius * Math.tan(angle)), centerY - radius);
            path.lineTo(centerX + radius, centerY - radius);
            path.lineTo(centerX + radius, centerY + radius);
            path.lineTo(centerX - radius, centerY + radius);
            path.lineTo(centerX - radius, centerY - radius);
            path.lineTo(centerX, centerY - radius);
        } else if (angle > Math.PI / 4.0d && angle <= Math.PI * 3.0d / 4.0d) {
            // right edge
            path.lineTo(centerX + radius, (float) (centerY - radius / Math.tan(angle)));
            path.lineTo(centerX + radius, centerY + radius);
            path.lineTo(centerX - radius, centerY + radius);
            path.lineTo(centerX - radius, centerY - radius);
            path.lineTo(centerX, centerY - radius);
        } else if (angle > Math.PI * 3.0d / 4.0d && angle <= Math.PI * 5.0d / 4.0d) {
            // bottom edge
            path.lineTo((float) (centerX + radius * Math.tan(Math.PI - angle)), centerY + radius);
            path.lineTo(centerX - radius, centerY + radius);
            path.lineTo(centerX - radius, centerY - radius);
            path.lineTo(centerX, centerY - radius);
        } else if (angle > Math.PI * 5.0d / 4.0d && angle <= Math.PI * 7.0d / 4.0d) {
            // left edge
            if (angle <= Math.PI * 3.0d / 2.0d) {
                path.lineTo(centerX - radius, (float) (centerY + radius * Math.tan(3.0d * Math.PI / 2.0d - angle)));
            } else {
                path.lineTo(centerX - radius, (float) (centerY - radius * Math.tan(angle - 3.0d * Math.PI / 2.0d)));
            }
            path.lineTo(centerX - radius, centerY - radius);
            path.lineTo(centerX, centerY - radius);
        } else if (angle > Math.PI * 7.0d / 4.0d && angle <= Math.PI * 2.0d) {
            // top edge, left half
            path.lineTo((float) (centerX - radius * Math.tan(Math.PI * 2.0d - angle)), centerY - radius);
            path.lineTo(centerX, centerY - radius);
        }
        // Progress above 100 puts the angle past 2π, so no branch matches, the path holds only its
        // start point, and nothing is filled.
        canvas.drawPath(path, paint);
    }

}
