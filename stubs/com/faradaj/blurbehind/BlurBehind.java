// Stand-in for the BlurBehind library's BlurBehind (com.faradaj:blurbehind, not served): blurs what an activity shows and lays it behind a window.
package com.faradaj.blurbehind;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;

import com.faradaj.blurbehind.util.Blur;

public class BlurBehind {
    private static final int SCALE = 4;
    private static final int RADIUS = 3;
    private static final BlurBehind INSTANCE = new BlurBehind();

    private Bitmap blurred;
    private int alpha = 255;
    private Integer filterColor;

    public static BlurBehind getInstance() {
        return INSTANCE;
    }

    /** Blurs a reduced copy of the activity's screen, then tells the listener. */
    public void execute(Activity activity, OnBlurCompleteListener listener) {
        View screen = activity.getWindow().getDecorView();
        int width = Math.max(1, screen.getWidth() / SCALE);
        int height = Math.max(1, screen.getHeight() / SCALE);
        Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(small);
        canvas.scale(1f / SCALE, 1f / SCALE);
        screen.draw(canvas);
        blurred = Blur.apply(activity, small, RADIUS);
        listener.onBlurComplete();
    }

    public BlurBehind withAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public BlurBehind withFilterColor(int filterColor) {
        this.filterColor = filterColor;
        return this;
    }

    /** The last blurred screen, faded to the alpha and tinted with the filter colour, as the window's background. */
    public void setBackground(Window window, Resources resources) {
        if (blurred == null) {
            return;
        }
        BitmapDrawable background = new BitmapDrawable(resources, blurred);
        background.setAlpha(alpha);
        if (filterColor != null) {
            background.setColorFilter(filterColor, PorterDuff.Mode.DST_ATOP);
        }
        window.setBackgroundDrawable(background);
    }
}
