/*
 * Tests SessionEndActivity under Robolectric against a StandInDrone that serves files from a
 * temporary folder, and also drives both movie-making presenters directly. setUp grants storage
 * permissions, mounts external storage with registered space, empties the shared media table and
 * starts the drone, so each test begins with no media rows; tearDown ends the app's link and stops
 * the drone. The listing test writes the drone's files, links the app through SessionScreens,
 * opens the screen and waits for the rows and the downloaded photo before clicking the movie row.
 * The two making tests share one helper that feeds clips of a video missing from the drone to a
 * V19 or a V21 presenter through proxy views.
 */
package com.galriro.hover.newui.session.end;

import static com.galriro.hover.Waits.waitFor;
import static com.galriro.hover.newui.session.SessionScreens.linkToTheDrone;
import static com.galriro.hover.newui.session.SessionScreens.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.app.combine.BaseCombiner;
import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.R;
import com.galriro.hover.domain.AlbumVideoMeta;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.session.sc.download.SCContract;
import com.galriro.hover.newui.session.sc.make.MakerContract;
import com.galriro.hover.newui.session.sc.make.MakerPresenterV19;
import com.galriro.hover.newui.session.sc.make.v21.MakerPresenterV21;
import com.galriro.hover.TestHoverApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.drone.StandInDrone;

/**
 * The screen after a flight: it lists the session's media from the stand-in drone, downloads them
 * and offers the movie.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionEndActivityTest {
    /**
     * JUnit deletes this folder after each test; it holds the drone's files and, in the making
     * tests, the combiner's output.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private File droneFolder;

    @Before
    public void setUp() throws Exception {
        // Storage permissions are granted up front so the screen's reads and downloads under
        // external storage are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 (1,048,576) blocks as the total, free and available counts for
        // external storage, so space checks before downloads see room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // MediaManager holds its DAO in a static field that outlives a single test, so it is
        // reached by reflection and cleared, leaving no rows from an earlier test to change the
        // list's count.
        Field dao = MediaManager.class.getDeclaredField("mediaDao");
        dao.setAccessible(true);
        ((DbAlbumMediaDao) dao.get(null)).deleteAll();
        // The drone is started before the test writes its files into this folder; what the folder
        // holds when the app asks is what the drone offers.
        droneFolder = folder.newFolder("drone");
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
    }

    @After
    public void tearDown() {
        // The app was on the drone's link, as after a flight; the link ends with the test.
        TestHoverApplication.endDroneLink();
        drone.stop();
    }

    @Test
    public void listsAndDownloadsTheSessionsMedia() throws Exception {
        // Seeded random bytes make the photo's content repeatable and unlike a zero-filled file,
        // so the byte comparison below proves the download copied it exactly.
        byte[] photo = new byte[20_000];
        new Random(9).nextBytes(photo);
        Files.write(new File(droneFolder, "IMG_41.jpg").toPath(), photo);
        Files.write(new File(droneFolder, "VID_41.mp4").toPath(), new byte[40_000]);
        // The drone's thumbnails sit in a "thumbnail" subfolder under the media's own base name;
        // its 500 bytes are what the phone's thumbnail must end with.
        new File(droneFolder, "thumbnail").mkdirs();
        Files.write(new File(droneFolder, "thumbnail/VID_41.jpg").toPath(), new byte[500]);
        // One session id for GroupSelfie, passed to the screen under the "intent_sessionid_pool"
        // extra, tells it which session to list.
        SessionIdPool pool = new SessionIdPool();
        pool.addSessionId(ShotMode.GroupSelfie, 1);
        Intent intent = new Intent(BaseApplication.getAppContext(), SessionEndActivity.class)
                .putExtra("intent_sessionid_pool", pool);

        // The app must already be on the drone's link when the screen is created, as after a
        // flight.
        linkToTheDrone(drone);
        SessionEndActivity activity = open(SessionEndActivity.class, intent);
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // Where the downloaded photo and the video's thumbnail are expected on the phone.
        File saved = new File(MediaPathUtils.getDcimCameraPath(), "IMG_41.jpg");
        File thumbnail = new File(MediaPathUtils.getThumbnailPath(activity), "VID_41.jpg");
        // The movie row, the scene's header, the photo and the video's preview.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && saved.length() == photo.length);
        // The whole 20,000-byte file, compared byte for byte with what the drone served.
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        assertEquals(500, thumbnail.length());
        // Both files also gain rows in the media table, the video included although only its
        // thumbnail is fetched here.
        assertNotNull(MediaManager.findMediaByName("IMG_41.jpg"));
        assertNotNull(MediaManager.findMediaByName("VID_41.mp4"));

        // The movie row starts the movie flow, which finds the session's clips too short here.
        ((SessionEndAdapter) list.getAdapter()).getMediaGrid().getView().findViewById(R.id.no_sc).performClick();
        // The movie flow answers asynchronously, so the test waits until a dialog has been shown
        // before reading it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The message view is looked up by the core module's id, since the dialog's layout comes
        // from there.
        TextView message = ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_message);
        assertEquals(activity.getString(R.string.sc_vc_not_enough_record_video), message.getText().toString());
    }

    @Test
    public void moviesWhoseClipsAreNotOnTheDroneEndTheMakingAllTheSame() throws Exception {
        // Runs the shared making scenario with the V19 presenter.
        makeFromClipsNotOnTheDrone(MakerPresenterV19::new);
    }

    @Test
    public void themedMoviesWhoseClipsAreNotOnTheDroneEndTheMakingAllTheSame() throws Exception {
        // Runs the same scenario with the V21 presenter, so both must end the making alike.
        makeFromClipsNotOnTheDrone(MakerPresenterV21::new);
    }

    /**
     * Matches both presenters' three-argument constructors, so one helper can build either through
     * a constructor reference.
     */
    private interface Maker {
        MakerContract.Presenter make(SCContract.Presenter presenter, SCContract.FragmentView fragments, SCContract.SCView grid);
    }

    /** Makes the movies from six clips of a video that the drone does not hold, until the making ends. */
    private void makeFromClipsNotOnTheDrone(Maker maker) throws Exception {
        // The logo tail is made already, so the combiner only waits for the movies.
        BaseCombiner.outputDir = folder.newFolder("combine") + "/";
        new File(BaseCombiner.getOutputPath()).createNewFile();
        // VID_42.mp4 is never written into the drone's folder, so every clip below refers to a
        // file the drone cannot supply.
        AlbumVideoMeta missing = new AlbumVideoMeta(new VideoInfo2(5L, 1L, "", "VID_42.mp4"));
        List<VideoClip> clips = new ArrayList<>();
        // Starts at 0, 10,000, ..., 50,000 give six clips of 8,000 ms each with 2,000 ms gaps, the
        // last running 50,000 to 58,000, all scored 50.
        for (long start = 0; start < 60_000; start += 10_000) {
            clips.add(new VideoClip(missing, start, start + 8_000, 50));
        }
        // A one-element array lets the proxy's lambda record the call, since a captured local must
        // stay effectively final.
        boolean[] fragmentsFinished = new boolean[1];
        SCContract.FragmentView fragments = (SCContract.FragmentView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SCContract.FragmentView.class}, (proxy, method, args) -> {
                    // The flag is or-ed so it stays true once finishFragments has been called,
                    // whatever calls follow; every method returns null.
                    fragmentsFinished[0] |= method.getName().equals("finishFragments");
                    return null;
                });
        // The grid answers getContext with the application and getGridItemCount with 0, and null
        // for anything else.
        SCContract.SCView grid = (SCContract.SCView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SCContract.SCView.class}, (proxy, method, args) -> method.getName().equals("getContext")
                        ? RuntimeEnvironment.getApplication() : method.getName().equals("getGridItemCount") ? 0 : null);
        // No session presenter is passed; the making only talks to the two proxy views here.
        MakerContract.Presenter making = maker.make(null, fragments, grid);

        making.startMaking(clips, new ArrayList<>());
        // Both must hold: the fragments were told to finish and the presenter has left its
        // combining state.
        waitFor(() -> fragmentsFinished[0] && !making.isCombining());
        assertFalse(making.isCombining());
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
