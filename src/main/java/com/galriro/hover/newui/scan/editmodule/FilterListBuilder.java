/*
 * Turns the theme tables in ThemeResources into a list of FilterItem entries, one per thumbnail.
 * Each thumbnail is paired with the filter and display name at the same index.
 */
package com.galriro.hover.newui.scan.editmodule;

import android.content.Context;
import android.graphics.Bitmap;

import com.galriro.filter.model.FilterItem;
import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜列表生成器
 */

public class FilterListBuilder {
    private Context context;

    public FilterListBuilder(Context context) {
        this.context = context;
    }

    public FilterListBuilder() {
    }

    /**
     * Needs the Context given to the one-argument constructor, and decodes the thumbnails again on
     * each call. Index 0 gets the normal-filter label and is the only item built with true as its
     * last argument. The others take their names from themeNameIds.
     */
    public ArrayList<FilterItem> buildFilterItems() {
        ArrayList<FilterItem> filterItems = new ArrayList<>();
        List<Bitmap> thumbnails = ThemeResources.loadThemeThumbnails(context);
        for (int i = 0, n = thumbnails.size(); i < n; i++) {
            FilterItem filterItem;
            if (i == 0) {
                filterItem = new FilterItem(thumbnails.get(i),
                        ThemeResources.themeFilters[i],
                        context.getResources().getString(R.string.image_edit_filter_normal),
                        true);
            } else {
                filterItem = new FilterItem(thumbnails.get(i),
                        ThemeResources.themeFilters[i],
                        getThemeName(ThemeResources.themeNameIds[i]),
                        false);
            }
            filterItems.add(filterItem);

        }
        return filterItems;
    }


    private String getThemeName(int resId) {
        return context.getResources().getString(resId);
    }
}
