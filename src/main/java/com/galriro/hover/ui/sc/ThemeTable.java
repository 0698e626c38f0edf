/*
 * Static tables that pair registry themes with filter styles, plus a lookup from style id to
 * filter name. themeItems is the plain six-theme list. The SceneItem tables add a numeric id that
 * matches the cases in getStyleName, where built-in ids and the same ids plus 1000 map to the same
 * filter.
 */
package com.galriro.hover.ui.sc;

import com.galriro.core.tutorial.FilterType;
import com.galriro.hover.ui.sc.items.SceneItem;
import com.zz.combine.theme.ThemeRegistry;

public class ThemeTable {
    /**
     * Registry themes 0 to 5 in registry order, each with one filter; PresenterV19 returns this
     * list.
     */
    public static final ThemeItem[] themeItems = {
            new ThemeItem(ThemeRegistry.themes[0], FilterType.Action),
            new ThemeItem(ThemeRegistry.themes[1], FilterType.Retro),
            new ThemeItem(ThemeRegistry.themes[2], FilterType.Fresh),
            new ThemeItem(ThemeRegistry.themes[3], FilterType.NordicForest),
            new ThemeItem(ThemeRegistry.themes[4], FilterType.Serenity),
            new ThemeItem(ThemeRegistry.themes[5], FilterType.BlackWhite),
    };

    /**
     * Seven entries in display order, not registry order. Registry theme 6 appears here as
     * Cinematic with id 8, and no entry has id 0 or 2.
     */
    public static final SceneItem[] styleList = {
            new SceneItem(ThemeRegistry.themes[0], FilterType.Action, 1),
            new SceneItem(ThemeRegistry.themes[2], FilterType.Fresh, 5),
            new SceneItem(ThemeRegistry.themes[6], FilterType.Cinematic, 8),
            new SceneItem(ThemeRegistry.themes[5], FilterType.BlackWhite, 3),
            new SceneItem(ThemeRegistry.themes[4], FilterType.Serenity, 7),
            new SceneItem(ThemeRegistry.themes[3], FilterType.NordicForest, 4),
            new SceneItem(ThemeRegistry.themes[1], FilterType.Retro, 6)
    };

    /**
     * styleList with a None entry with id 0 in front, reusing registry theme 0.
     */
    public static final SceneItem[] styleListWithNone = {
            new SceneItem(ThemeRegistry.themes[0], FilterType.None, 0),
            new SceneItem(ThemeRegistry.themes[0], FilterType.Action, 1),
            new SceneItem(ThemeRegistry.themes[2], FilterType.Fresh, 5),
            new SceneItem(ThemeRegistry.themes[6], FilterType.Cinematic, 8),
            new SceneItem(ThemeRegistry.themes[5], FilterType.BlackWhite, 3),
            new SceneItem(ThemeRegistry.themes[4], FilterType.Serenity, 7),
            new SceneItem(ThemeRegistry.themes[3], FilterType.NordicForest, 4),
            new SceneItem(ThemeRegistry.themes[1], FilterType.Retro, 6)
    };

    /**
     * styleListWithNone with each id raised by 1000, for example Fresh with 1005.
     */
    public static final SceneItem[] styleListOffset = {
            new SceneItem(ThemeRegistry.themes[0], FilterType.None, 0 + 1000),
            new SceneItem(ThemeRegistry.themes[0], FilterType.Action, 1 + 1000),
            new SceneItem(ThemeRegistry.themes[2], FilterType.Fresh, 5 + 1000),
            new SceneItem(ThemeRegistry.themes[6], FilterType.Cinematic, 8 + 1000),
            new SceneItem(ThemeRegistry.themes[5], FilterType.BlackWhite, 3 + 1000),
            new SceneItem(ThemeRegistry.themes[4], FilterType.Serenity, 7 + 1000),
            new SceneItem(ThemeRegistry.themes[3], FilterType.NordicForest, 4 + 1000),
            new SceneItem(ThemeRegistry.themes[1], FilterType.Retro, 6 + 1000)
    };


    /**
     * Indexed by the editor's theme position (ThemeResources' order); the items carry the
     * built-in theme ids. longStyleList holds the same themes as custom themes (ids + 1000).
     */
    public static final SceneItem[] shortStyleList = {
            new SceneItem(ThemeRegistry.themes[0], FilterType.None, 0),
            new SceneItem(ThemeRegistry.themes[0], FilterType.Action, 1),
            new SceneItem(ThemeRegistry.themes[2], FilterType.Fresh, 5),
            new SceneItem(ThemeRegistry.themes[6], FilterType.Cinematic, 8),
            new SceneItem(ThemeRegistry.themes[5], FilterType.BlackWhite, 3),
            new SceneItem(ThemeRegistry.themes[4], FilterType.Serenity, 7),
            new SceneItem(ThemeRegistry.themes[3], FilterType.NordicForest, 4),
            new SceneItem(ThemeRegistry.themes[1], FilterType.Retro, 6)
    };

    /**
     * Entry for entry the same themes, filters and ids as styleListOffset, written out as
     * literals.
     */
    public static final SceneItem[] longStyleList = {
            new SceneItem(ThemeRegistry.themes[0], FilterType.None, 1000),
            new SceneItem(ThemeRegistry.themes[0], FilterType.Action, 1001),
            new SceneItem(ThemeRegistry.themes[2], FilterType.Fresh, 1005),
            new SceneItem(ThemeRegistry.themes[6], FilterType.Cinematic, 1008),
            new SceneItem(ThemeRegistry.themes[5], FilterType.BlackWhite, 1003),
            new SceneItem(ThemeRegistry.themes[4], FilterType.Serenity, 1007),
            new SceneItem(ThemeRegistry.themes[3], FilterType.NordicForest, 1004),
            new SceneItem(ThemeRegistry.themes[1], FilterType.Retro, 1006)
    };

    /**
     * Built-in id and custom id both give the same name: getStyleName(4) and getStyleName(1004)
     * both return NordicForest.toString().
     */
    public static String getStyleName(int styleId) {
        // Default for any id not listed, such as 2, 1002 or -1, which all return None.toString().
        String name = FilterType.None.toString();
        switch (styleId) {
            case 0:
            case 1000: {
                name = FilterType.None.toString();
            }
            break;
            case 1:
            case 1001: {
                name = FilterType.Action.toString();
            }
            break;
            case 3:
            case 1003: {
                name = FilterType.BlackWhite.toString();
            }
            break;
            case 4:
            case 1004: {
                name = FilterType.NordicForest.toString();
            }
            break;
            case 5:
            case 1005: {
                name = FilterType.Fresh.toString();
            }
            break;
            case 6:
            case 1006: {
                name = FilterType.Retro.toString();
            }
            break;
            case 7:
            case 1007: {
                name = FilterType.Serenity.toString();
            }
            break;
            case 8:
            case 1008: {
                name = FilterType.Cinematic.toString();
            }
            break;
        }
        return name;
    }
}
