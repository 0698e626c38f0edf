/*
 * An image view that gives touch feedback by dropping to 80% opacity when a press starts and
 * returning to full opacity on release or cancel.
 */
package com.galriro.hover.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageButton extends AppCompatImageView {
    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles clicks first; its return value decides both whether the press is
        // dimmed and what the caller receives.
        boolean result = super.onTouchEvent(event);
        switch (MotionEventCompat.getActionMasked(event)) {
            // The press is dimmed only when the superclass took the event, so a view that does not
            // accept touches never dims. Cancel is handled like release, so a gesture taken over
            // by a parent still restores full opacity.
            case MotionEvent.ACTION_DOWN:
                // 按下
                if (result)
                    setAlpha(0.8f);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;
        }

        return result;
    }
}
