/*
 * Immutable holder that pairs a media source with a drawable icon and a string name resource; the
 * constructor takes the source first, then the icon, then the name.
 */
package com.zz.combine.theme;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.zz.combine.media.MediaSource;

public class ThemeEntry {
    @StringRes
    public final int nameRes;
    @DrawableRes
    public final int iconRes;
    public final MediaSource effect;

    public ThemeEntry(MediaSource effect, int iconRes, int nameRes) {
        this.effect = effect;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }
}
