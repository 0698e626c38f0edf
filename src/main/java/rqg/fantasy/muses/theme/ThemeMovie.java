/*
 * Built-in theme reporting EFFECT_THEME_MOVIE (8) as its native type, paired with
 * R.raw.c_cinematic_60s.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeMovie extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_MOVIE;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_cinematic_60s;
    }
}
