/*
 * Keeps three parallel tables (theme name strings, thumbnail drawables and filter types) in which
 * one index names the same theme in all three, and decodes the thumbnails into bitmaps. Index 0 is
 * the plain, no-filter entry.
 */
package com.galriro.hover.newui.scan.editmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galriro.core.tutorial.FilterType;
import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源名、滤镜以及滤镜预览图资源。
 */

public class ThemeResources {
    /**
     * All three arrays hold eight entries. Adding or reordering a theme means changing every array
     * at the same index, because callers index them together.
     */
    public static int[] themeNameIds = new int[]{
            R.string.image_edit_filter_normal,
            R.string.theme_action,
            R.string.theme_refresh,
            R.string.theme_movie,
            R.string.theme_chaplin,
            R.string.theme_serenity,
            R.string.theme_forest,
            R.string.theme_r_f
    };

    public static int[] themeIconIds = new int[]{
            R.drawable.theme_none,
            R.drawable.theme_action,
            R.drawable.theme_refresh,
            R.drawable.theme_movie,
            R.drawable.theme_chaplin,
            R.drawable.theme_serenity,
            R.drawable.theme_forest,
            R.drawable.theme_r_f
    };

    public static FilterType[] themeFilters = new FilterType[]{
            FilterType.None,
            FilterType.Action,
            FilterType.Fresh,
            FilterType.Cinematic,
            FilterType.BlackWhite,
            FilterType.Serenity,
            FilterType.NordicForest,
            FilterType.Retro
    };

    /**
     * Returns bitmaps in themeIconIds order, so each list position matches the other tables. A
     * resource that BitmapFactory cannot decode leaves null at its position.
     */
    public static List<Bitmap> loadThemeThumbnails(Context context) {
        List<Bitmap> thumbnails = new ArrayList<>(8);
        for (int iconId : themeIconIds) {
            thumbnails.add(decodeThumbnail(context, iconId));
        }
        return thumbnails;
    }

    private static Bitmap decodeThumbnail(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}
