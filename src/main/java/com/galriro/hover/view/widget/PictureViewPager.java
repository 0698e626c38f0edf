/*
 * ViewPager that treats a touch released within 50 px of where it went down as a tap, and reports
 * alternate taps to a listener. dispatchTouchEvent records the DOWN point; on a tap it calls
 * onUpdate only while clickCount is 0, then counts the tap. The second tap resets the count, so
 * taps 1, 3 and 5 notify. Every event still reaches normal ViewPager dispatch, so paging keeps
 * working. setParentActivity must be called before the first tap.
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.galriro.hover.view.ViewUpdateListener;

public class PictureViewPager extends ViewPager {

    private int downX;
    private int downY;

    private ViewUpdateListener parentActivity;

    private volatile boolean suppressTouch = false;
    private volatile boolean suppressIntercept = false;


    /**
     * Holds 0 or 1 between taps; outside callers can read it, or reset it so the next tap
     * notifies.
     */
    private int clickCount = 0;

    public PictureViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentActivity(ViewUpdateListener parentActivity) {
        this.parentActivity = parentActivity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                int deltaX = (int) (event.getX() - downX);
                int deltaY = (int) (event.getY() - downY);
                // Both axes must move less than 50 px. The listener is checked only here, so
                // swipes never need it.
                if(Math.abs(deltaX) < 50 && Math.abs(deltaY) < 50) {
                    if (parentActivity == null) {
                        throw new NullPointerException("You haven't invoked setParentActivity().");
                    }
                    if (clickCount == 0) {
                        parentActivity.onUpdate();
                    }
                    clickCount++;
                    if (clickCount > 1) {
                        resetClickCount();
                        return super.dispatchTouchEvent(event);
                    } else {
                        return super.dispatchTouchEvent(event);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        // An IllegalArgumentException thrown by ViewPager's intercept is caught and treated as not
        // intercepting.
        try {
            intercepted = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
        }

        return intercepted;
    }

    public int getClickCount() {
        return this.clickCount;
    }

    public void resetClickCount() {
        this.clickCount = 0;
    }

}
