/*
 * Custom counterpart of ThemeDefault: it uses the same music but reports
 * EFFECT_THEME_CUSTOM_DEFAULT, 1 + 1000 = 1001, as its native type.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.R;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomDefault extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_DEFAULT;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_action_60s;
    }
}
