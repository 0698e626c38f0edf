/*
 * Opens MemorySettingActivity against a StandInDrone serving a temporary folder with two photos
 * and one video, then checks the storage figures, the photo and video pages of its pager,
 * downloading a photo, deleting one on the drone, formatting, and the message when the drone is
 * unreachable. setUp mounts external storage, registers its size, writes the media files, starts
 * the drone and makes every bind of DownloadService return one service instance created here;
 * tearDown ends the app's drone link before stopping the drone. The drone's answers are awaited
 * with Waits.waitFor, and each page's grid is reached through the pager's adapter and fragment.
 */
package com.galriro.hover;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.newui.session.SessionScreens;
import com.galriro.hover.view.adapter.BaseMediaItemAdapter;
import com.galriro.hover.view.adapter.MemorySettingAdapter;
import com.galriro.hover.view.impl.RemoteMediaFragment;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.drone.StandInDrone;

/**
 * The drone's storage screen against the stand-in drone: its figures, its photos and videos,
 * downloading one to the phone, deleting one on the drone, formatting.
 */
@RunWith(RobolectricTestRunner.class)
public class MemorySettingActivityTest {
    /**
     * Holds the drone's folder; the rule deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private File droneFolder;
    /**
     * Filled from Random(5) in setUp, so the content is the same on every run and a downloaded
     * copy can be compared byte for byte.
     */
    private final byte[] photo = new byte[30_000];
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 = 1,048,576 blocks as total, free and available for external storage,
        // so any free-space check there finds all of it free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        droneFolder = folder.newFolder("drone");
        new Random(5).nextBytes(photo);
        // IMG_11 and IMG_12 make two items on the photo page, VID_11 one on the video page; only
        // IMG_11 has non-zero content.
        Files.write(new File(droneFolder, "IMG_11.jpg").toPath(), photo);
        Files.write(new File(droneFolder, "IMG_12.jpg").toPath(), new byte[20_000]);
        Files.write(new File(droneFolder, "VID_11.mp4").toPath(), new byte[50_000]);
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
        // The system runs one download service and hands its binder to the screens that bind it.
        service = Robolectric.buildService(DownloadService.class).create().get();
        // Any bindService for DownloadService now returns this service's binder, so the grid talks
        // to the instance the test can drive.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // The screens linked the app to the drone; the link ends with the test.
        TestHoverApplication.endDroneLink();
        // The drone may already be stopped by the test; stop is called here either way.
        drone.stop();
    }

    @Test
    public void showsTheDronesStorageAndListsItsPhotosAndVideos() throws Exception {
        MemorySettingActivity activity = open();
        TextView used = activity.findViewById(R.id.setting_memory_occupy_GB);
        TextView free = activity.findViewById(R.id.setting_memory_free_GB);
        // The used figure becomes visible once the storage figures have been filled in.
        waitFor(() -> used.getVisibility() == View.VISIBLE);

        assertEquals("0.0GB", used.getText().toString());
        // Only the unit of the free figure is checked; the test's files do not fix its number.
        assertTrue(free.getText().toString().endsWith("GB"));
        // Pager index 1 is the photo grid and index 2 the video grid, matching two photos and one
        // video in the folder.
        waitFor(() -> page(activity, 1).getMediaItemCount() == 2);
        assertEquals(1, page(activity, 2).getMediaItemCount());
    }

    @Test
    public void downloadsAPhotoToThePhone() throws Exception {
        MemorySettingActivity activity = open();
        waitFor(() -> page(activity, 1).getMediaItemCount() == 2);
        RecyclerView photos = grid(activity, 1);

        // Position 0 is IMG_11, the file the download is expected to produce.
        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The grid started the service when it bound it; the tap sends it the download.
        Intent start;
        // Started-service intents without an action are skipped; the first with an action is the
        // download request.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start.getAction() == null);
        // Robolectric only records started services, so the intent is handed to onStartCommand by
        // hand, with start id 1.
        service.onStartCommand(start, 0, 1);

        File saved = new File(MediaPathUtils.getDcimCameraPath(), "IMG_11.jpg");
        // The file's length reaching 30,000 bytes marks the download as complete before its bytes
        // are compared.
        waitFor(() -> saved.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void deletesAPhotoOnTheDroneAndFormatsIt() throws Exception {
        MemorySettingActivity activity = open();
        waitFor(() -> page(activity, 1).getMediaItemCount() == 2);
        RecyclerView photos = grid(activity, 1);

        // A long press selects the first photo; delete asks first.
        photos.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((View) photos.getParent()).findViewById(R.id.btn_album_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_left).performClick();
        // The photo count drops from 2 to 1; only IMG_11 is gone from the drone, so position 0 was
        // that file.
        waitFor(() -> page(activity, 1).getMediaItemCount() == 1);
        assertFalse(new File(droneFolder, "IMG_11.jpg").exists());
        assertTrue(new File(droneFolder, "IMG_12.jpg").exists());

        View format = activity.findViewById(R.id.setting_memory_format_memory);
        // The format row is awaited until visible before it is tapped.
        waitFor(() -> format.getVisibility() == View.VISIBLE);
        format.performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_left).performClick();
        // Formatting empties the video page and removes the remaining photo and the video from the
        // drone's folder.
        waitFor(() -> page(activity, 2).getMediaItemCount() == 0);
        assertFalse(new File(droneFolder, "IMG_12.jpg").exists());
        assertFalse(new File(droneFolder, "VID_11.mp4").exists());
    }

    @Test
    public void anUnreachableDroneEndsTheWaitWithAMessage() throws Exception {
        // Stopping the drone before opening makes every request from the screen fail.
        drone.stop();
        MemorySettingActivity activity = open();
        String failed = activity.getString(R.string.setting_operation_fail);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Every dialog shown so far is scanned; only the one holding the downloading icon is the
        // storage page's wait.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The storage page's wait is closed; the link's own alerts stay.
            if (dialog.findViewById(R.id.setting_memory_downloading_icon) != null) {
                assertFalse(dialog.isShowing());
            }
        }
    }

    /** The pages are laid out, as on a phone, before the drone's answers are handled. */
    private static MemorySettingActivity open() {
        // No extras are passed when opening the screen.
        return SessionScreens.open(MemorySettingActivity.class, null);
    }

    private static BaseMediaItemAdapter page(MemorySettingActivity activity, int index) {
        return (BaseMediaItemAdapter) grid(activity, index).getAdapter();
    }

    private static RecyclerView grid(MemorySettingActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.container);
        // getFragment(index) returns the page fragment for the pager index; its view must exist
        // before the grid is looked up.
        RemoteMediaFragment fragment = (RemoteMediaFragment) ((MemorySettingAdapter) pager.getAdapter()).getFragment(index);
        return fragment.getView().findViewById(R.id.recycler_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
