/*
 * A ViewPager whose swipe paging can be switched off. The flag is static, so setScrollEnabled
 * affects every AlbumViewPager at once.
 */
package com.galriro.hover.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AlbumViewPager extends ViewPager {

    private static boolean scrollEnabled = true;

    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is off, returning false from both touch methods lets child views receive the
        // gestures and leaves swipes unhandled by the pager.
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    public static void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

}
