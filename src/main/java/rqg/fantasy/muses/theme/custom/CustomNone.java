/*
 * Theme built by ThemeFactory for both none codes; it reports type 1000 and returns -1 instead of
 * an R.raw resource id.
 */
package rqg.fantasy.muses.theme.custom;

import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class CustomNone extends BaseTheme {
    @Override
    public int getThemeType() {
        return ThemeFactory.EFFECT_THEME_CUSTOM_NONE;
    }

    @Override
    public int getMusicRes() {
        return -1;
    }
}
