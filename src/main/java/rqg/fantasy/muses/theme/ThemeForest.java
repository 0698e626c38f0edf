/*
 * Built-in theme reporting EFFECT_THEME_FOREST (4), paired with R.raw.c_forest_60s as its music.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeForest extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_FOREST;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_forest_60s;
    }
}
