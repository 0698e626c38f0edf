/*
 * Custom view that shows a loading indicator by handing drawing and animation to a
 * CircleIndicatorDrawer, painting with an opaque white anti-aliased fill. It measures to a 44dp
 * default, starts the drawer's animations on its first layout, cancels them on detach, and
 * restarts them when reattached after that first start.
 */
package com.galriro.hover.view.widget.uploading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private CircleIndicatorDrawer drawer;
    private Paint paint;

    private boolean started;

    private int size;

    public AVLoadingIndicatorView(Context context) {
        super(context);
        init();
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        drawer = new CircleIndicatorDrawer();
        drawer.setView(this);

        // Default side length used unless the parent forces an exact size; e.g. density 2.0 gives
        // 88px.
        size = dpToPx(44);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(size, widthMeasureSpec);
        int height = measureSize(size, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * UNSPECIFIED keeps the default, EXACTLY takes the spec size, and AT_MOST caps the default at
     * the spec; e.g. default 88 under AT_MOST 60 gives 60, under AT_MOST 200 gives 88.
     */
    private int measureSize(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Wrap content
            result = Math.min(defaultSize, specSize);
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCircles(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Make sure we start animations only once
        if (!started) {
            started = true;
            startAnimations();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back in a window after a detach: restart what onDetachedFromWindow cancelled. The first
        // start is left to onLayout.
        if (started) {
            startAnimations();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinitely repeating animators so they stop requesting redraws of a detached
        // view; started stays true so onAttachedToWindow restarts them.
        drawer.cancelAnimations();
    }

    void drawCircles(Canvas canvas) {
        drawer.draw(canvas, paint);
    }

    void startAnimations() {
        drawer.startAnimations();
    }

    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // The cast truncates rather than rounds, so fractional pixel results drop toward zero;
        // e.g. density 1.5 and 44dp give exactly 66.
        return (int) (density * dp);
    }

}
