/*
 * Custom counterpart of ThemeMovie: it uses the same music but reports EFFECT_THEME_CUSTOM_MOVIE,
 * 8 + 1000 = 1008, as its native type.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.R;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomMovie extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_MOVIE;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_cinematic_60s;
    }
}
