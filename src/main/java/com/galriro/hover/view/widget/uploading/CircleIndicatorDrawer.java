/*
 * Draws three filled circles in a row centred in a view and pulses each one's scale with its own
 * repeating animator. The animators write into the shared scales array and request a redraw, and
 * draw reads those scales on the next pass, so setView must be called before either method runs.
 */
package com.galriro.hover.view.widget.uploading;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.galriro.core.BaseApplication;

class CircleIndicatorDrawer {

    private View view;
    private float[] scales = new float[]{1, 1, 1};
    /**
     * Gap between circles and minimum margin around the row, computed from the application context
     * when the drawer is created.
     */
    private float padding = dpToPx(12);
    private ValueAnimator[] animators = new ValueAnimator[3];

    void setView(View view) {
        this.view = view;
    }

    void draw(Canvas canvas, Paint paint) {
        // Three diameters plus two gaps fill min(width, height); e.g. a 132px square with padding
        // 36 gives radius (132 - 72) / 6 = 10.
        float radius = (Math.min(view.getWidth(), view.getHeight()) - padding * 2) / 6;
        // Centre of the leftmost circle, one diameter plus one gap left of the middle, so the
        // middle circle lands at the view centre; the halving of width is integer division.
        final float x = view.getWidth() / 2 - (radius * 2 + padding);
        float y = view.getHeight() / 2;

        for (int i = 0; i < 3; i++) {
            canvas.save();
            final float translateX = x + radius * 2 * i + padding * i;
            canvas.translate(translateX, y);
            canvas.scale(scales[i], scales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    void startAnimations() {
        final int[] animationDelays = {120, 240, 360};
        for (int i = 0; i < 3; i++) {
            // Each cycle shrinks the scale from 1 to 0.3 and back over 750ms; start delays
            // staggered by 120ms make the circles pulse one after another.
            final ValueAnimator animator = ValueAnimator.ofFloat(1, 0.3f, 1);
            animator.setDuration(750);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setStartDelay(animationDelays[i]);
            final int index = i;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (Float) animation.getAnimatedValue();
                    // Schedules a redraw so draw picks up the new scale.
                    view.postInvalidate();
                }
            });

            animator.start();
            animators[i] = animator;
        }
    }

    /**
     * Entries stay null until startAnimations has run.
     */
    void cancelAnimations() {
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    private int dpToPx(int dp) {
        float density = BaseApplication.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (density * dp);
    }
}
