package com.galriro.core.tutorial;

/**
 * Global runtime flag holder.
 */
public class FlagHolder {
    /**
     * Default: false
     */
    public static boolean debugEnabled = false;
}
