package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.galriro.core.tutorial.BlurUtils;

/**
 * Shows a blurred picture of another view, taken each time this view is drawn (callers invalidate
 * it when the other view changes).
 */
public class BlurringView extends View {
    private View blurredView;
    private boolean capturing;

    public BlurringView(Context context) {
        this(context, null);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The blurred view may hold this one, so drawing it comes back here: that pass draws nothing.
        if (blurredView == null || capturing || blurredView.getWidth() == 0 || blurredView.getHeight() == 0) {
            return;
        }
        Bitmap picture = Bitmap.createBitmap(blurredView.getWidth(), blurredView.getHeight(), Bitmap.Config.ARGB_8888);
        capturing = true;
        blurredView.draw(new Canvas(picture));
        capturing = false;
        canvas.drawBitmap(BlurUtils.blurBitmap(getContext(), picture, 20), null,
                new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
