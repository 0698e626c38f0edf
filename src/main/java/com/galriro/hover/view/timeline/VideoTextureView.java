/*
 * Measures itself as the largest 16:9 box that fits the width and height it is offered.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class VideoTextureView extends TextureView {
    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Example: offered 1080 by 1920, the width is min(1080, 3413) = 1080 and the height 607.
        int minWidth = Math.min(measuredWidth, (int)(measuredHeight * 16.0f / 9.0f));

        setMeasuredDimension(minWidth, (int)(minWidth * 9.0f / 16.0f));
    }
}
