/*
 * Opens SettingsBaseActivity with each category number and checks which fragment fills its content
 * frame, then drives several pages against a StandInDrone and a StandInWebService: Wi-Fi name and
 * password, frequency band, factory reset, calibration, feedback, app update and the switches kept
 * in preferences. Before each test the INTERNET permission is granted, both services are started
 * and pointed at, the terms are marked accepted and the HoverController link is started and
 * awaited until it reports a firmware version, so pages open on a connected drone. After each test
 * the link is ended before the services stop, and open() builds a fresh activity per call.
 */
package com.galriro.hover;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import cn.zz.rnlib.HoverNativeModule;
import com.facebook.react.ReactApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.newui.home.HomeActivity;
import com.galriro.hover.setting.fragment.BeastModeFragment;
import com.galriro.hover.setting.fragment.OwnerModeFragment;
import com.galriro.hover.setting.fragment.TutorialListFragment;
import com.galriro.hover.setting.fragment.VideoSettingFragment;
import com.galriro.hover.setting.fragment.WatermarkFragment;
import com.galriro.hover.view.fragments.AboutFragment;
import com.galriro.hover.view.fragments.CalibrateFragment;
import com.galriro.hover.view.fragments.CalibrateInitFragment;
import com.galriro.hover.view.fragments.ConnectionFragment;
import com.galriro.hover.view.fragments.ControlModeFragment;
import com.galriro.hover.view.fragments.DownloadBackgroundFragment;
import com.galriro.hover.view.fragments.FactoryResetFragment;
import com.galriro.hover.view.fragments.HelpCenterFragment;
import com.galriro.hover.view.fragments.SendLogManagerFragment;
import com.galriro.hover.view.fragments.SetFrequencyBandFragment;
import com.galriro.hover.view.fragments.SettingHomeFragment;
import com.galriro.hover.view.fragments.SupportAndFeedbackFragment;
import com.galriro.hover.view.fragments.UpdateFirmwareFragment;
import com.galriro.hover.view.fragments.UpdateFragment;
import com.google.gson.JsonObject;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

/**
 * The settings pages, opened as the app opens them (SettingsBaseActivity with a category), against
 * the stand-in drone and web service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBaseActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Application context for preferences, strings and the HoverController instance.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInDrone drone;
    private StandInWebService web;

    @Before
    public void startStandIns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        drone = StandInDrone.start(folder.newFolder("drone"));
        drone.pointAppAtIt();
        web = StandInWebService.start(folder.newFolder("web"));
        web.pointAppAtIt();
        // Marks the terms as accepted so pages open directly; the terms test sets it back to
        // false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_terms_and_policy", true).commit();
        HoverController.getInstance(app).start();
        // A non-null firmware version shows the link has exchanged data with the drone.
        waitFor(() -> HoverController.getInstance(app).getFirmwareVersion() != null);
    }

    @After
    public void stopStandIns() {
        TestHoverApplication.endDroneLink();
        drone.stop();
        web.stop();
    }

    @Test
    public void eachCategoryOpensItsPage() {
        // Category numbers 3 and 7 are not in the table; 10 and 11 both open
        // SupportAndFeedbackFragment.
        Object[][] pages = {{0, SettingHomeFragment.class}, {1, AboutFragment.class}, {2, UpdateFragment.class},
                {4, ConnectionFragment.class}, {5, FactoryResetFragment.class}, {6, HelpCenterFragment.class},
                {8, TutorialListFragment.class}, {9, SetFrequencyBandFragment.class}, {10, SupportAndFeedbackFragment.class},
                {11, SupportAndFeedbackFragment.class}, {12, BeastModeFragment.class}, {13, VideoSettingFragment.class},
                {14, SendLogManagerFragment.class}, {15, WatermarkFragment.class}, {16, DownloadBackgroundFragment.class},
                {17, UpdateFirmwareFragment.class}, {18, OwnerModeFragment.class}, {19, ControlModeFragment.class},
                {20, CalibrateFragment.class}, {21, CalibrateInitFragment.class}};
        for (Object[] page : pages) {
            // The failure message names the category that opened the wrong page.
            assertEquals("category " + page[0], page[1], page(open((Integer) page[0])).getClass());
        }
    }

    @Test
    public void theHomeScreenOpensTheSettingsList() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Activities started while the home screen was set up are cleared, so the next one is the
        // settings screen opened from the React module.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(HoverNativeModule.class).openSettingPage();
        // The intent from openSettingPage is used as is to build the settings screen, which shows
        // the home list.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SettingsBaseActivity list = Robolectric.buildActivity(SettingsBaseActivity.class, settings).setup().get();
        assertEquals(SettingHomeFragment.class, page(list).getClass());
        // The home screen is torn down after the settings screen has been checked.
        home.pause().stop().destroy();
    }

    @Test
    public void theTermsComeFirstUntilAccepted() {
        // Overrides setUp's accepted flag for this test only.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_terms_and_policy", false).commit();
        // Opening any category without accepted terms starts TermsActivity first.
        open(1);
        assertEquals(TermsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getComponent().getClassName());
    }

    @Test
    public void theHomeListOpensAPageAfterItsChecks() {
        SettingsBaseActivity home = open(0);
        // The calibrate row starts category 21, CalibrateInitFragment in the table above.
        home.findViewById(R.id.btn_setting_calibrate).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(21, started.getIntExtra("com.galriro.hover.setting_category", -1));

        // With the link stopped, the connection row starts nothing and shows the connect alert.
        HoverController.getInstance(app).stopCamera();
        home.findViewById(R.id.btn_setting_connection).performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.connect_to_hover_alert), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void theWifiNameAndPasswordGoToTheDrone() {
        SettingsBaseActivity page = open(4);
        EditText name = page.findViewById(R.id.setting_connection_camera_name);
        EditText password = page.findViewById(R.id.setting_connection_wifi_password);
        EditText confirm = page.findViewById(R.id.setting_connection_confirm_password);
        // The page first shows the drone's current name and password, read over the link.
        waitFor(() -> "HOVER-STANDIN".equals(name.getText().toString()) && "12345678".equals(password.getText().toString()));

        name.setText("MY-HOVER");
        password.setText("secret-99");
        confirm.setText("secret-98");
        page.findViewById(R.id.setting_connection_change).performClick();
        // The two passwords differ, so the change is refused with a toast.
        assertEquals(app.getString(R.string.setting_connection_password_different), ShadowToast.getTextOfLatestToast());
        password.setText("short");
        confirm.setText("short");
        // Matching but five-character passwords are refused for length; the nine-character one
        // below is accepted.
        page.findViewById(R.id.setting_connection_change).performClick();
        assertEquals(app.getString(R.string.setting_connection_password_length_invalid), ShadowToast.getTextOfLatestToast());

        password.setText("secret-99");
        confirm.setText("secret-99");
        page.findViewById(R.id.setting_connection_change).performClick();
        waitFor(() -> app.getString(R.string.setting_connection_change_successfully).equals(message(ShadowDialog.getLatestDialog())));

        // A fresh page reads the values back from the drone, showing the change reached it.
        SettingsBaseActivity again = open(4);
        EditText newName = again.findViewById(R.id.setting_connection_camera_name);
        EditText newPassword = again.findViewById(R.id.setting_connection_wifi_password);
        waitFor(() -> "MY-HOVER".equals(newName.getText().toString()) && "secret-99".equals(newPassword.getText().toString()));
    }

    @Test
    public void theBandGoesToTheDrone() {
        SettingsBaseActivity page = open(9);
        waitFor(() -> HoverController.getInstance(app).isConnected());
        // List item 1 is chosen; the connection page then shows "5GHZ" as the band.
        shadowOf((ListView) page.findViewById(R.id.list_view_FrequencyBand)).performItemClick(1);
        page.findViewById(R.id.setting_wifi_change).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_left).performClick();
        // Result code 100 is set once the change is done, and a toast reports it.
        waitFor(() -> shadowOf(page).getResultCode() == 100);
        assertEquals(app.getString(R.string.switch_wifi_band_suc), ShadowToast.getTextOfLatestToast());

        SettingsBaseActivity connection = open(4);
        TextView band = connection.findViewById(R.id.setting_connection_frequency_band_content);
        waitFor(() -> "5GHZ".equals(band.getText().toString()));
    }

    @Test
    public void factoryResetRunsItsExchange() {
        SettingsBaseActivity page = open(5);
        waitFor(() -> HoverController.getInstance(app).isConnected());
        // The name is changed first so the reset has something to put back.
        HoverController.getInstance(app).setWifiName("OTHER-NAME", false);
        page.findViewById(R.id.setting_factory_reset_reset).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_left).performClick();
        waitFor(() -> app.getString(R.string.setting_factory_reset_suc).equals(message(ShadowDialog.getLatestDialog())));

        EditText name = open(4).findViewById(R.id.setting_connection_camera_name);
        // After the reset the drone's name is back to "HOVER-STANDIN".
        waitFor(() -> "HOVER-STANDIN".equals(name.getText().toString()));
    }

    @Test
    public void calibrationRunsItsExchange() {
        SettingsBaseActivity start = open(21);
        start.findViewById(R.id.btn_go_calibrate).performClick();
        // The start page opens calibration for a result, with category 20.
        Intent calibrate = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(20, calibrate.getIntExtra("com.galriro.hover.setting_category", -1));

        // The calibration page is built from the intent the start page sent.
        SettingsBaseActivity page = Robolectric.buildActivity(SettingsBaseActivity.class, calibrate).setup().get();
        waitFor(() -> page.findViewById(R.id.calibrate_success_layout).isShown());
        page.findViewById(R.id.calibrate_success_confirm).performClick();
        // Confirming success sets result code 100 and finishes the page.
        assertEquals(100, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theFeedbackFormPostsAndReportsSuccess() {
        // The phone is on a network with internet, not on the drone's Wi-Fi.
        HoverController.getInstance(app).stopCamera();
        SettingsBaseActivity page = open(10);
        ((EditText) page.findViewById(R.id.setting_support_and_feedback_name)).setText("Ann");
        ((EditText) page.findViewById(R.id.setting_support_and_feedback_email)).setText("ann@example.org");
        EditText description = page.findViewById(R.id.setting_support_and_feedback_description);
        description.setText("  It drifts left.  ");
        // The counter shows 581 for this 19-character text, spaces included, while the posted
        // content is trimmed, as checked below.
        assertEquals("581", ((TextView) page.findViewById(R.id.setting_support_and_feedback_words_left)).getText().toString());
        page.findViewById(R.id.setting_support_and_feedback_submit).performClick();

        waitFor(() -> app.getString(R.string.setting_support_and_feedback_successfully).equals(message(ShadowDialog.getLatestDialog())));
        // The first body the web service received from the feedback form.
        JsonObject sent = web.feedback().get(0);
        assertEquals(1, sent.get("type").getAsInt());
        assertEquals("It drifts left.", sent.get("content").getAsString());
        assertEquals("ann@example.org", sent.getAsJsonObject("info").get("email").getAsString());
    }

    @Test
    public void theUpdateRowOffersANewerApp() throws Exception {
        // Placed under the web service's folder, the app directory holding the new build and its
        // release description with version 9.0.0.
        File release = new File(folder.getRoot(), "web/app");
        release.mkdirs();
        Files.write(new File(release, "hover.apk").toPath(), "the new app".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(release, "release.json").toPath(),
                "{\"version\":\"9.0.0\",\"changelog\":\"\",\"file\":\"hover.apk\"}".getBytes(StandardCharsets.UTF_8));
        // Category 16 is DownloadBackgroundFragment, which holds the app update row.
        open(16).findViewById(R.id.setting_app_update_linear).performClick();
        // Any app dialog is awaited first, then its message is checked to be the update offer.
        waitFor(() -> message(ShadowDialog.getLatestDialog()) != null);
        assertEquals(app.getString(R.string.alert_app_update), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void thePreferenceSwitchesPersist() {
        ((Switch) open(12).findViewById(R.id.beast_mode_switch)).performClick();
        assertTrue(((Switch) open(12).findViewById(R.id.beast_mode_switch)).isChecked());

        ((Switch) open(15).findViewById(R.id.setting_switch_watermark_photo)).performClick();
        SettingsBaseActivity watermark = open(15);
        assertTrue(((Switch) watermark.findViewById(R.id.setting_switch_watermark_photo)).isChecked());
        // Only the photo watermark is turned on; the video one stays off.
        assertFalse(((Switch) watermark.findViewById(R.id.setting_switch_watermark_video)).isChecked());

        SettingsBaseActivity video = open(13);
        // List position 2 is picked and the switch toggled; one click leaves it off, so it starts
        // on.
        shadowOf((ListView) video.findViewById(R.id.list_view_my)).performItemClick(2);
        ((Switch) video.findViewById(R.id.video_setting_switch)).performClick();
        SettingsBaseActivity videoAgain = open(13);
        assertEquals(2, ((ListView) videoAgain.findViewById(R.id.list_view_my)).getCheckedItemPosition());
        assertFalse(((Switch) videoAgain.findViewById(R.id.video_setting_switch)).isChecked());

        shadowOf((ListView) open(19).findViewById(R.id.list_view_control_mode)).performItemClick(2);
        // Position 2 is stored as 3; the default of 1 shows a value was written.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_setting_control_mode", 1));
    }

    private SettingsBaseActivity open(int category) {
        Intent intent = new Intent(app, SettingsBaseActivity.class).putExtra("com.galriro.hover.setting_category", category);
        SettingsBaseActivity activity = Robolectric.buildActivity(SettingsBaseActivity.class, intent).setup().get();
        // Runs the tasks the new activity posted to the main looper, so its page is ready.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment page(Activity activity) {
        // The page fragment is the one placed in content_frame.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The message of a dialog the app shows, or null for another kind of dialog. */
    private static String message(Dialog dialog) {
        // getLatestDialog gives null when no dialog has been shown, so waiting on message() keeps
        // polling instead of failing.
        TextView message = dialog == null ? null : dialog.findViewById(com.galriro.core.R.id.confirm_message);
        return message == null ? null : message.getText().toString();
    }
}
