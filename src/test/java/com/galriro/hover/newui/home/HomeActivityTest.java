/*
 * Runs HomeActivity under Robolectric against a StandInDrone and a StandInWebService, each started
 * before every test over its own subfolder of a temporary root and stopped after it. Link state is
 * read from HoverController, a single instance from getInstance, so a link opened by an earlier
 * screen can still be live; stopDrone therefore waits until the controller sees the drone gone.
 * The tests cover drone frames that become a toast and an alert dialog, where selecting a shot
 * mode leads with and without a connection, and the web service's home dialog with its
 * do-not-show-again checkbox. Waits poll conditions because the links answer on other threads.
 */
package com.galriro.hover.newui.home;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galriro.core.camera.HoverController;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.CameraActivity;
import com.galriro.hover.CheckPageActivity;
import com.galriro.hover.HoverApplication;
import com.galriro.hover.R;
import com.galriro.hover.download2.TutorialPreferences;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

/**
 * The home screen with its presenter, the stand-in drone and the web service on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same Application whose string resources the assertions compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDrone drone;
    private StandInWebService web;

    @Before
    public void startStandIns() throws Exception {
        // The web service serves the web subfolder, which the dialog test later fills with
        // dialog.json.
        web = StandInWebService.start(folder.newFolder("web"));
        web.pointAppAtIt();
        drone = StandInDrone.start(folder.newFolder("drone"));
        drone.pointAppAtIt();
    }

    @After
    public void stopStandIns() {
        drone.stop();
        web.stop();
        // The flag is static and outlives the test, so it is put back to false for the next one.
        HoverApplication.imuNoticeShown = false;
    }

    /** The drone is gone once the app's link, also one an earlier screen left open, knows it. */
    private void stopDrone() {
        drone.stop();
        waitFor(() -> !HoverController.getInstance(app).isConnected());
    }

    private HomeActivity connectedHome(ActivityController<HomeActivity> controller) {
        HomeActivity home = controller.setup().get();
        // Three conditions: the drone reports a link, the controller is active, and its TCP
        // channel is not occupied.
        waitFor(() -> drone.isLinked() && HoverController.getInstance(app).isActive()
                && !HoverController.getInstance(app).isTcpOccupied());
        return home;
    }

    @Test
    public void thePresenterLivesWithTheScreenAndShowsTheDronesMessagesAndDialogs() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        connectedHome(controller);

        // A frame of type 122 with the little-endian int 10 must give exactly one toast, with the
        // firmware-update success text.
        drone.send((byte) 122, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(10).array());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(app.getString(R.string.setting_update_firmware_update_successfully),
                ShadowToast.getTextOfLatestToast());

        // An eleven-byte frame of type 9 with byte 9 set to 2 must raise the
        // calibrate-sensor-to-flight alert.
        byte[] flying = new byte[11];
        flying[9] = 2;
        drone.send((byte) 9, flying);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.calibrate_sensor_to_flight),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // After pause and stop, a second type-122 frame carrying 32 adds no toast, and destroying
        // the screen ends the drone's link.
        controller.pause().stop();
        drone.send((byte) 122, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(32).array());
        controller.destroy();
        waitFor(() -> !drone.isLinked());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aShotModeWithTheDroneNotConnectedOpensTheWifiCheckPage() {
        // The setup connected the drone, so it is stopped and the controller's view of it awaited
        // before the screen starts.
        stopDrone();
        // Set in both shot-mode tests, so the tutorial does not decide which page opens.
        TutorialPreferences.setTutorialSkipped(app, ShotMode.Orbit, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.selectScene(ShotMode.Orbit.toString());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckPageActivity.class.getName(), page.getComponent().getClassName());
        // The check page gets the int 1 and the chosen ShotMode as a serializable extra.
        assertEquals(1, page.getIntExtra("home_check_page_intent", 0));
        assertEquals(ShotMode.Orbit, page.getSerializableExtra("home_check_page_type"));
    }

    @Test
    public void aShotModeWithTheDroneConnectedGoesOnToTheCamera() {
        // Storage write permission is granted only in this test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TutorialPreferences.setTutorialSkipped(app, ShotMode.Orbit, true);
        HomeActivity home = connectedHome(Robolectric.buildActivity(HomeActivity.class));
        // Selection waits until the controller has read the drone's API version.
        waitFor(() -> HoverController.getInstance(app).getApiVersion() != null);
        home.selectScene(ShotMode.Orbit.toString());
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // key_camera_mode carries ShotMode.getValue(), the same extra that PreviewPresenterTest
        // sets by hand.
        assertEquals(ShotMode.Orbit.getValue(), camera.getIntExtra("key_camera_mode", 0));
    }

    /**
     * In another locale than the other tests', whose answers for the same address the app's HTTP
     * cache keeps for a minute.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void theServicesHomeDialogShowsUntilItIsNotToBeShownAgain() throws Exception {
        // Online, away from the drone's Wi-Fi: the app asks the web service only then.
        stopDrone();
        // The web service's answer is this file: id d1, for android, with the checkbox shown.
        Files.write(new File(folder.getRoot(), "web/dialog.json").toPath(), ("{\"id\":\"d1\",\"platform\":\"android\","
                + "\"checkBox\":true,\"title\":\"News\",\"message\":\"A new shot mode\"}").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The home dialog is a separate activity, so the test waits for a started intent rather
        // than for a view.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(HoverDialogActivity.class.getName(), shown.getComponent().getClassName());

        // The dialog activity is built from the very intent the home screen started.
        ActivityController<HoverDialogActivity> dialog =
                Robolectric.buildActivity(HoverDialogActivity.class, shown).setup();
        // The box is ticked before closing, so the choice is made when the dialog closes.
        dialog.get().findViewById(R.id.check_box_pop_hover_dialog).performClick();
        dialog.get().findViewById(R.id.img_hover_dialog_close).performClick();
        dialog.pause().stop();

        Robolectric.buildActivity(HomeActivity.class).setup();
        // Nothing signals that no dialog will come, so the test lets two seconds of wall time
        // pass.
        long answered = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > answered);
        // The earlier getNextStartedActivity consumed the first intent, so null here means the
        // second home screen started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
