/*
 * getSessionState maps a media file name to a number: 1 for an IMG_ name, 2 for a VID_ .mp4, 3 for
 * a C_ name, and 4 when a _pre suffix or a .pre extension marks it.
 */
package com.galriro.hover.download2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaKindTest {

    @Test
    public void aFileNameTellsPhotoVideoCombinedOrPreview() {
        assertEquals(1, MediaKind.getSessionState("IMG_0001_X1.jpg"));
        assertEquals(2, MediaKind.getSessionState("VID_00122_21a88e3.mp4"));
        assertEquals(3, MediaKind.getSessionState("C_1546434245_2.mp4"));
        assertEquals(4, MediaKind.getSessionState("VID_00122_21a88e3_pre.mp4"));
        assertEquals(4, MediaKind.getSessionState("VID_00122_21a88e3.pre"));
    }
}
