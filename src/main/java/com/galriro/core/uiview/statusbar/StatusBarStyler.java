package com.galriro.core.uiview.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity with the colour and alpha (0 to 255) last set. Callers set
 * both before applying; the defaults are an opaque black.
 */
public class StatusBarStyler {
    private static final StatusBarStyler instance = new StatusBarStyler();
    private int alpha = 255;
    private int color = Color.BLACK;

    public static StatusBarStyler getInstance() {
        return instance;
    }

    public StatusBarStyler setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public StatusBarStyler setColor(int color) {
        this.color = color;
        return this;
    }

    public void apply(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        }
    }

    /**
     * Applies the style, then calls back once the window has taken it (on its next layout pass).
     */
    public void apply(Activity activity, final TransitionCallback callback) {
        apply(activity);
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                callback.onApplied();
            }
        });
    }

    public interface TransitionCallback {
        void onApplied();
    }
}
