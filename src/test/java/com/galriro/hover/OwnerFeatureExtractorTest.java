/*
 * Runs OwnerFeatureExtractor against a StandInDrone and a StandInWebService, feeds its camera
 * preview a made-up frame until the success view appears, then checks the zip written to the
 * drone's folder. startDrone points the app at both services and registers a front-facing camera
 * with ShadowCamera before the activity is built; stop tears the activity down before ending the
 * drone link and stopping both services. The local waitFor both sleeps and advances the main
 * looper, so background replies and main-thread posts progress together.
 */
package com.galriro.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.galriro.core.camera.HoverController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class OwnerFeatureExtractorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private StandInWebService web;
    private File droneFolder;
    /**
     * Kept as a field so stop() can pause, stop and destroy the activity the test built.
     */
    private ActivityController<OwnerFeatureExtractor> controller;

    @Before
    public void startDrone() throws Exception {
        droneFolder = folder.newFolder("drone");
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
        // the app builds its web services once, on the addresses it first finds
        web = StandInWebService.start(folder.newFolder("web"));
        web.pointAppAtIt();
        // Camera id 0 is registered as front-facing so the activity finds a front camera.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        TestHoverApplication.endDroneLink();
        drone.stop();
        web.stop();
    }

    /** Twenty good faces from the phone's camera make the model, which goes up to the drone. */
    @Test
    public void capturesTheOwnersFaceAndSendsItToTheDrone() throws Exception {
        controller = Robolectric.buildActivity(OwnerFeatureExtractor.class).setup();
        OwnerFeatureExtractor activity = controller.get();
        HoverController link = HoverController.getInstance(RuntimeEnvironment.getApplication());
        // Waits for a connected link that has also reported a battery level, so the drone has
        // answered before the capture starts.
        waitFor(() -> link.isConnected() && link.getBatteryValue() > 0);
        TextureView preview = activity.findViewById(R.id.camera_preview);
        // Robolectric draws nothing, so the surface texture is set and the listener told of it by
        // hand, with a 640x480 size.
        SurfaceTexture texture = new SurfaceTexture(1);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);

        activity.findViewById(R.id.start_btn).performClick();
        // The activity's camera is a private field, read by reflection to reach its shadow.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Sized as a YUV 4:2:0 frame, one luma byte per pixel plus half as much chroma; a 640x480
        // preview gives 460,800 bytes.
        byte[] face = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < face.length; i++) {
            // A fixed pattern that wraps modulo 256, the same on every run.
            face[i] = (byte) (i * 7);
        }
        View success = activity.findViewById(R.id.success_container);
        waitFor(() -> {
            // The same frame is delivered once per poll until the activity shows success.
            shadowOf(camera).invokePreviewCallback(face);
            return success.getVisibility() == View.VISIBLE;
        });
        // the face images the model was made from, each a picture
        try (ZipFile zip = new ZipFile(new File(droneFolder, "hidden/owner.zip"))) {
            // Exactly ten entries, face_00.png to face_09.png, in that order; the "face_0" prefix
            // builds names only for single digits.
            assertEquals(IntStream.range(0, 10).mapToObj(i -> "face_0" + i + ".png").collect(Collectors.toList()),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
            // ImageIO.read returns null for data it cannot decode, so a non-null result shows the
            // last entry is a readable image.
            assertNotNull(ImageIO.read(zip.getInputStream(zip.getEntry("face_09.png"))));
        }
    }

    /**
     * Polls up to 3000 times at 20 ms, about 60 seconds in total; the sleep lets other threads run
     * and idleFor moves the main looper's clock 20 ms so due tasks run.
     */
    private static void waitFor(Check condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.holds()) {
                return;
            }
        }
        // Fails the test with "timed out" once all polls pass without the condition holding.
        assertFalse("timed out", true);
    }

    /**
     * Lets a condition throw checked exceptions from inside the wait.
     */
    private interface Check {
        boolean holds() throws Exception;
    }
}
