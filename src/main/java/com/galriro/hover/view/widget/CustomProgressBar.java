/*
 * Draws progress as a white 2dp outline traced clockwise around a pill shape, starting at the top
 * centre. Progress is read as 0..100 in five stages: a top line rightwards to 20, the right
 * half-circle to 30, the bottom line right to left to 70, the left half-circle to 80, and a top
 * line back toward the centre to 100. Each stage redraws every finished piece in full and then
 * adds its own partial piece. Sizes come from onSizeChanged, and the pieces keep 17dp and 1 to
 * 39dp insets from the side edges.
 */
package com.galriro.hover.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;

public class CustomProgressBar extends ProgressBar {

    private final String TAG = CustomProgressBar.class.getSimpleName();

    private Paint paint;
    private int viewWidth, viewHeight;
    /**
     * Separate from ProgressBar's own value; setProgress stores only here, and onDraw reads only
     * this field.
     */
    private int progress = 0;
    private Context context;
    private RectF arcRect;

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaint();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.whole_white));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(CommonUtils.dipToPx(context, 2));
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

    }

    /**
     * DrawAllocation is suppressed because the arc stages build a new RectF on each draw.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Zero or negative progress adds nothing to the superclass drawing.
        if (progress > 0) {
            if (progress <= 20) {
                // Integer maths: at width 400 and progress 10 the line ends at 200 + 100 = 300,
                // and near progress 20 it reaches the 17dp clamp.
                float lineWidth = viewWidth / 2 + viewWidth * progress / 40;
                if (lineWidth > viewWidth - CommonUtils.dipToPx(context, 17)) {
                    lineWidth = viewWidth - CommonUtils.dipToPx(context, 17);
                }
                drawSegment(canvas, viewWidth / 2, 0, (int) lineWidth, 0);
            } else if (progress > 20 && progress <= 30) {
                drawSegment(canvas, viewWidth / 2, 0, viewWidth - CommonUtils.dipToPx(context, 17), 0);
                // The arc box spans 1dp to 39dp in from the right edge at full height, so -90
                // starts at the top and a positive sweep runs clockwise down the right side.
                arcRect = new RectF(viewWidth - CommonUtils.dipToPx(context, 39), 0, viewWidth - CommonUtils.dipToPx(context, 1), viewHeight);
                // Progress 25 gives 5 * 180 / 10 = 90 degrees, a quarter circle.
                float sweepAngle = (progress - 20) * 180 / 10;
                drawArcSegment(canvas, arcRect, -90, sweepAngle);
            } else if (progress > 30 && progress <= 70) {
                drawSegment(canvas, viewWidth / 2, 0, viewWidth - CommonUtils.dipToPx(context, 17), 0);
                arcRect = new RectF(viewWidth - CommonUtils.dipToPx(context, 39), 0, viewWidth - CommonUtils.dipToPx(context, 1), viewHeight);
                drawArcSegment(canvas, arcRect, -90, 180);
                // The bottom line starts at the right inset, and its left end moves left as
                // progress rises: at 50 it sits at half of (width minus 39dp), and at 70 it
                // reaches the 17dp floor.
                int downline = (viewWidth - CommonUtils.dipToPx(context, 39)) * (70 - progress) / 40;
                if (downline < CommonUtils.dipToPx(context, 17)) {
                    downline = CommonUtils.dipToPx(context, 17);
                }
                drawSegment(canvas, viewWidth - CommonUtils.dipToPx(context, 17), viewHeight, downline, viewHeight);
            } else if (progress > 70 && progress <= 80) {
                drawSegment(canvas, viewWidth / 2, 0, viewWidth - CommonUtils.dipToPx(context, 17), 0);
                arcRect = new RectF(viewWidth - CommonUtils.dipToPx(context, 39), 0, viewWidth - CommonUtils.dipToPx(context, 1), viewHeight);
                drawArcSegment(canvas, arcRect, -90, 180);
                drawSegment(canvas, viewWidth - CommonUtils.dipToPx(context, 17), viewHeight, CommonUtils.dipToPx(context, 17), viewHeight);
                // The left arc starts at 90 degrees, the bottom, and sweeps clockwise up the left
                // side.
                arcRect = new RectF(CommonUtils.dipToPx(context, 1), 0, CommonUtils.dipToPx(context, 39), viewHeight);
                float sweepAngle = (progress - 70) * 180 / 10;
                drawArcSegment(canvas, arcRect, 90, sweepAngle);
            } else {
                drawSegment(canvas, viewWidth / 2, 0, viewWidth - CommonUtils.dipToPx(context, 17), 0);
                arcRect = new RectF(viewWidth - CommonUtils.dipToPx(context, 39), 0, viewWidth - CommonUtils.dipToPx(context, 1), viewHeight);
                drawArcSegment(canvas, arcRect, -90, 180);
                drawSegment(canvas, viewWidth - CommonUtils.dipToPx(context, 17), viewHeight, CommonUtils.dipToPx(context, 17), viewHeight);
                arcRect = new RectF(CommonUtils.dipToPx(context, 1), 0, CommonUtils.dipToPx(context, 39), viewHeight);
                drawArcSegment(canvas, arcRect, 90, 180);
                // The final top line grows from the left inset: at width 400, progress 90 ends it
                // at 100 and progress 100 at 200, the top centre where drawing began.
                int upline = (viewWidth / 2) * (progress - 80) / 20;
                if (upline < CommonUtils.dipToPx(context, 17)) {
                    upline = CommonUtils.dipToPx(context, 17);
                }
                drawSegment(canvas, CommonUtils.dipToPx(context, 17), 0, upline, 0);
            }

        }
    }

    private void drawSegment(Canvas canvas, int startX, int startY, int stopX, int stopY) {
        // The stroke width is set again before each line; arcs use the paint's current width.
        paint.setStrokeWidth(CommonUtils.dipToPx(context, 2));
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    private void drawArcSegment(Canvas canvas, RectF arcRect, float start, float sweep) {
        canvas.drawArc(arcRect, start, sweep, false, paint);
    }
}
