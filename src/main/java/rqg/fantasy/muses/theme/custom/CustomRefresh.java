/*
 * Custom counterpart of ThemeRefresh: it uses the same music but reports
 * EFFECT_THEME_CUSTOM_REFRESH, 5 + 1000 = 1005, as its native type.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.R;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomRefresh extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_REFRESH;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_refresh_60s;
    }
}
