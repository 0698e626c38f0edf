/*
 * Built-in theme reporting EFFECT_THEME_REFRESH (5) as its native type, paired with
 * R.raw.c_refresh_60s.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeRefresh extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_REFRESH;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_refresh_60s;
    }
}
