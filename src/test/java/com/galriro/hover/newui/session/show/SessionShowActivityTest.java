/*
 * Tests SessionShowActivity under Robolectric against a StandInDrone serving a temporary folder,
 * with media rows stored for scene 1, session 1 as the intents ask. setUp grants storage
 * permissions, mounts external storage with registered space, clears the shared media table and
 * starts the drone; tearDown ends the link and stops the drone. Each test seeds the drone's
 * folder, the media table and phone files, links the app through SessionScreens, opens the screen
 * and waits for the synchronisation. One test checks the list and the video row's status, the
 * other that a pending video gets the drone's thumbnail rather than the video's bytes.
 */
package com.galriro.hover.newui.session.show;

import static com.galriro.hover.Waits.waitFor;
import static com.galriro.hover.newui.session.SessionScreens.linkToTheDrone;
import static com.galriro.hover.newui.session.SessionScreens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.R;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.TestHoverApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import standin.drone.StandInDrone;

/**
 * A session's screen, synchronised from the stand-in drone: it lists the session's media and
 * downloads what the phone is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionShowActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private File droneFolder;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 (1,048,576) blocks as the total, free and available counts, so
        // downloads are not stopped for lack of space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // The static DAO outlives a single test; clearing it keeps rows from an earlier test out
        // of this session's list.
        Field dao = MediaManager.class.getDeclaredField("mediaDao");
        dao.setAccessible(true);
        ((DbAlbumMediaDao) dao.get(null)).deleteAll();
        droneFolder = folder.newFolder("drone");
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
    }

    @After
    public void tearDown() {
        // The screens linked the app to the drone; the link ends with the test.
        TestHoverApplication.endDroneLink();
        drone.stop();
    }

    @Test
    public void listsTheSessionAndSyncsTheVideoItLacks() throws Exception {
        Files.write(new File(droneFolder, "IMG_31.jpg").toPath(), new byte[20_000]);
        Files.write(new File(droneFolder, "VID_31.mp4").toPath(), new byte[40_000]);
        // The photo is on the phone; of the video only its thumbnail, its download not begun.
        store("IMG_31.jpg", 1, 2);
        Files.write(new File(MediaPathUtils.getDcimCameraPath(), "IMG_31.jpg").toPath(), new byte[300]);
        store("VID_31.mp4", 2, 0);
        // Only a 10-byte thumbnail is on the phone for the video, not the video itself.
        Files.write(new File(MediaPathUtils.getThumbnailPath(BaseApplication.getAppContext()), "VID_31.jpg").toPath(), new byte[10]);
        Intent intent = new Intent(BaseApplication.getAppContext(), SessionShowActivity.class)
                .putExtra("intent_scene_id", 1)
                .putExtra("intent_session_id", 1L);
        // The app is put on the drone's link before the screen is created.
        linkToTheDrone(drone);

        SessionShowActivity activity = open(SessionShowActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.recycleView);

        // The movie row, the photo, and the video once synchronised from the drone.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && MediaManager.findMediaByName("VID_31.mp4").getStatus() == 1);
    }

    @Test
    public void fetchesThePendingVideosThumbnailNotTheVideoItself() throws Exception {
        // The drone's thumbnail is 600 bytes and its video 40,000, so the length of the phone's
        // jpg tells which of the two was written there.
        Files.write(new File(droneFolder, "VID_35.mp4").toPath(), new byte[40_000]);
        new File(droneFolder, "thumbnail").mkdirs();
        Files.write(new File(droneFolder, "thumbnail/VID_35.jpg").toPath(), new byte[600]);
        // The phone holds the video's file, its download not marked begun, and no thumbnail yet.
        store("VID_35.mp4", 2, 0);
        Files.write(new File(MediaPathUtils.getDcimCameraPath(), "VID_35.mp4").toPath(), new byte[40_000]);
        Intent intent = new Intent(BaseApplication.getAppContext(), SessionShowActivity.class)
                .putExtra("intent_scene_id", 1)
                .putExtra("intent_session_id", 1L);
        linkToTheDrone(drone);

        open(SessionShowActivity.class, intent);

        // A status above 0 shows the synchronisation has handled the video's row.
        waitFor(() -> MediaManager.findMediaByName("VID_35.mp4").getStatus() > 0);
        // The jpg beside the other thumbnails holds the drone's thumbnail, not the 40,000-byte video.
        assertEquals(600, new File(MediaPathUtils.getThumbnailPath(BaseApplication.getAppContext()), "VID_35.jpg").length());
    }

    /**
     * Stores a media row for scene 1, session 1, the ids the tests' intents ask the screen for.
     */
    private static void store(String name, int type, int status) {
        DbAlbumMedia media = new DbAlbumMedia();
        media.setName(name);
        media.setType(type);
        media.setStatus(status);
        media.setSceneId(1);
        media.setSessionId(1L);
        MediaManager.addMedia(media);
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
