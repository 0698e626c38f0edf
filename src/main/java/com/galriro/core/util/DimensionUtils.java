package com.galriro.core.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimensionUtils {

    /**
     * Pixels for a length in dp at the screen density of res; 24 dp at density 3 gives 72.
     */
    public static float dpToPx(Resources res, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
