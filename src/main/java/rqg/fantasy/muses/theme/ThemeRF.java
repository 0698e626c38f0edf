/*
 * Built-in theme reporting EFFECT_THEME_RF (6) as its native type, paired with R.raw.c_r_f_60s.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeRF extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_RF;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_r_f_60s;
    }
}
