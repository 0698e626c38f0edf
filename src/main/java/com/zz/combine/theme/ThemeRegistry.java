/*
 * Builds one fixed, shared table of themes, each tying a media source object to its icon and name
 * resources, which callers read by index through the public static array.
 */
package com.zz.combine.theme;

import com.app.combine.R;
import com.zz.combine.media.ChaplinSource;
import com.zz.combine.media.FileMediaSource;
import com.zz.combine.media.ForestSource;
import com.zz.combine.media.RefreshSource;
import com.zz.combine.media.RfSource;
import com.zz.combine.media.SerenitySource;

public class ThemeRegistry {

    /**
     * Entries are created once when the class loads, so every reader shares the same source
     * objects; the last entry carries a null effect, so readers of effect meet null there.
     */
    public static final ThemeEntry themes[] = {
            new ThemeEntry(new FileMediaSource(), R.drawable.theme_action, R.string.theme_action),
            new ThemeEntry(new RfSource(), R.drawable.theme_r_f, R.string.theme_r_f),
            new ThemeEntry(new RefreshSource(), R.drawable.theme_refresh, R.string.theme_refresh),
            new ThemeEntry(new ForestSource(), R.drawable.theme_forest, R.string.theme_forest),
            new ThemeEntry(new SerenitySource(), R.drawable.theme_serenity, R.string.theme_serenity),
            new ThemeEntry(new ChaplinSource(), R.drawable.theme_chaplin, R.string.theme_chaplin),
            new ThemeEntry(null, R.drawable.theme_movie, R.string.theme_movie),
    };

}
