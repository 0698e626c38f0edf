// Stand-in for React Native's PixelUtil: converts sizes the JavaScript app gives into pixels.
package com.facebook.react.uimanager;

import android.content.res.Resources;
import android.util.TypedValue;

public class PixelUtil {
    public static float toPixelFromSP(double value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) value,
                Resources.getSystem().getDisplayMetrics());
    }
}
