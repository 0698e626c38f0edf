package com.galriro.core.util;

/**
 * Compares drone firmware versions such as "1-1.8-1.0.21": the numbers between the dashes and dots
 * are compared in turn, a missing number counting as 0. A version that is null or holds anything
 * but numbers is neither at least nor greater than another.
 */
public class VersionUtils {

    /**
     * Positive when version is newer than other, 0 when equal, negative when older or when either
     * cannot be read.
     */
    public static int compareBuildVersions(String version, String other) {
        int[] parts = parse(version);
        int[] otherParts = parse(other);
        if (parts == null || otherParts == null) {
            return -1;
        }
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? parts[i] : 0;
            int otherPart = i < otherParts.length ? otherParts[i] : 0;
            if (part != otherPart) {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }

    public static boolean isAtLeastVersion(String version, String required) {
        return compareBuildVersions(version, required) >= 0;
    }

    public static boolean isGreaterVersion(String version, String other) {
        return compareBuildVersions(version, other) > 0;
    }

    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        String[] texts = version.trim().split("[-.]");
        int[] parts = new int[texts.length];
        try {
            for (int i = 0; i < texts.length; i++) {
                parts[i] = Integer.parseInt(texts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return parts;
    }
}
