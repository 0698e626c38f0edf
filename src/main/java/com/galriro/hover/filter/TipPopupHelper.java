/*
 * Shows a non-cancelable tip popup centred horizontally on an anchor view, 24 dp above the
 * anchor's bottom edge. A Handler on the main looper dismisses it after 1500 ms.
 */
package com.galriro.hover.filter;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.galriro.core.util.DimensionUtils;
import com.galriro.hover.view.widget.TipPopupWindow;

public class TipPopupHelper {

    public static void showTip(Context context, String tip, View anchor) {
        final Handler handler = new Handler(context.getMainLooper());
        final TipPopupWindow popView = new TipPopupWindow(context, tip);
        popView.setCancelable(false);
        int[] location = new int[2];
        // These are window coordinates, so x and y are relative to the anchor's window, not the
        // screen.
        anchor.getLocationInWindow(location);
        int x = location[0] + anchor.getWidth() / 2;
        int y = location[1] + anchor.getHeight() - (int) DimensionUtils
                .dpToPx(context.getResources(), 24f);
        popView.showAt(anchor, x, y);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popView.dismiss();
            }
        }, 1500);
    }
}
