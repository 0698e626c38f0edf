/*
 * Drives the send-log page of SettingsBaseActivity by its buttons against a StandInDrone and a
 * StandInWebService, each rooted in its own temporary folder. startStandIns writes one drone log
 * file, starts both, sets the terms preference, reports a connected Wi-Fi network and starts
 * HoverController, waiting until it has a firmware version; stopStandIns ends the drone link and
 * stops both. Each test then finds the uploaded object as a file in the web folder under the
 * drone's serial and compares it with what the page packed.
 */
package com.galriro.hover.view.fragments;

import static com.galriro.hover.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galriro.core.camera.HoverController;
import com.galriro.core.util.LogWriter;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

/**
 * The send-log page (settings category 14): the app's logs and the drone's logs are packed and
 * uploaded to the stand-in object storage, and the page reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInDrone drone;
    private StandInWebService web;
    /**
     * Kept so uploaded can look inside the storage after a test.
     */
    private File webFolder;

    @Before
    public void startStandIns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        File droneFolder = folder.newFolder("drone");
        // The log folder must exist before system.log is written into it; the second test expects
        // its text "drone log" back from the upload.
        new File(droneFolder, "log").mkdirs();
        Files.write(new File(droneFolder, "log/system.log").toPath(), "drone log".getBytes(StandardCharsets.UTF_8));
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
        webFolder = folder.newFolder("web");
        web = StandInWebService.start(webFolder);
        web.pointAppAtIt();
        // Committed before any page opens, so the page reads the terms preference as true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_terms_and_policy", true).commit();
        // ShadowNetworkInfo makes a connected Wi-Fi network the active one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        HoverController.getInstance(app).start();
        // Tests begin only once getFirmwareVersion is non-null.
        waitFor(() -> HoverController.getInstance(app).getFirmwareVersion() != null);
    }

    @After
    public void stopStandIns() {
        // The drone link is ended before the drone stops.
        TestHoverApplication.endDroneLink();
        drone.stop();
        web.stop();
    }

    @Test
    public void theAppsLogsArePackedUploadedAndReported() throws Exception {
        // One line written to a fresh app log file and closed, so there is an app log for the page
        // to pack.
        LogWriter log = LogWriter.getInstance(app);
        log.openLogFile("test");
        log.writeLog("the app's line");
        log.closeLog();
        SettingsBaseActivity page = open();
        TextView size = page.findViewById(R.id.text_log_size);
        // Clicking waits until the size text is filled and the first button is enabled.
        waitFor(() -> size.getText().length() > 0 && page.findViewById(R.id.btn_fragment_send_log_first).isEnabled());

        page.findViewById(R.id.btn_fragment_send_log_first).performClick();
        // The appearance of txt_log_success_cancel is taken as the end of the send.
        waitFor(() -> page.findViewById(R.id.txt_log_success_cancel) != null);
        File packed = new File(app.getExternalFilesDir(null), "logToSend.zip");
        // The object whose name holds "_log_" must equal logToSend.zip in the app's external files
        // folder byte for byte.
        assertArrayEquals(Files.readAllBytes(packed.toPath()), Files.readAllBytes(uploaded("_log_").toPath()));
        // A send time is stored in the default preferences.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("key_log_last_send_time", null));
    }

    @Test
    public void theDronesLogsAreDownloadedThenUploaded() throws Exception {
        SettingsBaseActivity page = open();
        // Choosing the drone log layout before the first button leads to the download step instead
        // of a direct upload.
        page.findViewById(R.id.layout_hover_log).performClick();
        page.findViewById(R.id.btn_fragment_send_log_first).performClick();
        waitFor(() -> page.findViewById(R.id.btn_fragment_send_log_second) != null);

        TextView download = page.findViewById(R.id.btn_fragment_send_log_second);
        // The second button is clicked twice: here to start the download, then again once its text
        // becomes the Next string.
        download.performClick();
        waitFor(() -> app.getString(R.string.setting_update_firmware_button_next).equals(download.getText().toString()));
        download.performClick();
        waitFor(() -> page.findViewById(R.id.btn_fragment_send_log_third) != null);

        // The phone leaves the drone's Wi-Fi for one with internet before the upload.
        HoverController.getInstance(app).stopCamera();
        // The third step's button starts the upload.
        page.findViewById(R.id.btn_fragment_send_log_third).performClick();
        waitFor(() -> page.findViewById(R.id.txt_log_success_cancel) != null);
        // contents joins every entry's text, so a zip holding only system.log reads "drone log".
        assertEquals("drone log", contents(uploaded("_hover_")));
    }

    private SettingsBaseActivity open() {
        // Category 14 opens the send-log page.
        Intent intent = new Intent(app, SettingsBaseActivity.class).putExtra("com.galriro.hover.setting_category", 14);
        return Robolectric.buildActivity(SettingsBaseActivity.class, intent).setup().get();
    }

    /** The object the storage holds under the drone's serial whose name has the given kind. */
    private File uploaded(String kind) {
        // listFiles gives null when the folder is absent, hence the assertNotNull; the first name
        // containing kind is returned.
        File[] objects = new File(webFolder, "oss/android/HS0001STANDIN").listFiles();
        assertNotNull(objects);
        for (File object : objects) {
            if (object.getName().contains(kind)) {
                return object;
            }
        }
        throw new AssertionError("no " + kind + " object");
    }

    /** The text of every file in an uploaded zip, one after another. */
    private static String contents(File zip) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Each entry is read until read returns no more bytes before the next entry; all bytes
            // are decoded as UTF-8 once at the end, so a character split across two buffers stays
            // whole.
            while (in.getNextEntry() != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
        }
        return text.toString("UTF-8");
    }
}
