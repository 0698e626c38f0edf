/*
 * Holds static tables for the filter strip, parallel by index: filterTypes, filterNames and
 * filterIcons each have 19 entries. Callers index filterTypes by strip position, so the order here
 * is the strip order. Index 0 is None, whose shown label comes from a string resource elsewhere.
 */
package com.galriro.hover.filter.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.galriro.core.tutorial.FilterType;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.List;

public class FilterPresets {
    public static FilterType[] filterTypes = {
            FilterType.None,
            FilterType.Nymph, FilterType.WaInut,
            FilterType.Crema, FilterType.Film,
            FilterType.Limelight, FilterType.Neo,
            FilterType.Mochi, FilterType.Blossom,
            FilterType.Teal, FilterType.Pine,
            FilterType.Sprout, FilterType.Mars,
            FilterType.Mono, FilterType.Kraft,
            FilterType.Rinse, FilterType.Instant,
            FilterType.Xpro, FilterType.Jade
    };
    public static String[] filterNames = {
            "None", "Nymph", "WaInut", "Crema",
            "Film", "Limelight", "Neo", "Mochi", "Blossom", "Teal",
            "Pine", "Sprout", "Mars", "Mono", "Kraft",
            "Rinse", "Instant", "Xpro", "Jade"
    };
    private static int[] filterIcons = {
            R.mipmap.normal, R.mipmap.x_1, R.mipmap.n_1,
            R.mipmap.n_1, R.mipmap.r_1, R.mipmap.f_1,
            R.mipmap.b_1, R.mipmap.w_1, R.mipmap.m_1,
            R.mipmap.x_1, R.mipmap.x_1,
            R.mipmap.x_1, R.mipmap.x_1, R.mipmap.x_1,
            R.mipmap.x_1, R.mipmap.x_1,
            R.mipmap.x_1, R.mipmap.x_1, R.mipmap.x_1
    };

    /**
     * Only the icon count matters here. One 5dp RGB_565 bitmap is added once per icon, so all 19
     * entries are the same instance.
     */
    public static List<Bitmap> createPlaceholders(Context context) {
        List<Bitmap> placeholders = new ArrayList<>(19);

        int placeholderSize = CommonUtils.dipToPx(context, 5);
        Bitmap bitmap = Bitmap.createBitmap(placeholderSize, placeholderSize, Bitmap.Config.RGB_565);

        for (int icon : filterIcons) {
            placeholders.add(bitmap);
        }
        return placeholders;
    }
}
