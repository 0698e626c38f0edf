/*
 * Built-in theme reporting EFFECT_THEME_SERENITY (7) as its native type, paired with
 * R.raw.c_serenity_60s.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeSerenity extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_SERENITY;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_serenity_60s;
    }
}
