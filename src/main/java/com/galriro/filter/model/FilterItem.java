/*
 * Holds one filter entry as a preview bitmap, a name, a filter type and a selection flag, of which
 * only the bitmap and the flag can be changed after construction.
 */
package com.galriro.filter.model;

import android.graphics.Bitmap;

import com.galriro.core.tutorial.FilterType;

/**
 * option has no getter, so this class never reads it.
 */
public class FilterItem {
    private Bitmap bitmap;
    private String name;
    private FilterType option;
    private boolean enabled;

    public FilterItem(Bitmap bitmap, FilterType option, String name, boolean enabled) {
        this.bitmap = bitmap;
        this.name = name;
        this.option = option;
        this.enabled = enabled;
    }

    /**
     * Leaves every field null and enabled false.
     */
    public FilterItem() {
    }


    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Writes the same enabled field the constructor sets, so that argument is the item's initial
     * selection state.
     */
    public void setSelected(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return enabled;
    }

    public String getName() {
        return name;
    }
}
