/*
 * Draws a horizontal line split into segments whose lengths follow a list of durations, with gaps
 * of offset pixels between them. The durations list holds the data: updateSegments rebuilds
 * segmentWidths from it and invalidates, and every method that changes durations calls it. Widths
 * are sized against the screen width, and onDraw cuts them off at the view's own width. With no
 * segments the view draws one unbroken line instead.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.galriro.core.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DashedLine extends View {
    private Paint paint;
    /**
     * Gap in pixels between neighbouring segments, 2dp by default.
     */
    private int offset;
    private List<Long> durations;
    /**
     * Matches durations one to one after each updateSegments, holding each segment's drawn length
     * in pixels.
     */
    private List<Float> segmentWidths;
    public DashedLine(Context context) {
        super(context);
        initView(context);
    }

    public DashedLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DashedLine(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        durations = new ArrayList<>();
        segmentWidths = new ArrayList<>();
        offset = dpToPx(2);
        initPaint();
    }

    public void addDuration(long duration) {
        durations.add(duration);
        updateSegments();
    }

    public void addDurations(List<Long> durations, boolean append) {
        if (!append) {
            this.durations.clear();
            this.segmentWidths.clear();
        }
        this.durations.addAll(durations);
        updateSegments();
    }

    /**
     * Every width depends on the total and on the number of gaps, so all widths are recomputed
     * when any one duration changes.
     */
    public void updateSegments() {
        segmentWidths.clear();
        for (Long item : durations) {
            segmentWidths.add(durationToWidth(item));
        }
        invalidate();
    }

    public long getTotalDuration() {
        long totalDuration = 0;
        for (Long item : durations) {
            totalDuration += item;
        }
        return totalDuration;
    }

    // Share of the screen width left after the gaps between segments.
    public float durationToWidth(long duration) {
        // Example with durations 1000 and 3000, a 1080px screen and a 6px gap: the 1074px left
        // over splits into 268.5 and 805.5.
        return (duration * 1.0f / getTotalDuration()) * (getTotalWidth() - (durations.size() - 1) * offset);
    }

    public float getTotalWidth() {
        return CommonUtils.getScreenWidth(getContext());
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(0x99FFFFFF);
        paint.setStrokeWidth(dpToPx(4));
        paint.setAntiAlias(true);
    }

    /**
     * Stored widths keep the old gap until the next updateSegments.
     */
    public void setOffset(int px) {
        offset = px;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (segmentWidths.isEmpty()) {
            canvas.drawLine(0, height / 2, width, height / 2, paint);
            return;
        }

        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // startX is an int, so each step drops the fraction: after 268.5 + 6 it holds 274.
        int startX = 0;
        for (Float item : segmentWidths) {
            float stopX = startX + item;
            if (stopX > width) {
                stopX = width;
            }
            // Once startX reaches the width, later segments draw nothing and startX stops
            // advancing.
            if (startX < width) {
                canvas.drawLine(startX, height / 2, stopX, height / 2, paint);
                startX += item + offset;
            }
        }
    }

    /**
     * The result is truncated toward zero.
     */
    private int dpToPx(int dp) {
        return (int) (getContext().getResources().getDisplayMetrics().density * dp);
    }

    public void removeDuration(int index) {
        if (index < durations.size()) {
            durations.remove(index);
            updateSegments();
        }
    }

    public void removeLast() {
        // segmentWidths has the same size as durations here, so this removes the last duration.
        if (segmentWidths.size() > 0) {
            durations.remove(segmentWidths.size() - 1);
            updateSegments();
        }
    }

    public void clearDurations() {
        durations.clear();
        updateSegments();
    }
}
