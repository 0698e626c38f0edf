/*
 * Runs CameraActivity, started with key_camera_mode 1, against a StandInDrone that serves a
 * temporary folder holding P0001.jpg. It clicks the shutter and checks that the phone's DCIM
 * folder ends up with the same bytes. External storage is shown as mounted with free space through
 * Robolectric shadows. The shutter is clicked only after HoverController, obtained through
 * getInstance, is connected and has read the drone's storage. The activity, the controller's
 * camera and the drone are shut down at the end.
 */
package com.galriro.hover.control.support;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.galriro.core.camera.HoverController;
import com.galriro.hover.CameraActivity;
import com.galriro.hover.R;
import com.galriro.hover.download2.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import standin.drone.StandInDrone;

@RunWith(RobolectricTestRunner.class)
public class PreviewPresenterTest {
    /**
     * A fresh directory for each test, removed afterwards; here it holds the drone's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The shutter on the camera screen: the drone's photo-taken frame names its file, which the app downloads. */
    @Test
    public void aPhotoTakenFrameDownloadsThePhotoFromTheDrone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] photo = "a photo the drone took".getBytes();
        // The drone side's copy; the downloaded file is later compared byte for byte with this
        // array.
        Files.write(folder.newFile("P0001.jpg").toPath(), photo);
        // The phone's storage is there, with room for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available blocks are each 1 << 20, which is 1,048,576.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        StandInDrone drone = StandInDrone.start(folder.getRoot());
        drone.pointAppAtIt();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("key_camera_mode", 1)).setup();
        HoverController link = HoverController.getInstance(app);
        // The click waits until the controller is connected, its TCP channel is not occupied and
        // it reports a storage total above zero.
        waitFor(() -> link.isConnected() && !link.isTcpOccupied() && link.getStorageTotal() > 0);

        camera.get().findViewById(R.id.btn_camera_shutter).performClick();
        File saved = new File(FileUtils.getDcimDir(), "P0001.jpg");
        // Waits on the full length rather than on the file existing, since a file can exist before
        // all its bytes are written.
        waitFor(() -> saved.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(saved.toPath()));
        // The activity goes through pause, stop and destroy first; the controller is a shared
        // instance, so its camera is stopped by hand, and the drone stops last.
        camera.pause().stop().destroy();
        link.stopCamera();
        drone.stop();
    }
}
