/*
 * Custom counterpart of ThemeSerenity: it uses the same music but reports
 * EFFECT_THEME_CUSTOM_SERENITY, 7 + 1000 = 1007, as its native type.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.R;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomSerenity extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_SERENITY;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_serenity_60s;
    }
}
