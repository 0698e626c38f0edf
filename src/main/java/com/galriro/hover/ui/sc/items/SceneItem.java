/*
 * Extends ThemeItem with a fixed integer index, passing the entry and filter type straight to the
 * parent constructor.
 */
package com.galriro.hover.ui.sc.items;

import com.galriro.core.tutorial.FilterType;
import com.galriro.hover.ui.sc.ThemeItem;
import com.zz.combine.theme.ThemeEntry;

public class SceneItem extends ThemeItem {
    public final int index;

    public SceneItem(ThemeEntry entry, FilterType filterType, int index) {
        super(entry, filterType);
        this.index = index;
    }
}
