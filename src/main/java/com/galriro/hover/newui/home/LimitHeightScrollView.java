/*
 * Clamps the scroll view's height between 60 and 140 dp, converted to pixels, after normal
 * measuring; the measured width is kept.
 */
package com.galriro.hover.newui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.galriro.core.BaseApplication;
import com.galriro.core.util.CommonUtils;

/**
 * 这是一个自定义的ScrollView。这里主要用来控制滚动区域的高度。达到滚动的效果。
 */
public class LimitHeightScrollView extends ScrollView {
    public LimitHeightScrollView(Context context) {
        super(context);
    }

    public LimitHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int minScrollHeight = CommonUtils.dipToPx(BaseApplication.getAppContext(), 60);
        int maxScrollHeight = CommonUtils.dipToPx(BaseApplication.getAppContext(), 140);
        // Content measured at 200 dp ends at 140 dp, and content at 30 dp grows to 60 dp. A short
        // list still gets the minimum area, and a long one scrolls inside 140 dp.
        int height = Math.min(Math.max(getMeasuredHeight(), minScrollHeight), maxScrollHeight);
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
