/*
 * Draws a trim bar whose two handles sit just outside the chosen range, with the parts of the
 * strip beyond them shaded. A touch grabs the nearer handle, and each move clamps it against the
 * other handle and minGap before redrawing and notifying the listener. leftIndex, rightIndex and
 * minGap are shared by drawing, touch handling and the two setters, and they are all in per-mille
 * units.
 */
package com.galriro.hover.videoeditor.view.rangeslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A trim range over a strip of frames: two handles whose positions are per mille (0 to 1000) of
 * the strip. The range is never shorter than one second of the duration set. Dragging a handle
 * reports each change and then the end of the drag.
 */
public class NewRangeSlider extends View {
    /**
     * Positions run from 0 to MAX; toX and toIndex map them onto the view's width less one handle
     * width on each side.
     */
    private static final int MAX = 1000;
    private static final int NONE = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    /**
     * This is 12 dp in pixels. The left handle is drawn left of leftIndex's x and the right handle
     * right of rightIndex's x, so the handles never cover the range.
     */
    private final float handleWidth;

    private int leftIndex = 0;
    private int rightIndex = MAX;
    /**
     * Shortest allowed range in per-mille units. It stays 0, so no minimum applies, until
     * setDuration gives a positive duration.
     */
    private int minGap = 0;
    /**
     * NONE, LEFT or RIGHT. It is set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private int dragging = NONE;
    private OnRangeChangeListener listener;

    public NewRangeSlider(Context context) {
        this(context, null);
    }

    public NewRangeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewRangeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handleWidth = 12 * getResources().getDisplayMetrics().density;
        handlePaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    public void setRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /** Moves both handles, in per mille of the strip. */
    public void updateRange(int leftIndex, int rightIndex) {
        this.leftIndex = Math.max(0, Math.min(leftIndex, MAX));
        // The right handle is clamped to at least the clamped left handle, so rightIndex >=
        // leftIndex always holds here; minGap is not applied to these values.
        this.rightIndex = Math.max(this.leftIndex, Math.min(rightIndex, MAX));
        invalidate();
    }

    /** The strip's length in ms, which sets the shortest range to one second. */
    public void setDuration(long durationMs) {
        // For example, 20,000 ms gives 1,000,000 / 20,000 = 50 per mille, one second of the strip.
        // Durations of 1000 ms or less give MAX, so the range must cover the whole strip. A zero
        // or negative duration removes the minimum.
        minGap = durationMs > 0 ? (int) Math.min(MAX, 1000L * MAX / durationMs) : 0;
    }

    private float toX(int index) {
        // For example, with a width of 424 px and a handleWidth of 12, the usable span is 400, so
        // index 500 maps to 12 + 200 = 212. Index 0 lands at handleWidth, which leaves room for
        // the left handle.
        return handleWidth + index * (getWidth() - 2 * handleWidth) / MAX;
    }

    private int toIndex(float x) {
        float usable = getWidth() - 2 * handleWidth;
        // This is the inverse of toX, rounded: x = 212 in the example above gives 500. Before
        // layout the usable span is not positive, so the result is 0, and it is then clamped to
        // 0..MAX.
        int index = usable > 0 ? Math.round((x - handleWidth) * MAX / usable) : 0;
        return Math.max(0, Math.min(index, MAX));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = toX(leftIndex);
        float right = toX(rightIndex);
        int height = getHeight();
        // Shades everything outside the two handles.
        canvas.drawRect(0, 0, left - handleWidth, height, shadePaint);
        canvas.drawRect(right + handleWidth, 0, getWidth(), height, shadePaint);
        canvas.drawRect(left - handleWidth, 0, left, height, handlePaint);
        canvas.drawRect(right, 0, right + handleWidth, height, handlePaint);
        float edge = handleWidth / 4;
        // Thin bars a quarter of a handle width thick run along the top and bottom of the range
        // and join the handles into a frame.
        canvas.drawRect(left, 0, right, edge, handlePaint);
        canvas.drawRect(left, height - edge, right, height, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each distance is measured to a handle's centre, half a handle width outside its
                // range edge.
                float toLeft = Math.abs(x - (toX(leftIndex) - handleWidth / 2));
                float toRight = Math.abs(x - (toX(rightIndex) + handleWidth / 2));
                // A touch more than two handle widths from both centres grabs nothing. On a tie
                // the left handle wins. Returning false for the down event means the view gets no
                // more events of that gesture.
                dragging = Math.min(toLeft, toRight) > 2 * handleWidth ? NONE : toLeft <= toRight ? LEFT : RIGHT;
                if (dragging != NONE) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragging == LEFT) {
                    // The finger is taken to be at the handle's centre, so it is shifted back by
                    // half a handle. The clamp keeps the range at least minGap long: with
                    // rightIndex 800 and minGap 50, the left handle stops at 750.
                    leftIndex = Math.max(0, Math.min(toIndex(x + handleWidth / 2), rightIndex - minGap));
                } else if (dragging == RIGHT) {
                    // Mirrors the left case: the right handle cannot go below leftIndex + minGap
                    // or above MAX.
                    rightIndex = Math.min(MAX, Math.max(toIndex(x - handleWidth / 2), leftIndex + minGap));
                } else {
                    return false;
                }
                invalidate();
                if (listener != null) {
                    // This fires on every move event while a handle is held, even when the clamp
                    // left the index unchanged.
                    listener.onRangeChanged(this, leftIndex, rightIndex, dragging == LEFT);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onRangeChangeFinished is reported once, and only for a gesture that grabbed a
                // handle.
                if (dragging != NONE) {
                    dragging = NONE;
                    if (listener != null) {
                        listener.onRangeChangeFinished();
                    }
                    return true;
                }
                return false;
            default:
                // Other actions, such as extra pointers, are consumed only while a handle is held.
                return dragging != NONE;
        }
    }

    public interface OnRangeChangeListener {
        void onRangeChanged(NewRangeSlider rangeSlider, int leftIndex, int rightIndex, boolean leftChanged);

        void onRangeChangeFinished();
    }
}
