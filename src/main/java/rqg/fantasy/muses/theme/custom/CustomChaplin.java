/*
 * Custom counterpart of ThemeChaplin: it uses the same music but reports
 * EFFECT_THEME_CUSTOM_CHAPLIN, 3 + 1000 = 1003, as its native type.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.R;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomChaplin extends BaseTheme {

    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_CHAPLIN;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_chaplin_60s;
    }
}
