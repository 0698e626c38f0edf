/*
 * Custom counterpart of ThemeForest: it uses the same music but reports
 * EFFECT_THEME_CUSTOM_FOREST, 4 + 1000 = 1004, as its native type.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.R;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomForest extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_FOREST;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_forest_60s;
    }
}
