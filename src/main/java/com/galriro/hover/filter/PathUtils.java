/*
 * Static helpers that split file paths at their slash and underscore separators.
 */
package com.galriro.hover.filter;

public class PathUtils {

    /**
     * Returns the text after the last '/', or the whole path if it has none.
     */
    public static String getFileName(String path) {
        int lastRightSlashIndex = path.lastIndexOf("/");
        return path.substring(lastRightSlashIndex + 1, path.length());
    }

    /**
     * Takes the text after the last '_' up to the final four characters, so "clip_R1.jpg" gives
     * "R1", and accepts it only if it is one of the listed names. The path must end in a
     * four-character extension.
     */
    public static boolean isKnownFilterName(String path) {
        String postfix = path.substring(path.lastIndexOf("_") + 1, path
                .length() - 4);
        if (postfix.equals("X1")) {
            return true;
        } else if (postfix.equals("Normal")) {
            return true;
        } else if (postfix.equals("R1")) {
            return true;
        } else if (postfix.equals("N1")) {
            return true;

        } else if (postfix.equals("B1")) {
            return true;
        } else if (postfix.equals("M1")) {
            return true;
        } else if (postfix.equals("R2")) {
            return true;
        } else if (postfix.equals("F1")) {
            return true;
        } else if (postfix.equals("W1")) {
            return true;
        } else if (postfix.equals("None")) {
            return true;
        } else {
            return false;
        }
    }
}
