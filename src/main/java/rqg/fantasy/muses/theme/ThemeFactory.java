/*
 * Maps integer effect codes to theme objects: built-in themes use 0 to 8, and custom themes use
 * the same code plus 1000. getThemeInstance builds a new object for each call, and randomTheme
 * picks a code from a fixed subset and delegates to it. The returned theme has no native theme
 * until realizeTheme is called on it.
 */
package rqg.fantasy.muses.theme;

import java.util.Random;

import rqg.fantasy.muses.theme.custom.CustomChaplin;
import rqg.fantasy.muses.theme.custom.CustomDefault;
import rqg.fantasy.muses.theme.custom.CustomDefault2;
import rqg.fantasy.muses.theme.custom.CustomForest;
import rqg.fantasy.muses.theme.custom.CustomMovie;
import rqg.fantasy.muses.theme.custom.CustomNone;
import rqg.fantasy.muses.theme.custom.CustomRF;
import rqg.fantasy.muses.theme.custom.CustomRefresh;
import rqg.fantasy.muses.theme.custom.CustomSerenity;

public class ThemeFactory {
    /**
     * Each built-in Theme class returns its own code here from getThemeType, which is passed on to
     * native code.
     */
    public static final int EFFECT_THEME_NONE = 0;
    public static final int EFFECT_THEME_DEFAULT = 1;
    public static final int EFFECT_THEME_DEFAULT_2 = 2;
    public static final int EFFECT_THEME_CHAPLIN = 3;
    public static final int EFFECT_THEME_FOREST = 4;
    public static final int EFFECT_THEME_REFRESH = 5;
    public static final int EFFECT_THEME_RF = 6;
    public static final int EFFECT_THEME_SERENITY = 7;
    public static final int EFFECT_THEME_MOVIE = 8;

    /**
     * Custom codes are the built-in code plus 1000; for example, EFFECT_THEME_FOREST 4 becomes
     * EFFECT_THEME_CUSTOM_FOREST 1004.
     */
    public static final int EFFECT_THEME_CUSTOM_NONE = 1000;
    public static final int EFFECT_THEME_CUSTOM_DEFAULT = 1001;
    public static final int EFFECT_THEME_CUSTOM_DEFAULT_2 = 1002;
    public static final int EFFECT_THEME_CUSTOM_CHAPLIN = 1003;
    public static final int EFFECT_THEME_CUSTOM_FOREST = 1004;
    public static final int EFFECT_THEME_CUSTOM_REFRESH = 1005;
    public static final int EFFECT_THEME_CUSTOM_RF = 1006;
    public static final int EFFECT_THEME_CUSTOM_SERENITY = 1007;
    public static final int EFFECT_THEME_CUSTOM_MOVIE = 1008;

    public static BaseTheme randomTheme(Random rnd) {
        // With a positive bound, nextInt returns 0 to Integer.MAX_VALUE - 1 and never a negative
        // number, so the modulo below always yields a valid index.
        int nextInt = rnd.nextInt(Integer.MAX_VALUE);
        // There are seven candidates, so NONE, DEFAULT_2 and every custom code are never chosen at
        // random.
        int[] effects = {EFFECT_THEME_DEFAULT, EFFECT_THEME_CHAPLIN, EFFECT_THEME_FOREST, EFFECT_THEME_REFRESH,
                EFFECT_THEME_RF, EFFECT_THEME_SERENITY, EFFECT_THEME_MOVIE};
        // Example: nextInt 10 gives 10 % 7 = 3, which selects EFFECT_THEME_REFRESH.
        int themeType = effects[nextInt % effects.length];

        return getThemeInstance(themeType);
    }

    /**
     * 根据effect效果获取相应的Theme
     *
     * @param effect effect
     * @return theme
     */
    public static BaseTheme getThemeInstance(int effect) {
        // Stays null for any code not matched below, such as 9 or 999, so callers get null for
        // unknown effects.
        BaseTheme theme = null;

        switch (effect) {
            // Both none codes build CustomNone, whose getThemeType reports 1000, so passing 0
            // yields a theme of type 1000 rather than 0.
            case EFFECT_THEME_NONE:
            case EFFECT_THEME_CUSTOM_NONE: {
                theme = new CustomNone();
                break;
            }
            case EFFECT_THEME_DEFAULT: {
                theme = new ThemeDefault();
                break;
            }
            case EFFECT_THEME_DEFAULT_2: {
                theme = new ThemeDefault2();
                break;
            }
            case EFFECT_THEME_CHAPLIN: {
                theme = new ThemeChaplin();
                break;
            }
            case EFFECT_THEME_FOREST: {
                theme = new ThemeForest();
                break;
            }
            case EFFECT_THEME_REFRESH: {
                theme = new ThemeRefresh();
                break;
            }
            case EFFECT_THEME_RF: {
                theme = new ThemeRF();
                break;
            }
            case EFFECT_THEME_SERENITY: {
                theme = new ThemeSerenity();
                break;
            }
            case EFFECT_THEME_MOVIE: {
                theme = new ThemeMovie();
                break;
            }
            case EFFECT_THEME_CUSTOM_DEFAULT: {
                theme = new CustomDefault();
                break;
            }
            case EFFECT_THEME_CUSTOM_DEFAULT_2: {
                theme = new CustomDefault2();
                break;
            }
            case EFFECT_THEME_CUSTOM_CHAPLIN: {
                theme = new CustomChaplin();
                break;
            }
            case EFFECT_THEME_CUSTOM_FOREST: {
                theme = new CustomForest();
                break;
            }
            case EFFECT_THEME_CUSTOM_REFRESH: {
                theme = new CustomRefresh();
                break;
            }
            case EFFECT_THEME_CUSTOM_RF: {
                theme = new CustomRF();
                break;
            }
            case EFFECT_THEME_CUSTOM_SERENITY: {
                theme = new CustomSerenity();
                break;
            }
            case EFFECT_THEME_CUSTOM_MOVIE: {
                theme = new CustomMovie();
                break;
            }
            default:
                break;
        }

        return theme;
    }
}
