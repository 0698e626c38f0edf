/*
 * Built-in theme reporting EFFECT_THEME_DEFAULT_2 (2), sharing R.raw.c_action_60s with
 * ThemeDefault as its music.
 */
package rqg.fantasy.muses.theme;

import rqg.fantasy.muses.R;

public class ThemeDefault2 extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_DEFAULT_2;
    }

    @Override
    public int getMusicRes() {
        return R.raw.c_action_60s;
    }
}
