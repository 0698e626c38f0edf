/*
 * Tests the movie flow started from SessionShowActivity's add button, with highlight clips
 * inserted straight into the database for scene 3, session 4321. session() stores one
 * SessionStorage row, one video and its clip rows, optionally creating each clip's file; start()
 * opens the screen for those ids and clicks the button; await() polls while advancing the main
 * looper. Two tests check the intent sent to SessionCombineActivity, one with clips already on
 * disk and one with clips that must first come from a StandInDrone serving this folder's root; the
 * third checks that three clips bring up the not-enough-footage dialog and start nothing. tearDown
 * ends the drone link only when a test started the drone.
 */
package com.galriro.hover.newui.session.sc.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.hover.R;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.newui.session.show.SessionShowActivity;
import com.galriro.hover.ui.sc.SessionCombineActivity;
import com.galriro.hover.TestHoverApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.drone.StandInDrone;

/**
 * The session's movie: its highlight clips from the database, on disk or downloaded from the
 * drone, chosen by the themes' slots and handed to the combine screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScTestFragmentTest {

    /**
     * Only the download test uses this folder, as the root the drone serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application context that the intents and the controller are built from.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInDrone drone;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Only the download test starts a drone, so the others have no link to end here.
        if (drone != null) {
            TestHoverApplication.endDroneLink();
            drone.stop();
        }
    }

    /**
     * Polls up to 500 times, each round sleeping 20 ms of real time and moving the main looper 100
     * ms ahead, so at most about 10 s of real sleep; it returns quietly when time runs out and
     * leaves the failure to the caller's assertions.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The session's video with its highlight clips, as (start, end, score) in ms. A session of its
     * own: MediaManager keeps the DAOs of the first application it met, where another test's
     * video of a session may still stand.
     */
    private static void session(boolean onDisk, long[]... clips) throws IOException {
        // Scene 3 and session 4321 are the ids start() puts into the screen's intent; the id the
        // insert gives this row links the video to it.
        SessionStorage storage = new SessionStorage(null, 3, 4321L, "SN1");
        BaseApplication.getAppComponent().getSessionStorageDao().insert(storage);
        VideoInfo2 video = new VideoInfo2(null, storage.getId(), "", "VID_0001.mp4");
        BaseApplication.getAppComponent().getVideoInfoDao().insert(video);
        for (long[] clip : clips) {
            // The clip's file name is the video's name plus its bounds, e.g. {2_000, 7_000, 50}
            // gives "VID_0001.mp4_2000_7000", the path the tests later look for in the combine
            // intent.
            String name = "VID_0001.mp4_" + clip[0] + "_" + clip[1];
            // The third value, the score, is cast to int for the row; onDisk marks the row as held
            // on the phone or not.
            BaseApplication.getAppComponent().getVideoClipDao().insert(new VideoSegment(null, video.getId(),
                    clip[0], clip[1], (int) clip[2], name, 0, onDisk, false));
            if (onDisk) {
                // An empty file at the clip's path is enough for the clip to count as on disk.
                new FileOutputStream(FileUtils.getClipPath(name)).close();
            }
        }
    }

    /** The session's screen, its movie asked for through the add button of its clip strip. */
    private FragmentActivity start() {
        FragmentActivity host = Robolectric.buildActivity(SessionShowActivity.class, new Intent(context, SessionShowActivity.class)
                .putExtra("intent_scene_id", 3).putExtra("intent_session_id", 4321L)).setup().visible().get();
        // The screen's pending work must run before the add button can be found and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.no_sc).performClick();
        return host;
    }

    /**
     * The combine intent carries VideoClip parcelables under "video_clip_list"; only their paths
     * are compared.
     */
    private static List<String> clipNames(Intent combine) {
        List<String> names = new ArrayList<>();
        for (Object clip : combine.getParcelableArrayListExtra("video_clip_list")) {
            names.add(((VideoClip) clip).getPath());
        }
        return names;
    }

    @Test
    public void clipsOnDiskThatFillTheThemesGoToTheCombineScreen() throws Exception {
        // the best-scored clip is too short for any theme's slot
        session(true, new long[]{0, 1_000, 90}, new long[]{2_000, 7_000, 50},
                new long[]{9_000, 14_000, 40}, new long[]{16_000, 21_000, 30}, new long[]{23_000, 28_000, 20},
                new long[]{30_000, 35_000, 10});
        // Six clips: the first is 1,000 ms long with the top score of 90, the other five are 5,000
        // ms each with falling scores.
        FragmentActivity host = start();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);

        Intent combine = shadowOf(host).getNextStartedActivity();
        assertEquals(SessionCombineActivity.class.getName(), combine.getComponent().getClassName());
        // The first scene-session pair handed over carries the session id 4321 in its timestamp
        // field.
        assertEquals(4321L, ((SceneSessionPair) combine.getParcelableArrayListExtra("id_list").get(0)).timestamp);
        List<String> names = clipNames(combine);
        // The best-scored clip is left out while the next one is taken, so choice does not follow
        // score alone; at least three clips go on.
        assertFalse(names.contains("VID_0001.mp4_0_1000"));
        assertTrue(names.contains("VID_0001.mp4_2000_7000"));
        assertTrue(names.size() >= 3);
    }

    @Test
    public void clipsStillOnTheDroneAreDownloadedFirst() throws Exception {
        // A zero-filled 40,000-byte video at the drone's root, from which the clips are cut.
        byte[] movie = new byte[40_000];
        Files.write(new File(folder.getRoot(), "VID_0001.mp4").toPath(), movie);
        drone = StandInDrone.start(folder.getRoot());
        drone.pointAppAtIt();
        HoverController controller = HoverController.getInstance(context);
        // The controller is started and awaited before the screen opens, so the flow finds the
        // drone linked.
        controller.start();
        await(controller::isConnected);

        // Passing false inserts the rows with no files on the phone, so each chosen clip has to be
        // downloaded before the combine screen starts.
        session(false, new long[]{2_000, 7_000, 50}, new long[]{9_000, 14_000, 40},
                new long[]{16_000, 21_000, 30}, new long[]{23_000, 28_000, 20}, new long[]{30_000, 35_000, 10});
        FragmentActivity host = start();
        await(() -> shadowOf(host).peekNextStartedActivity() != null);

        Intent combine = shadowOf(host).getNextStartedActivity();
        assertEquals(SessionCombineActivity.class.getName(), combine.getComponent().getClassName());
        for (String name : clipNames(combine)) {
            // Each clip the combine screen receives exists on the phone with the 40,000 bytes the
            // drone served.
            assertEquals(movie.length, new File(FileUtils.getClipPath(name)).length());
        }
        // Every database row whose path went to the combine screen is marked downloaded; rows not
        // chosen are not checked.
        for (VideoSegment row : BaseApplication.getAppComponent().getVideoClipDao().loadAll()) {
            assertTrue(!clipNames(combine).contains(row.getPath()) || row.isDownloaded());
        }
    }

    @Test
    public void tooLittleFootageIsSaidAndNothingStarts() throws Exception {
        // Three 5,000 ms clips on disk, fewer than the five or six that reach the combine screen
        // in the other tests.
        session(true, new long[]{2_000, 7_000, 50}, new long[]{9_000, 14_000, 40},
                new long[]{16_000, 21_000, 30});
        FragmentActivity host = start();
        // One pass of the main looper lets the flow reach its decision before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(host.getString(R.string.sc_vc_not_enough_record_video), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.confirm_message)).getText().toString());
    }
}
