/*
 * Tests SessionSynchroActivity under Robolectric against a StandInDrone serving a temporary
 * folder, for scene 1, session 1. setUp grants storage permissions, mounts external storage with 1
 * << 20 free blocks, clears the shared media table and starts the drone; tearDown ends the link
 * and stops the drone. Each test writes the drone's files, links the app through SessionScreens,
 * opens the screen and waits until the video's 500-byte thumbnail is on the phone. The first test
 * also checks that a photo already on the phone keeps its content and that the video gains a row;
 * the second that one session row is stored for the movie.
 */
package com.galriro.hover.newui.session.synchro;

import static com.galriro.hover.Waits.waitFor;
import static com.galriro.hover.newui.session.SessionScreens.linkToTheDrone;
import static com.galriro.hover.newui.session.SessionScreens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.util.Random;

import standin.drone.StandInDrone;

/**
 * A session's screen, synchronised from the stand-in drone: it lists the session's media and
 * downloads what the phone is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionSynchroActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private File droneFolder;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 (1,048,576) blocks as total, free and available, the room the second
        // test's name refers to.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // The static DAO outlives a single test; clearing it keeps earlier rows out of this
        // session's list.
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
    public void listsTheSessionAndDownloadsWhatIsMissing() throws Exception {
        // The drone holds a 20,000-byte photo of zeros, while the phone's copy below is 300 random
        // bytes, so any overwrite would show.
        Files.write(new File(droneFolder, "IMG_21.jpg").toPath(), new byte[20_000]);
        Files.write(new File(droneFolder, "VID_21.mp4").toPath(), new byte[40_000]);
        new File(droneFolder, "thumbnail").mkdirs();
        Files.write(new File(droneFolder, "thumbnail/VID_21.jpg").toPath(), new byte[500]);
        // The photo is on the phone already, under its own content.
        byte[] kept = new byte[300];
        // Seed 11 makes the kept bytes repeatable for the comparison after the screen has run.
        new Random(11).nextBytes(kept);
        DbAlbumMedia photo = new DbAlbumMedia();
        photo.setName("IMG_21.jpg");
        // Stored with type 1 and status 2, for scene 1 and session 1 as in the intent.
        photo.setType(1);
        photo.setStatus(2);
        photo.setSceneId(1);
        photo.setSessionId(1L);
        MediaManager.addMedia(photo);
        File saved = new File(MediaPathUtils.getDcimCameraPath(), "IMG_21.jpg");
        Files.write(saved.toPath(), kept);
        // This test passes intent_is_from_home as false; the second test leaves the extra out.
        Intent intent = new Intent(BaseApplication.getAppContext(), SessionSynchroActivity.class)
                .putExtra("intent_is_from_home", false)
                .putExtra("intent_scene_id", 1)
                .putExtra("intent_session_id", 1L);
        // The app is put on the drone's link before the screen is created.
        linkToTheDrone(drone);

        SessionSynchroActivity activity = open(SessionSynchroActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // The video's thumbnail is expected in the phone's thumbnail folder under the video's base
        // name.
        File preview = new File(MediaPathUtils.getThumbnailPath(activity), "VID_21.jpg");

        // The movie row, the photo and the video's preview.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && preview.length() == 500);
        // The phone's photo still holds its own 300 bytes, so the synchronisation did not replace
        // it with the drone's file.
        assertArrayEquals(kept, Files.readAllBytes(saved.toPath()));
        // The video found only on the drone now has a row in the media table.
        assertNotNull(MediaManager.findMediaByName("VID_21.mp4"));
    }

    @Test
    public void withRoomToSpareTheSessionIsStoredForItsMovie() throws Exception {
        // Only a video and its 500-byte thumbnail are on the drone; no media rows are stored
        // beforehand.
        Files.write(new File(droneFolder, "VID_22.mp4").toPath(), new byte[40_000]);
        new File(droneFolder, "thumbnail").mkdirs();
        Files.write(new File(droneFolder, "thumbnail/VID_22.jpg").toPath(), new byte[500]);
        Intent intent = new Intent(BaseApplication.getAppContext(), SessionSynchroActivity.class)
                .putExtra("intent_scene_id", 1)
                .putExtra("intent_session_id", 1L);
        linkToTheDrone(drone);

        SessionSynchroActivity activity = open(SessionSynchroActivity.class, intent);
        File preview = new File(MediaPathUtils.getThumbnailPath(activity), "VID_22.jpg");

        // The movie's flow stores the session's row before the album downloads start.
        waitFor(() -> preview.length() == 500);
        // Exactly one session row is in the database once the thumbnail has arrived.
        assertEquals(1, BaseApplication.getAppComponent().getSessionStorageDao().count());
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
