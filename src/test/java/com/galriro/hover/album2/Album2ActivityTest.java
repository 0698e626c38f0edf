/*
 * Tests the album screen using records written through MediaManager and files in the DCIM camera
 * folder, with a StandInDrone started for each test in a temporary folder. Set-up mounts external
 * storage with registered free space, starts the drone, and empties both the album DAO and the
 * older media table, so each test sees only the records it writes. Helpers build records with a
 * fixed scene and session, write the matching files, open the screen and lay it out at 1080 by
 * 1920 so its list binds rows. Tear-down ends the drone link before stopping the drone.
 */
package com.galriro.hover.album2;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.HoverDbHelper;
import com.galriro.core.camera.HoverController;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import standin.drone.StandInDrone;

/**
 * The album: the phone's media grouped by day, deleting a selection, fetching a video's original
 * from the stand-in drone.
 */
@RunWith(RobolectricTestRunner.class)
public class Album2ActivityTest {
    /**
     * Milliseconds in one day, 86,400,000. The 24L keeps the product in long.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * A fixed epoch-millisecond time. The tests place records at it, one second after it, and one
     * DAY after it.
     */
    private static final long DAY1 = 1_700_000_000_000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private File droneFolder;

    @Before
    public void setUp() throws Exception {
        // External storage reads as mounted, with 1 << 20 = 1,048,576 blocks in total, free and
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // The drone's folder is kept so the download test can write the video's original there.
        droneFolder = folder.newFolder("drone");
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
        // The media store's DAO is kept in a static from the first test's application.
        Field dao = MediaManager.class.getDeclaredField("mediaDao");
        // deleteAll on the shared DAO, plus deleting every row of the media table, empties both
        // stores the album reads before each test.
        dao.setAccessible(true);
        ((DbAlbumMediaDao) dao.get(null)).deleteAll();
        // The older media records, which the album lists too.
        HoverDbHelper.getInstance(BaseApplication.getAppContext()).delete("media", null, null);
    }

    @After
    public void tearDown() {
        // The screens linked the app to the drone; the link ends with the test.
        TestHoverApplication.endDroneLink();
        drone.stop();
    }

    @Test
    public void listsThePhonesMediaGroupedByDay() throws Exception {
        // Two photos one second apart on the first day, and one photo a full day later.
        photo("IMG_A1.jpg", DAY1);
        photo("IMG_A2.jpg", DAY1 + 1000);
        photo("IMG_A3.jpg", DAY1 + DAY);

        RecyclerView list = open().get().findViewById(R.id.rv_activity_album2_list);

        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Five rows: two day labels and three photos.
        assertEquals(5, adapter.getItemCount());
        int[] types = new int[5];
        for (int i = 0; i < 5; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        // Newest day first: its label and photo, then the older day's label and its two photos.
        assertEquals("[0, 1, 0, 1, 1]", java.util.Arrays.toString(types));
    }

    @Test
    public void mediaOfNoSessionIsListedOnce() throws Exception {
        // Type 1 and status 2, as photo gives, but the session is set to -1 instead of 7 and the
        // file is written by hand.
        DbAlbumMedia media = album("IMG_A1.jpg", 1, 2, DAY1);
        media.setSessionId(-1L);
        MediaManager.upsertMedia(media);
        Files.write(new File(MediaPathUtils.getDcimCameraPath(), "IMG_A1.jpg").toPath(), new byte[100]);

        RecyclerView list = open().get().findViewById(R.id.rv_activity_album2_list);

        // The day's label and the photo.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void deletingTheSelectionRemovesFilesAndRows() throws Exception {
        File kept = photo("IMG_A1.jpg", DAY1);
        File deleted = photo("IMG_A2.jpg", DAY1 + 1000);
        Album2Activity activity = open().get();
        RecyclerView list = activity.findViewById(R.id.rv_activity_album2_list);
        // A RecyclerView creates view holders only in a layout pass; without one,
        // findViewHolderForAdapterPosition returns null.
        layOut(activity);

        // Newest first: position 1 is IMG_2. A long press selects it.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_thumb).performLongClick();
        // Runs what the long press posted, so the selection is in place before delete is clicked.
        idle();
        activity.findViewById(R.id.iv_activity_album2_delete).performClick();
        // Confirms on the latest dialog, which the delete click opened, using the core module's
        // id.
        ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_right).performClick();
        // Lets the deletion's posted work finish before the checks.
        idle();

        assertFalse(deleted.exists());
        assertNull(MediaManager.findMediaByName("IMG_A2.jpg"));
        assertTrue(kept.exists());
        // The day label and the kept photo remain.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void downloadingAVideosOriginalStoresItAndMarksTheItem() throws Exception {
        // Seed 3 makes the 50,000 bytes the same on every run. The same array is later compared
        // with the downloaded file.
        byte[] video = new byte[50_000];
        new Random(3).nextBytes(video);
        // The original is placed in the drone's folder under the record's name.
        Files.write(new File(droneFolder, "VID_A1.mp4").toPath(), video);
        phoneDecodesAvc();
        // A video record whose size matches the drone's file, with only a 10-byte file at its
        // local path. The full original is later expected in the DCIM camera folder.
        DbAlbumMedia media = album("VID_A1.mp4", 2, 2, DAY1);
        media.setResolution("1280x720");
        media.setSize(video.length);
        MediaManager.upsertMedia(media);
        Files.write(new File(media.getLocalPath(BaseApplication.getAppContext())).toPath(), new byte[10]);
        Album2Activity activity = open().get();
        // The screen links to the drone as it comes to the front.
        waitFor(() -> HoverController.getInstance(activity).isConnected() && drone.isLinked());
        RecyclerView list = activity.findViewById(R.id.rv_activity_album2_list);
        layOut(activity);

        // Position 0 is the day label, so position 1 is the video. Its download icon must show
        // before the click.
        View download = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();

        File original = new File(MediaPathUtils.getDcimCameraPath(), "VID_A1.mp4");
        // Waits, up to the one minute Waits allows, until the record exists, the DCIM file holds
        // all 50,000 bytes and the icon is gone, all at the same time.
        waitFor(() -> MediaManager.findMediaByName("VID_A1.mp4") != null && original.length() == video.length
                && download.getVisibility() == View.GONE);
        // Checks a byte-for-byte match, not only the length.
        assertTrue(java.util.Arrays.equals(video, Files.readAllBytes(original.toPath())));
    }

    /** The phone's H.264 decoder, which the album asks before fetching a video. */
    static void phoneDecodesAvc() {
        // A single profile level, High at level 5.1, for a 1920 by 1080 AVC format with flexible
        // YUV 4:2:0 color, registered under the name phone.avc.decoder.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("phone.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
    }

    private ActivityController<Album2Activity> open() {
        // setup brings the activity to resumed, and the idle runs what its start posted.
        ActivityController<Album2Activity> controller = Robolectric.buildActivity(Album2Activity.class).setup();
        idle();
        return controller;
    }

    private static void layOut(Album2Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Exact specs of 1080 by 1920 pixels fix the window size for the layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Runs any work the layout pass posted.
        idle();
    }

    private static File photo(String name, long takenAt) throws Exception {
        // Type 1 and status 2, as every photo here has. takenAt becomes the record's download
        // time, which the grouping test varies.
        MediaManager.upsertMedia(album(name, 1, 2, takenAt));
        File file = new File(MediaPathUtils.getDcimCameraPath(), name);
        // 100 zero bytes at the DCIM camera path under the record's name.
        Files.write(file.toPath(), new byte[100]);
        return file;
    }

    private static DbAlbumMedia album(String name, int type, int status, long time) {
        DbAlbumMedia media = new DbAlbumMedia();
        media.setName(name);
        media.setType(type);
        media.setStatus(status);
        media.setSceneId(1);
        // Scene 1 and session 7 apply to every record unless a test overrides them, as
        // mediaOfNoSessionIsListedOnce does.
        media.setSessionId(7L);
        media.setDownloadTime(time);
        return media;
    }

    private static void idle() {
        // Runs the tasks due now without moving the looper clock forward, unlike the idleFor-based
        // waits.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
