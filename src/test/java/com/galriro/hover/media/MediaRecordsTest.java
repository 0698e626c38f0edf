/*
 * Inserts photo and video rows through MediaRecords with external storage shown as mounted, writes
 * or leaves out their files, and checks what the listings and lookups then report. A photo at
 * status 2 stays listed while its file is in the DCIM camera folder. Without the file, listing
 * drops it and findMediaId gives -1. VID_R1, at status 2 with a thumbnail but no original, is
 * still listed with state 2 and afterwards counts as not downloaded. VID_R2, at status 1 with no
 * thumbnail, is not listed.
 */
package com.galriro.hover.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.galriro.core.BaseApplication;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.download.DownloadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The older media records the drone's storage screen and the camera read: listing them drops the
 * rows whose files are gone and sends a video whose original is gone back to its preview.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRecordsTest {
    /**
     * Set before each test and used as both timestamps of every inserted row.
     */
    private long now;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        now = System.currentTimeMillis();
    }

    @Test
    public void photosWithoutTheirFileAreDropped() throws Exception {
        long kept = photo("IMG_R1.jpg", true);
        photo("IMG_R2.jpg", false);

        // Listing is what drops rows: findMediaId returning -1 afterwards shows the IMG_R2 row
        // itself is gone, not only left out of the list.
        List<DownloadTask> photos = MediaRecords.getPhotos();

        DownloadTask listed = find(photos, "IMG_R1.jpg");
        assertEquals(kept, listed.getId());
        assertEquals(2, listed.getState());
        assertNull(find(photos, "IMG_R2.jpg"));
        assertEquals(-1, MediaRecords.findMediaId("IMG_R2.jpg"));
    }

    @Test
    public void aVideoKeepsItsPreviewAndLosesTheOriginalsState() throws Exception {
        long withPreview = MediaRecords.insertVideo("VID_R1.mp4", 1, 3L, 0, now, now, 1000, 5);
        MediaRecords.updateDownloadStatus(withPreview, 2);
        // VID_R1 gets a thumbnail named after it with .jpg in the thumbnail folder; VID_R2 gets
        // none.
        Files.write(new File(MediaPathUtils.getThumbnailPath(BaseApplication.getAppContext()), "VID_R1.jpg").toPath(), new byte[10]);
        long withoutPreview = MediaRecords.insertVideo("VID_R2.mp4", 1, 3L, 0, now, now, 1000, 5);
        MediaRecords.updateDownloadStatus(withoutPreview, 1);

        DownloadTask listed = find(MediaRecords.getVideos(), "VID_R1.mp4");

        // The task handed back still carries state 2, and existsLocally is false; the stored
        // record is what changes.
        assertEquals(2, listed.getState());
        assertFalse(listed.existsLocally());
        // Its original is not on the phone: the record goes back to "preview only" (1).
        assertEquals(withPreview, MediaRecords.findMediaId("VID_R1.mp4"));
        assertFalse(MediaRecords.isDownloaded("VID_R1.mp4"));
        assertNull(find(MediaRecords.getVideos(), "VID_R2.mp4"));
    }

    /**
     * Inserts a photo row, marks it 2, optionally writes 100 bytes under its name in the DCIM
     * camera folder, and returns the row id.
     */
    private long photo(String name, boolean onPhone) throws Exception {
        long id = MediaRecords.insertPhoto(name, 1, 3L, 0, now, now, 100);
        MediaRecords.updateDownloadStatus(id, 2);
        if (onPhone) {
            Files.write(new File(MediaPathUtils.getDcimCameraPath(), name).toPath(), new byte[100]);
        }
        return id;
    }

    /**
     * Linear search by exact file name; null when no task matches, which some assertions expect.
     */
    private static DownloadTask find(List<DownloadTask> tasks, String name) {
        for (DownloadTask task : tasks) {
            if (name.equals(task.getFileName())) {
                return task;
            }
        }
        return null;
    }
}
