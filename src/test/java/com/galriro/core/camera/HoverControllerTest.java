package com.galriro.core.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.table.ActivateTable;
import com.galriro.core.network.response.Activate;
import com.galriro.core.tutorial.CameraSettings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.drone.StandInDrone;

/**
 * The drone link's jobs, from HoverController against the stand-in drone on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HoverControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written from the link's thread while the test thread reads it, hence a copy-on-write list.
     */
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private final AtomicInteger connects = new AtomicInteger();
    private final AtomicInteger losses = new AtomicInteger();
    private StandInDrone drone;
    private HoverController controller;

    @Before
    public void connect() throws Exception {
        // Install-time permissions, granted on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The drone's only stored file; the storage check expects exactly these 1000 bytes as
        // used.
        Files.write(new File(folder.getRoot(), "IMG_0001.jpg").toPath(), new byte[1000]);
        drone = StandInDrone.start(folder.getRoot());
        drone.pointAppAtIt();
        controller = HoverController.getInstance(context);
        controller.setResponseListener(new HoverController.HoverResponseListener() {
            @Override
            public boolean onMessage(byte[] msg) {
                frames.add(msg);
                return false;
            }

            @Override
            public void onConnectionChanged(boolean state) {
                (state ? connects : losses).incrementAndGet();
            }
        });
        // Both values come from the drone's replies, so once they are set the handshake is done.
        waitFor(() -> controller.getSystemModelCode() != 0 && controller.getSerialNumber() != null);
    }

    @After
    public void disconnect() {
        // The camera is stopped before the drone goes away.
        controller.stopCamera();
        drone.stop();
    }

    @Test
    public void connectsAndAsksVersionSerialAndModel() {
        assertTrue(controller.isConnected());
        assertEquals("1-1.8-1.0.22", controller.getFirmwareVersion());
        assertEquals("HS0001STANDIN", controller.getSerialNumber());
        assertTrue(controller.isActive());
        // The serial is saved to preferences only after the link's TCP work ends, so the test
        // waits for that first.
        waitFor(() -> !controller.isTcpOccupied());
        assertEquals("HS0001STANDIN", PreferenceManager.getDefaultSharedPreferences(context).getString("key_latest_hover_sn", null));
    }

    @Test
    public void keepsTheLinkThroughHeartbeats() throws Exception {
        // Eleven seconds, each on the app's handler clock and in real time: the app drops a link
        // that sends no heartbeat for ten.
        for (int i = 0; i < 11; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(1000);
        }
        assertTrue(controller.isConnected());
        // Exactly one connect and no loss across the whole period.
        assertEquals(1, connects.get());
        assertEquals(0, losses.get());
    }

    @Test
    public void reconnectsAfterTheDroneDropsTheLink() {
        drone.dropLink();
        // Dropping the link makes the controller connect a second time on its own.
        waitFor(() -> connects.get() == 2);
        waitFor(() -> controller.isConnected() && drone.isLinked());
    }

    @Test
    public void batteryStorageAndCameraStatusReachTheAppsState() {
        waitFor(() -> controller.getBatteryValue() == 80);
        assertEquals(40, controller.getTemperature());

        controller.updateStorageInfo();
        waitFor(() -> controller.getStorageTotal() > 0);
        assertEquals(1000, controller.getStorageUsed());
        // Free space is total minus the 1000 bytes used.
        assertEquals(controller.getStorageTotal() - 1000, controller.getStorageFree());

        controller.setFlashMode(1);
        controller.openOwnerMode(true);
        controller.queryCameraStatus();
        // Frame type -65 is the camera status reply; the test waits for one sent after the flash
        // and owner-mode changes.
        waitFor(() -> lastFrame((byte) -65) != null);
        DroneStatus status = DroneStatus.parse(lastFrame((byte) -65));
        CameraSettings settings = new CameraSettings(PreferenceManager.getDefaultSharedPreferences(context));
        status.writeTo(settings);
        assertTrue(status.isOperational());
        assertTrue(status.isOwnerModeOn());
        assertEquals(1, settings.getFlashMode());
    }

    @Test
    public void anUnknownSerialIsActivated() {
        waitFor(() -> activation("HS0001STANDIN") != null);
        Activate activate = activation("HS0001STANDIN");
        assertEquals("1-1.8-1.0.22", activate.getVersion());
        assertFalse(activate.getPosition().isEmpty());
    }

    @Test
    public void aShortCameraStatusIsNotParsed() {
        // A 20-byte status body is rejected while a 22-byte one parses.
        assertEquals(null, DroneStatus.parse(MessageCodec.encode(new byte[20], (byte) -65)));
        assertNotNull(DroneStatus.parse(MessageCodec.encode(new byte[22], (byte) -65)));
    }

    @Test
    public void aLogTooLongForOneFrameIsNotSent() {
        assertTrue(controller.backupLog("backup.log"));
        // A 10-character file name is sent; a 256-character one is refused and returns false.
        assertFalse(controller.backupLog(new String(new char[256]).replace('\0', 'x')));
    }

    /**
     * Linear search of every stored activation; null when none has this serial.
     */
    private Activate activation(String serial) {
        for (Activate activate : ActivateTable.queryAll(context)) {
            if (serial.equals(activate.getSerial_number())) {
                return activate;
            }
        }
        return null;
    }

    /**
     * The frame type is the byte at index 2; the latest frame of that type wins.
     */
    private byte[] lastFrame(byte type) {
        byte[] last = null;
        for (byte[] frame : frames) {
            if (frame[2] == type) {
                last = frame;
            }
        }
        return last;
    }

    /** Waits in real time (the sandbox's clock stands still) for up to ten seconds. */
    private static void waitFor(BooleanSupplier condition) {
        // Checks, then sleeps 20 ms of real time, giving up after 3000 failed checks.
        for (int i = 0; !condition.getAsBoolean(); i++) {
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
