/*
 * Pairs a drawable resource id with a string resource id, and decides equality by the icon id
 * alone.
 */
package com.galriro.hover.videoeditor.bean;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

/**
 * bean
 */
public class IconTextItem {
    private int iconRes;
    private int textRes;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public int getTextRes() {
        return textRes;
    }

    public void setTextRes(@StringRes int textRes) {
        this.textRes = textRes;
    }

    /**
     * An Integer argument matches when it equals iconRes, so an item with icon id 5 equals Integer
     * 5. Two items with the same icon but different text are equal. Any other argument falls back
     * to Object's identity comparison.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Integer) {
            return ((Integer)obj) == iconRes;
        }else if (obj instanceof IconTextItem) {
            return ((IconTextItem)obj).iconRes == iconRes;
        }else {
            return super.equals(obj);
        }
    }
}
