/*
 * Checks VersionUtils on dash-separated firmware strings. Parts compare as numbers from left to
 * right. An equal version passes isAtLeastVersion but not isGreaterVersion, and a null or
 * "unknown" current version fails both checks.
 */
package com.galriro.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void firmwareVersionsCompareByNumberPartByPart() {
        assertTrue(VersionUtils.isGreaterVersion("1-1.8-1.0.21", "1-1.8-1.0.9"));
        // The middle parts, 1.8 against 1.7, decide before the last parts, 1 and 15, are reached.
        assertTrue(VersionUtils.isGreaterVersion("1-1.8-1.0.1", "1-1.7-1.0.15"));
        assertFalse(VersionUtils.isAtLeastVersion("1-1.6-1.0.9", "1-1.6-1.0.10"));
    }

    @Test
    public void anEqualVersionIsAtLeastButNotGreater() {
        assertTrue(VersionUtils.isAtLeastVersion("1-1.6-1.0.10", "1-1.6-1.0.10"));
        assertFalse(VersionUtils.isGreaterVersion("1-1.6-1.0.10", "1-1.6-1.0.10"));
    }

    @Test
    public void anUnknownFirmwarePassesNoGate() {
        assertFalse(VersionUtils.isAtLeastVersion(null, "1-1.5-1.0.9"));
        assertFalse(VersionUtils.isGreaterVersion(null, "1-1.5-1.0.9"));
        assertFalse(VersionUtils.isAtLeastVersion("unknown", "1-1.5-1.0.9"));
    }
}
