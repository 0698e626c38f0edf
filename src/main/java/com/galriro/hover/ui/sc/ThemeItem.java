/*
 * Pairs a registry theme entry's effect, icon and name with a filter style used when rendering.
 */
package com.galriro.hover.ui.sc;

import com.galriro.core.tutorial.FilterType;
import com.zz.combine.theme.ThemeEntry;

public class ThemeItem extends ThemeEntry {
    public final FilterType style;

    public ThemeItem(ThemeEntry entry, FilterType style) {
        super(entry.effect, entry.iconRes, entry.nameRes);
        this.style = style;
    }
}
