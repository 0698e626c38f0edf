/*
 * Tests the shot-mode tutorial screen against a StandInDrone started fresh in a temporary folder
 * before each test and stopped after it, with the drone link ended first. Set-up grants
 * permissions and registers the three running videos with Robolectric's media player. Tests open
 * the screen through open, which passes the mode and a not-from-settings flag. They poll through
 * waitFor, which moves the main looper's clock forward between tries. Two tests stop the drone
 * before opening the screen to check the paths taken without it.
 */
package com.galriro.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.zz.rnlib.HoverNativeModule;
import com.facebook.react.ReactApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.newui.home.HomeActivity;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.view.widget.TextureVideoView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.drone.StandInDrone;

/**
 * A shot mode's tutorial: its videos play, and with the stand-in drone ready the start button opens
 * the camera in that mode; without the drone it opens the Wi-Fi check page.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialVideoActivityTest {
    /**
     * Gives each test an empty folder for the drone, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInDrone drone;

    @Before
    public void startTheDrone() throws Exception {
        // Robolectric grants no permission by itself, so these are granted before the drone starts
        // and before any screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        drone = StandInDrone.start(folder.getRoot());
        drone.pointAppAtIt();
        // Each raw video is looked up by name and registered under its android.resource URI with a
        // 2000 ms length and no preparation delay, so the shadowed player has media info for it.
        for (String video : new String[]{"running_1", "running_2", "running_3"}) {
            int id = app.getResources().getIdentifier(video, "raw", app.getPackageName());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)),
                    new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
    }

    @After
    public void stopTheDrone() {
        TestHoverApplication.endDroneLink();
        drone.stop();
    }

    @Test
    public void theTutorialPlaysItsVideosThenOpensTheCameraInItsMode() {
        HoverController controller = HoverController.getInstance(app);
        controller.start();
        // The controller must be active, with its TCP channel not occupied, before the tutorial
        // opens.
        waitFor(() -> controller.isActive() && !controller.isTcpOccupied());
        TutorialVideoActivity tutorial = open(ShotMode.Running);
        // Waits until the controller's status byte is anything other than 2.
        waitFor(() -> controller.getHoverStatusByte() != 2);
        RecyclerView videos = tutorial.findViewById(R.id.rv_video_list);
        // One item for each of the three registered videos.
        assertEquals(3, videos.getAdapter().getItemCount());
        TextureVideoView first = videos.getChildAt(0).findViewById(R.id.item_tutorial_texture_view);
        waitFor(() -> first.getState() == TextureVideoView.PlayState.PLAYING);

        tutorial.findViewById(R.id.tutorial_start_btn).performClick();
        // The click starts the camera directly, so the intent is read from the tutorial's own
        // record of started activities.
        Intent camera = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The default of -1 makes a missing mode extra fail the check.
        assertEquals(ShotMode.Running.getValue(), camera.getIntExtra("key_camera_mode", -1));
    }

    @Test
    public void theHomeScreensShotModeOpensItsTutorial() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Clears anything started during home's setup, so the next read sees only what goToFly
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(HoverNativeModule.class).goToFly("Running");
        Intent tutorial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TutorialVideoActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(ShotMode.Running, tutorial.getSerializableExtra("tutorial_video_intent"));
        // Ends home's lifecycle before the test returns.
        home.pause().stop().destroy();
    }

    @Test
    public void withoutTheDroneStartOpensTheWifiCheckPage() {
        // Stopping the drone before the screen opens sets up the no-drone case.
        drone.stop();
        TutorialVideoActivity tutorial = open(ShotMode.Orbit);
        TextView start = tutorial.findViewById(R.id.tutorial_start_btn);
        assertEquals(app.getString(R.string.check_page_connect_wifi), start.getText().toString());
        start.performClick();
        // Without the drone, the check page is started for a result, so it is read from that
        // record instead of the plain one.
        Intent check = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(CheckPageActivity.class.getName(), check.getComponent().getClassName());
        // The default of 0 tells a missing flag apart from the expected 1.
        assertEquals(1, check.getIntExtra("home_check_page_intent", 0));
    }

    @Test
    public void withoutTheDroneTheSkipBoxOnlyTogglesItself() {
        drone.stop();
        TutorialVideoActivity tutorial = open(ShotMode.Orbit);
        CheckBox skip = tutorial.findViewById(R.id.tutorial_check_box);
        boolean before = skip.isChecked();
        tutorial.findViewById(R.id.tutorial_layout_check_box).performClick();
        assertEquals(!before, skip.isChecked());
        // Null means the box click started nothing for a result.
        assertNull(shadowOf(tutorial).getNextStartedActivityForResult());
    }

    private TutorialVideoActivity open(ShotMode mode) {
        Intent intent = new Intent(app, TutorialVideoActivity.class).putExtra("tutorial_video_intent", mode)
                .putExtra("tutorial_video_from_settings", false);
        TutorialVideoActivity activity = Robolectric.buildActivity(TutorialVideoActivity.class, intent).setup().get();
        // Moves the main looper's clock forward one second and runs everything that came due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Each try moves the looper clock 100 ms forward, runs due tasks, then checks the
        // condition. It throws when the condition still fails on the try with i equal to 3000, the
        // 3001st try. That is about 300 s of looper time and 60 s of real sleep.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 3000) {
                throw new AssertionError("timed out");
            }
            try {
                // The real sleep gives the drone's and the controller's own threads time to
                // progress between tries.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
