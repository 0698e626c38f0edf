/*
 * Built-in theme reporting EFFECT_THEME_CHAPLIN (3) as its native type, paired with
 * R.raw.c_chaplin_60s.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeChaplin extends BaseTheme {

    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CHAPLIN;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_chaplin_60s;
    }
}
