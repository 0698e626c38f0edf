/*
 * RelativeLayout whose own touch handling ignores drags: ACTION_MOVE returns false, and every
 * other action goes to the normal RelativeLayout handling.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NonResponseSlideLayout extends RelativeLayout {


    public NonResponseSlideLayout(Context context) {
        super(context);
    }

    public NonResponseSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonResponseSlideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only this layout's own onTouchEvent changes; dispatch to children is not overridden.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        } else {
            return super.onTouchEvent(event);
        }

    }
}
