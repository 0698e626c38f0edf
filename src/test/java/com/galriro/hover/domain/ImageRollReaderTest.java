/*
 * Builds a Base64 pose as a DbAlbumMedia's meta and checks that ImageRollReader returns the float
 * in field 7 as the roll. A media with no meta yields 0.
 */
package com.galriro.hover.domain;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.galriro.core.db.entity.DbAlbumMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ImageRollReaderTest {

    /** The drone's meta is a Base64 pose: yaw in field 6, the angle the editor straightens in field 7. */
    @Test
    public void theRollIsReadFromThePhotosPoseAndAPhotoWithoutOneHasNone() throws Exception {
        // Ten bytes: two one-byte tags and two four-byte little-endian floats.
        ByteBuffer pose = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        // Each tag puts the field number above three low bits that hold 5, so 6 << 3 | 5 is 53 and
        // 7 << 3 | 5 is 61.
        pose.put((byte) (6 << 3 | 5)).putFloat(1.5f).put((byte) (7 << 3 | 5)).putFloat(-0.25f);
        DbAlbumMedia photo = new DbAlbumMedia();
        photo.setMeta(Base64.encodeToString(pose.array(), Base64.DEFAULT));

        // -0.25 is exact in binary floating point, so a delta of zero holds.
        assertEquals(-0.25f, new ImageRollReader(photo).getImageRoll(), 0f);
        assertEquals(0f, new ImageRollReader(new DbAlbumMedia()).getImageRoll(), 0f);
    }
}
