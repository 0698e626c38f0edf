/*
 * Built-in theme reporting EFFECT_THEME_DEFAULT (1), paired with R.raw.c_action_60s, the same
 * music as ThemeDefault2.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeDefault extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_DEFAULT;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_action_60s;
    }
}
