/*
 * Custom counterpart of ThemeRF: it uses the same music but reports EFFECT_THEME_CUSTOM_RF, 6 +
 * 1000 = 1006, as its native type.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.R;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomRF extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_RF;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_r_f_60s;
    }
}
