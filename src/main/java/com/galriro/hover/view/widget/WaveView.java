/*
 * Draws green rings that grow from the view centre. A linear 0-to-1 animator that repeats without
 * end drives one phase per ring. Each phase sets a ring's radius (max radius times phase, never
 * below the min) and its alpha, which fades as the phase grows. Rings lag each other by
 * 1/waveCount of a cycle, so they are evenly spaced. startWave and stopWave control the animator,
 * detaching also stops it, and onMeasure keeps the centre in step with the size.
 */
package com.galriro.hover.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class WaveView extends View {
    private float[] phases;
    private Paint paint;
    private int centerX;
    private int centerY;
    private float maxWaveRadius = 140.0f;
    private float minWaveRadius = 0.0f;
    private long duration = 3000;
    private int waveCount = 4;
    private ValueAnimator animator;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WaveView(Context context) {
        this(context, null);
    }

    private void init(Context context) {
        this.paint = new Paint();
        // One phase per ring, sized from waveCount when init runs.
        this.phases = new float[this.waveCount];
        this.animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.animator.setInterpolator(new LinearInterpolator());
        this.animator.setDuration(this.duration);
        // -1 is ValueAnimator.INFINITE, so the animator repeats until it is cancelled.
        this.animator.setRepeatCount(-1);
        this.animator.addUpdateListener(animation -> {
            Float valueFloat = (Float) animation.getAnimatedValue();
            int i = 0;
            while (i < WaveView.this.phases.length) {
                // Ring i lags the animator value by i/waveCount. With 4 rings at value 0.1, ring 1
                // gets 0.1 - 0.25 = -0.15.
                float p = valueFloat - ((float) i) / WaveView.this.waveCount;
                // A negative lag wraps to 1 + p only if the ring's last phase was positive. So
                // ring 1, last at 0.8, becomes 0.85 and keeps cycling. On the first pass the
                // phases start at 0, so lagging rings stay negative, and are drawn at
                // minWaveRadius, until their turn comes.
                WaveView.this.phases[i] = (p >= 0.0f || WaveView.this.phases[i] <= 0.0f) ? p : 1.0f + p;
                i++;
            }
            WaveView.this.invalidate();
        });
    }

    public void startWave() {
        this.animator.start();
    }

    public void stopWave() {
        if (this.animator != null) {
            this.animator.cancel();
        }
        // cancel stops the ValueAnimator. clearAnimation separately drops any view Animation set
        // on this view.
        clearAnimation();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping on detach keeps the repeating animator from invalidating a view that is no
        // longer attached.
        stopWave();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The centre is recomputed on every measure, so the rings stay centred after a size
        // change.
        this.centerX = getMeasuredWidth() / 2;
        this.centerY = getMeasuredHeight() / 2;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (float phase : this.phases) {
            // Alpha falls from 255 at phase 0 to 0 at phase 1, so rings fade as they widen. For
            // example, phase 0.5 gives 127.
            this.paint.setColor(Color.argb((int) (255.0f * (1.0f - phase)), 0, 197, 0));
            float cx = this.centerX;
            float cy = this.centerY;
            float radius = this.minWaveRadius;
            // With the defaults of 140 and 0, phase 0.5 gives a radius of 70.
            if (this.maxWaveRadius * phase > this.minWaveRadius) {
                radius = this.maxWaveRadius * phase;
            }
            canvas.drawCircle(cx, cy, radius, this.paint);
        }
    }

    /**
     * There is no invalidate here, so a new radius shows on the next animator frame or redraw.
     */
    public void setMinWaveRadius(float minWaveRadius) {
        this.minWaveRadius = minWaveRadius;
    }

    public void setMaxWaveRadius(float maxWaveRadius) {
        this.maxWaveRadius = maxWaveRadius;
    }
}
