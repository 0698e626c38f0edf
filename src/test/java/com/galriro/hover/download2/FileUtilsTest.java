/*
 * Checks three file rules: FileUtils names a new video from a date, its rename replaces a file
 * already at the target, and MediaUtils.isLocalMedia decides by file name. The media folders come
 * from MediaPathUtils, so the expected paths are built from it rather than written out.
 */
package com.galriro.hover.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galriro.core.tutorial.MediaPathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void newVideosAreNamedByDateInTheMediaFolder() {
        Calendar date = Calendar.getInstance();
        // The year, month, day, hour, minute and second set here appear as yyyyMMdd_HHmmss digits
        // in the name; the hour is in 24-hour form.
        date.set(2019, Calendar.JANUARY, 2, 13, 4, 5);
        assertEquals(MediaPathUtils.getDcimCameraPath() + "VID_20190102_130405.mp4",
                FileUtils.getVideoFilePath(date.getTime()));
    }

    @Test
    public void renamingReplacesTheFileAlreadyThere() throws IOException {
        String dir = MediaPathUtils.getVideoTmpPath();
        write(dir + "a.tmp", "new");
        write(dir + "a.mp4", "old");
        // The rename returns true with a file already at the target, and the source is gone
        // afterwards.
        assertTrue(FileUtils.renameFile(dir + "a.tmp", dir + "a.mp4"));
        assertFalse(FileUtils.isExistingFile(dir + "a.tmp"));
        assertEquals(3, FileUtils.getFileSize(dir + "a.mp4"));
    }

    @Test
    public void onlyMediaMadeOnThePhoneIsLocal() {
        // The same folder gives both true and false, so the folder does not decide; the name does.
        assertTrue(MediaUtils.isLocalMedia("/sdcard/DCIM/Hover_Camera/IMG_0001_X1.jpg"));
        assertTrue(MediaUtils.isLocalMedia("VID_20190102_130405_VID_00122_21a88e3.mp4"));
        assertFalse(MediaUtils.isLocalMedia("/sdcard/DCIM/Hover_Camera/VID_00122_21a88e3.mp4"));
        assertFalse(MediaUtils.isLocalMedia("IMG_0001.jpg"));
    }

    /**
     * Try-with-resources closes the writer, so the text is on disk before any size check; ASCII
     * text of three characters makes three bytes.
     */
    private static void write(String path, String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(path))) {
            writer.write(text);
        }
    }
}
