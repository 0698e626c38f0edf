/*
 * Checks the byte, hex and version helpers in CommonUtils, and the firmware check that reads two
 * stored firmware versions. Multi-byte numbers are expected lowest byte first, and versions are
 * compared part by part as numbers.
 */
package com.galriro.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void numbersTravelLowestByteFirst() {
        assertArrayEquals(new byte[]{4, 3, 2, 1}, CommonUtils.intToBytes(0x01020304));
        byte[] frame = new byte[12];
        CommonUtils.putLong(frame, 2, 1546434245000L);
        // Read back before putInt below overwrites bytes 8 and 9 of this long.
        assertEquals(1546434245000L, CommonUtils.getLong(frame, 2));
        CommonUtils.putInt(-2, frame, 8);
        // The range 8 to 12 spans the four bytes that putInt just wrote.
        assertEquals(-2, CommonUtils.bytesToInt(frame, 8, 12));
        assertEquals(0x0201, CommonUtils.bytesToInt(new byte[]{1, 2}));
        // Eight bytes from offset 6 would run past the 12-byte frame, and such a read is expected
        // to give 0.
        assertEquals(0, CommonUtils.getLong(frame, 6));
    }

    @Test
    public void floatsAndHexRoundTrip() {
        byte[] frame = new byte[6];
        CommonUtils.putFloat(-0.75f, frame, 1);
        // A delta of 0 requires the float to come back exactly.
        assertEquals(-0.75f, CommonUtils.getFloat(frame, 1), 0f);
        assertEquals("0x0A", CommonUtils.byteToHex((byte) 10));
        // The expected text puts a hyphen before the last of the requested bytes.
        assertEquals("0102030405-06", CommonUtils.bytesToHex(new byte[]{1, 2, 3, 4, 5, 6}, 0, 6));
    }

    @Test
    public void appVersionsCompareByNumber() {
        // 10 is greater than 9 as a number, though "1.10" sorts before "1.9" as text.
        assertTrue(CommonUtils.compareVersion("1.10", "1.9") > 0);
        assertTrue(CommonUtils.compareVersion("1.9", "2.0") < 0);
        // A null version compares as equal.
        assertEquals(0, CommonUtils.compareVersion(null, "1.0"));
    }

    @Test
    public void aNewFirmwareIsOfferedOnlyWhenItsBuildIsHigher() {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.setString(context, "key_latest_hover_firmware_version", "1-1.8-1.0.21");
        Preferences.setString(context, "key_latest_hover_firmware_version_new", "1-1.8-1.0.9");
        // 1.0.9 is older than the stored 1.0.21 because 9 < 21, even though "9" sorts after "2" as
        // text.
        assertFalse(CommonUtils.hasNewHoverFirmware(context));
        Preferences.setString(context, "key_latest_hover_firmware_version_new", "1-1.8-1.0.22");
        assertTrue(CommonUtils.hasNewHoverFirmware(context));
    }
}
