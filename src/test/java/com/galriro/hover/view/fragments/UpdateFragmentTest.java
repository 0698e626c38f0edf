/*
 * Runs the firmware update page of SettingsBaseActivity with a StandInWebService that serves
 * release.json and a firmware file, and a StandInDrone that keeps the uploaded package under
 * otapkg. startStandIns also grants internet and storage writes, mounts external storage with
 * registered StatFs figures, reports Wi-Fi and waits for HoverController's first firmware version.
 * The test clicks through the steps, doing the DownloadManager's work itself in step 2, then
 * checks the drone holds the exact bytes and that the controller reports the new version after the
 * link drops. Waiting uses the file's own waitFor, which idles the main looper between checks.
 */
package com.galriro.hover.view.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galriro.core.camera.HoverController;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

/**
 * The firmware update page (settings category 2) through its four steps, against the stand-in web
 * service's release and the stand-in drone's package upload.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Served as the release file; the same bytes must arrive on the drone as otapkg/package.bin.
     */
    private final byte[] firmware = "the new firmware".getBytes(StandardCharsets.UTF_8);
    private File droneFolder;
    private StandInDrone drone;
    private StandInWebService web;

    @Before
    public void startStandIns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        droneFolder = folder.newFolder("drone");
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
        // newFolder("web", "firmware") makes web/firmware; the service is rooted at web, so both
        // files are served under firmware.
        File release = folder.newFolder("web", "firmware");
        Files.write(new File(release, "hover_1.0.23.bin").toPath(), firmware);
        // firmware_version is the string the page must show as latest and the controller must
        // report after the restart.
        Files.write(new File(release, "release.json").toPath(), ("{\"firmware_version\":\"1-1.8-1.0.23\","
                + "\"file\":\"hover_1.0.23.bin\",\"force\":false,\"changelog\":[]}").getBytes(StandardCharsets.UTF_8));
        web = StandInWebService.start(release.getParentFile());
        web.pointAppAtIt();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_terms_and_policy", true).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats gives external storage 1000 blocks, all free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        HoverController.getInstance(app).start();
        waitFor(() -> HoverController.getInstance(app).getFirmwareVersion() != null);
    }

    @After
    public void stopStandIns() {
        TestHoverApplication.endDroneLink();
        drone.stop();
        web.stop();
    }

    @Test
    public void aNewerFirmwareIsDownloadedCheckedUploadedAndInstalled() throws Exception {
        // Category 2 opens the firmware update page.
        Intent intent = new Intent(app, SettingsBaseActivity.class).putExtra("com.galriro.hover.setting_category", 2);
        SettingsBaseActivity page = Robolectric.buildActivity(SettingsBaseActivity.class, intent).setup().get();

        // Step 1: the service's newer release.
        waitFor(() -> page.findViewById(R.id.setting_update_firmware_bottom_button) != null
                && page.findViewById(R.id.setting_update_firmware_bottom_button).isEnabled());
        // The latest version shown comes from release.json.
        assertEquals("1-1.8-1.0.23", ((TextView) page.findViewById(R.id.setting_update_firmware_latest_version)).getText().toString());
        page.findViewById(R.id.setting_update_firmware_bottom_button).performClick();

        // Step 2: the system's download manager fetches the package, as a device's would.
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // The page queues exactly one download request.
        waitFor(() -> downloads.getRequestCount() == 1);
        // While it runs, the step shows its progress and Next, not the failure.
        assertTrue(UpdateFragmentTest.<View>waitForView(page, R.id.setting_update_firmware_step2_next).isShown());
        // Ids are tried from 0 upward until the shadow holds a request; the count of one checked
        // above means the loop finds it.
        long id = 0;
        while (downloads.getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = downloads.getRequest(id);
        // The served file is copied from the request's URI to its destination, replacing anything
        // there, as a download would.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marked successful, then DOWNLOAD_COMPLETE is broadcast with the same id; the test then
        // waits for Next to become enabled.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> page.findViewById(R.id.setting_update_firmware_step2_next) != null
                && page.findViewById(R.id.setting_update_firmware_step2_next).isEnabled());
        page.findViewById(R.id.setting_update_firmware_step2_next).performClick();

        // Step 3: the phone is on the drone's Wi-Fi.
        TextView next = waitForView(page, R.id.setting_update_firmware_step3_next);
        // Clicked only once its text has become the Next string.
        waitFor(() -> app.getString(R.string.setting_update_firmware_button_next).equals(next.getText().toString()));
        next.performClick();

        // Step 4: confirmed, uploaded, installed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // confirm_left on the latest dialog confirms the install.
        ShadowDialog.getLatestDialog().findViewById(com.galriro.core.R.id.confirm_left).performClick();
        waitForView(page, R.id.setting_update_firmware_step_success_home);
        assertArrayEquals(firmware, Files.readAllBytes(new File(droneFolder, "otapkg/package.bin").toPath()));

        // The drone restarts on the new firmware.
        drone.dropLink();
        // Waits until the controller reports the release's version.
        waitFor(() -> "1-1.8-1.0.23".equals(HoverController.getInstance(app).getFirmwareVersion()));
        page.findViewById(R.id.setting_update_firmware_step_success_home).performClick();
        // The home button leaves a result intent with update.firmware.go.home set to true.
        assertEquals(true, shadowOf(page).getResultIntent().getBooleanExtra("update.firmware.go.home", false));
    }

    /**
     * The unchecked cast lets each caller take the view as its own type, View or TextView here; a
     * wrong type fails with ClassCastException at the caller.
     */
    private static <T> T waitForView(SettingsBaseActivity page, int id) {
        waitFor(() -> page.findViewById(id) != null);
        return (T) page.findViewById(id);
    }

    /**
     * Each round idles the main looper by 100 ms of its clock, checks, then sleeps 20 ms of real
     * time; the last check is at i == 3000, so 3001 checks and about 300 s of looper time pass
     * before it fails.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 3000) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
