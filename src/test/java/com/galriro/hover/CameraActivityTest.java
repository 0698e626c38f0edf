/*
 * Drives CameraActivity, and CompatibleCameraActivity for old firmware, under Robolectric against
 * a StandInDrone serving a temporary media folder and a StandInWebService. startDrone prepares
 * both servers, a free UDP port published as the hover.video.port system property, a pass-through
 * H.264 decoder and the two hint preferences. Each test opens a screen with open(), acts on views
 * or sends drone messages, and polls with waitFor(). While polling, waitFor pushes an RTP video
 * packet to that port whenever the log says the app last asked for the preview. stop() closes the
 * screen, the drone link and both servers, then empties the static DAOs.
 */
package com.galriro.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.base.BaseActivity;
import com.galriro.core.camera.HoverController;
import com.galriro.core.util.Preferences;
import com.galriro.hover.compatibleView.CompatibleCameraActivity;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.newui.session.end.SessionEndActivity;

import org.greenrobot.greendao.AbstractDao;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import standin.drone.StandInDrone;
import standin.web.StandInWebService;

/** The camera screen's jobs against the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class CameraActivityTest {
    /**
     * The drone's photo content; the photo tests compare the downloaded file's length and bytes
     * against it.
     */
    private static final byte[] PHOTO = "a photo the drone took".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private StandInWebService web;
    private ActivityController<? extends BaseActivity> controller;
    private BaseActivity activity;
    /**
     * Free UDP port picked in startDrone; sendVideoFrame sends to it.
     */
    private int videoPort;
    /**
     * Goes up with each packet and feeds both the RTP sequence number and the timestamp, so no two
     * packets repeat.
     */
    private int sequence;
    private String photo;
    /**
     * Base name without extension: the drone holds video.mp4 and thumbnail/video.jpg, and the
     * video test waits for the thumbnail under this name.
     */
    private String video;

    @Before
    public void startDrone() throws Exception {
        File media = folder.newFolder("drone");
        // names of their own, as a drone gives: downloads are known by their address
        photo = "P" + System.nanoTime() + ".jpg";
        video = "V" + System.nanoTime();
        Files.write(new File(media, photo).toPath(), PHOTO);
        Files.write(new File(media, video + ".mp4").toPath(), "a video".getBytes());
        new File(media, "thumbnail").mkdirs();
        Files.write(new File(media, "thumbnail/" + video + ".jpg").toPath(), "its thumbnail".getBytes());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        drone = StandInDrone.start(media);
        drone.pointAppAtIt();
        // the app builds its web services once, on the addresses it first finds
        web = StandInWebService.start(folder.newFolder("web"));
        web.pointAppAtIt();
        // Binding port 0 lets the system choose a free port, and the socket closes at the end of
        // the block, so the port is unbound again before any screen opens.
        try (DatagramSocket free = new DatagramSocket(0)) {
            videoPort = free.getLocalPort();
        }
        System.setProperty("hover.video.port", String.valueOf(videoPort));
        // The AVC decoder copies each input buffer to the output unchanged; its 64 KiB buffers are
        // far larger than the four-byte payloads that sendVideoFrame sends.
        ShadowMediaCodec.addDecoder("video/avc",
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        // the gimbal and yaw hints are taken as seen, so touches reach the controls
        Preferences.setBoolean(RuntimeEnvironment.getApplication(), "key_first_time_to_gimbal", false);
        Preferences.setBoolean(RuntimeEnvironment.getApplication(), "key_first_time_to_yaw", false);
    }

    @After
    public void stop() {
        if (controller != null) {
            // Only tests that opened a screen have a controller; the screen is taken through its
            // lifecycle before the drone link and the servers it talks to are stopped.
            controller.pause().stop().destroy();
        }
        TestHoverApplication.endDroneLink();
        drone.stop();
        web.stop();
        // the app keeps its database objects in statics, so the rows of this test's shots would
        // reach the later tests
        for (String dao : new String[]{"sessionDao", "mediaDao", "taskDao"}) {
            ((AbstractDao<?, ?>) ReflectionHelpers.getStaticField(MediaManager.class, dao)).deleteAll();
        }
    }

    @Test
    public void opensOnTheDronesPictureAndShowsItsBattery() throws Exception {
        open(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_control_camera).getVisibility());
        ImageView battery = activity.findViewById(R.id.image_battery_info);
        // The icon is waited for because open() can return before it shows; the test then checks
        // which mipmap the drawable was created from.
        waitFor(() -> battery.getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.n5_icon_camera_battery_8, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void takesAPhotoThatIsDownloadedFromTheDrone() throws Exception {
        open(1);
        File saved = new File(FileUtils.getDcimDir(), photo);
        activity.findViewById(R.id.btn_camera_shutter).performClick();
        // The test waits first for the file and then for its full length, since the file can exist
        // before all its bytes are written.
        waitFor(saved::isFile);
        waitFor(() -> saved.length() == PHOTO.length);
        assertTrue(Arrays.equals(PHOTO, Files.readAllBytes(saved.toPath())));
    }

    /** The camera for old firmware, as the trial page opens it, takes a photo that is downloaded from the drone. */
    @Test
    public void theOldFirmwaresCameraTakesAPhoto() throws Exception {
        // The drone's firmwareVersion field is set to 1-1.5-1.0.8 before the screen opens.
        ReflectionHelpers.setField(drone, "firmwareVersion", "1-1.5-1.0.8");
        // this camera binds the download service, which Robolectric hands over when told to
        Intent download = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(download,
                download.getComponent(), service.onBind(download));
        open(CompatibleCameraActivity.class, -1);
        activity.findViewById(R.id.btn_camera_shutter).performClick();
        File saved = new File(FileUtils.getDcimDir(), photo);
        waitFor(() -> {
            Intent started;
            // Robolectric records started services without running them, so each round drains the
            // started intents and hands those with a file_name extra to the service by hand; the
            // rest are dropped.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (started.getStringExtra("file_name") != null) {
                    // the system hands the service the download the camera started it with
                    service.onStartCommand(started, 0, 1);
                }
            }
            return saved.length() == PHOTO.length;
        });
        assertTrue(Arrays.equals(PHOTO, Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void switchesBetweenPhotoAndVideo() throws Exception {
        open(7);
        ImageView shutter = activity.findViewById(R.id.btn_manual_shutter);
        activity.findViewById(R.id.btn_camera_switch_video).performClick();
        waitFor(() -> shadowOf(shutter.getDrawable()).getCreatedFromResId() == R.drawable.btn_shutter_video);
        // the way back is refused until the picture comes again after the first switch
        waitFor(() -> {
            if (shadowOf(shutter.getDrawable()).getCreatedFromResId() == R.drawable.btn_shutter_photo) {
                return true;
            }
            activity.findViewById(R.id.btn_camera_switch_video).performClick();
            return false;
        });
    }

    @Test
    public void startsAndStopsAVideo() throws Exception {
        open(7);
        // flying() makes HoverController report system model 5 before any camera control is used.
        flying();
        ImageView shutter = activity.findViewById(R.id.btn_manual_shutter);
        activity.findViewById(R.id.btn_camera_switch_video).performClick();
        waitFor(() -> shadowOf(shutter.getDrawable()).getCreatedFromResId() == R.drawable.btn_shutter_video);

        // The shutter drawable goes from video to stop-record and back to video as recording
        // starts and then stops.
        shutter.performClick();
        waitFor(() -> shadowOf(shutter.getDrawable()).getCreatedFromResId() == R.drawable.btn_camera_stop_record);
        shutter.performClick();
        waitFor(() -> shadowOf(shutter.getDrawable()).getCreatedFromResId() == R.drawable.btn_shutter_video);
        // The drone holds thumbnail/<video>.jpg, and the test expects it to arrive in the
        // thumbnail directory after the recording ends.
        waitFor(() -> new File(FileUtils.getThumbnailDir(), video + ".jpg").isFile());
    }

    @Test
    public void spinStartsAndStops() throws Exception {
        open(6);
        flying();
        TextView label = activity.findViewById(R.id.text_start_or_stop);
        activity.findViewById(R.id.start_spin_or_orbit).performClick();
        // With the drone flying, one click on start_spin_or_orbit must turn the label to the stop
        // text, and a second click must turn it back to the start text.
        waitFor(() -> label.getText().toString().equals(activity.getString(R.string.extractor_stop)));
        activity.findViewById(R.id.start_spin_or_orbit).performClick();
        waitFor(() -> label.getText().toString().equals(activity.getString(R.string.extractor_start)));
    }

    @Test
    public void followsADetectedPersonAndOrbitsThem() throws Exception {
        open(5);
        flying();
        TextView label = activity.findViewById(R.id.text_start_or_stop);
        waitFor(() -> {
            // Re-sent every round, so the test does not depend on which round the app first
            // handles it in.
            drone.send((byte) -66, detection());
            return activity.findViewById(R.id.detect_face_view).getVisibility() == View.VISIBLE;
        });
        // following records by itself, after which the orbit can start
        waitFor(() -> activity.findViewById(R.id.video_recording_time).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.start_spin_or_orbit).performClick();
        // Message -62 with payload 0 follows the click, and the label is then expected to read the
        // stop text.
        drone.send((byte) -62, new byte[]{0});
        waitFor(() -> label.getText().toString().equals(activity.getString(R.string.extractor_stop)));
    }

    @Test
    public void theSticksSendControlFramesWhileHeld() throws Exception {
        open(7);
        View upDown = activity.findViewById(R.id.container_fly_control_up_down);
        long now = SystemClock.uptimeMillis();
        // The finger goes down at y 100, moves to y 40 (60 pixels up) and stays there.
        upDown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        upDown.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 40, 0));
        // Only one move event is sent, so three or more TYPE_FLY_MANUAL_CONTROL lines in the
        // PreviewPresenter log show that frames repeat while the finger stays down.
        waitFor(() -> ShadowLog.getLogsForTag("PreviewPresenter").stream()
                .filter(l -> l.msg.startsWith("TYPE_FLY_MANUAL_CONTROL")).count() >= 3);
        upDown.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 40, 0));
    }

    @Test
    public void liftingTheMotionButtonUnderATutorialStopsTheTilt() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The two sensors give the motion button something to register listeners on, since the
        // shadow sensor manager lists only the sensors added to it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        open(7);
        View motion = activity.findViewById(R.id.btn_fly_motion);
        int before = shadowOf(sensors).getListeners().size();
        long now = SystemClock.uptimeMillis();
        motion.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Pressing the button must register at least one more sensor listener.
        assertTrue(shadowOf(sensors).getListeners().size() > before);
        // the gimbal tutorial comes up over the controls before the finger lifts
        Preferences.setBoolean(activity, "key_first_time_to_gimbal", true);
        motion.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        // Lifting the finger must remove those listeners even with the tutorial preference now on.
        assertEquals(before, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void aTapSetsTheExposurePoint() throws Exception {
        open(1);
        View picture = activity.findViewById(R.id.fly_control_slider);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap.
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        waitFor(() -> activity.findViewById(R.id.img_ae_touch_frame).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aDragTheSystemCancelsStopsTheDrone() throws Exception {
        open(1);
        View picture = activity.findViewById(R.id.fly_control_slider);
        long now = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // hasActiveAxes is read right after each event, with no waiting: the press must set it and
        // the cancel must clear it.
        assertTrue(((CameraActivity) activity).hasActiveAxes());
        picture.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 100, 100, 0));
        assertFalse(((CameraActivity) activity).hasActiveAxes());
    }

    @Test
    public void theLightFollowsTheDronesAnswer() throws Exception {
        open(7);
        TextView on = activity.findViewById(R.id.btn_camera_flash_on_text);
        activity.findViewById(R.id.btn_camera_flash_on).performClick();
        // The flash-on label's text colour is compared with the camera_tip_bg colour.
        waitFor(() -> on.getCurrentTextColor() == activity.getResources().getColor(R.color.camera_tip_bg));
    }

    @Test
    public void warnsOfAFullDroneAndALowBattery() throws Exception {
        open(1);
        // Message -63 carries three little-endian longs, 1000, 0 and 1000, in 24 bytes, and the
        // memory dialog must follow; message 119 with 10, 0, 40 must then bring up the low battery
        // alert.
        drone.send((byte) -63, ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(1000).putLong(0).putLong(1000).array());
        waitFor(() -> dialogSays(R.string.alert_lack_of_memory_clear));
        drone.send((byte) 119, new byte[]{10, 0, 40});
        waitFor(() -> dialogSays(R.string.battery_low_alert));
    }

    @Test
    public void theWarningIndicatorOpensTheWarningList() throws Exception {
        open(1);
        activity.findViewById(R.id.status_warning_indicator).performClick();
        // The dialog is checked right after the click, with no waiting.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.warning_text_list).getVisibility());
    }

    @Test
    public void closingAfterAShotOpensTheSessionEnd() throws Exception {
        open(1);
        activity.findViewById(R.id.btn_camera_shutter).performClick();
        waitFor(() -> new File(FileUtils.getDcimDir(), photo).isFile());
        activity.findViewById(R.id.camera_close).performClick();
        // The close button must start SessionEndActivity and finish the camera screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionEndActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void open(int mode) throws Exception {
        open(CameraActivity.class, mode);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, and then a
     * SurfaceTexture is placed on the preview TextureView.
     */
    private void open(Class<? extends BaseActivity> screen, int mode) throws Exception {
        controller = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("key_camera_mode", mode));
        activity = controller.setup().get();
        TextureView preview = activity.findViewById(R.id.image_preview);
        SurfaceTexture texture = new SurfaceTexture(1);
        preview.setSurfaceTexture(texture);
        // the presenter gives the recorder's GL thread 100 ms to start; on a cold start it needs
        // longer, and the preview opens when the surface comes again
        for (int attempt = 0; attempt < 20 && failedOpenings() == attempt; attempt++) {
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        }
        View loading = activity.findViewById(R.id.camera_loading_container);
        // open() returns only after the loading container is gone, so each test starts on a ready
        // screen.
        waitFor(() -> loading.getVisibility() == View.GONE);
    }

    /** Whether the app's last word to the drone on its picture was to start it. */
    private static boolean previewOn() {
        // Starts empty, so the preview counts as off when neither message has been logged; only
        // the latest of the two messages decides.
        String last = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HoverController")) {
            if (item.msg.equals("startPreview") || item.msg.equals("stopPreview")) {
                last = item.msg;
            }
        }
        return last.equals("startPreview");
    }

    private static long failedOpenings() {
        // Counts the PreviewPresenter log lines containing "must not be null"; open() compares
        // this count with its attempt number.
        return ShadowLog.getLogsForTag("PreviewPresenter").stream()
                .filter(l -> l.msg.contains("must not be null")).count();
    }

    /** The drone reports that it flies (system model 5). */
    private void flying() throws Exception {
        drone.send((byte) 120, new byte[]{5});
        // Waits until the HoverController singleton reports model 5, so later clicks in the test
        // meet the flying state.
        waitFor(() -> HoverController.getInstance(RuntimeEnvironment.getApplication()).getSystemModelCode() == 5);
    }

    /** One person found, selected, in the middle of the picture. */
    private static byte[] detection() {
        // Four bytes, eight zero bytes and four little-endian floats fill the 28 bytes exactly.
        return ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{0, 0, 0, 1})
                .put(new byte[8]).putFloat(0.4f).putFloat(0.3f).putFloat(0.2f).putFloat(0.4f).array();
    }

    /** One H.264 picture in one RTP packet, as the drone pushes its video. */
    private void sendVideoFrame() throws Exception {
        sequence++;
        // The 16 bytes are a 12-byte RTP header and a four-byte payload starting 0x65. The header
        // holds two flag bytes, the 16-bit sequence number, a timestamp of sequence × 3000 and
        // source id 1. ByteBuffer's default big-endian order is the byte order that RTP uses.
        ByteBuffer packet = ByteBuffer.allocate(16).put((byte) 0x80).put((byte) 0xE0).putShort((short) sequence)
                .putInt(sequence * 3000).putInt(1).put(new byte[]{0x65, 1, 2, 3});
        // A new socket for each packet sends it to the loopback address at videoPort.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(packet.array(), 16, InetAddress.getLoopbackAddress(), videoPort));
        }
    }

    private static boolean dialogSays(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives false when there is no dialog or it has no confirm_message view, so polling before
        // a dialog appears does not throw.
        TextView text = dialog == null ? null : dialog.findViewById(R.id.confirm_message);
        return text != null && dialog.isShowing()
                && text.getText().toString().equals(RuntimeEnvironment.getApplication().getString(message));
    }

    /** Waits while the drone streams its picture whenever the app has asked it to. */
    private void waitFor(Check condition) throws Exception {
        // Runs up to 3000 rounds, each sleeping 20 ms and then moving the main looper 20 ms on, so
        // a wait can last a minute or more in real time. Each round sends a frame first whenever
        // the preview is on.
        for (int i = 0; i < 3000; i++) {
            if (previewOn()) {
                sendVideoFrame();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.holds()) {
                return;
            }
        }
        // Reached only when the condition never held, and fails with "timed out".
        assertFalse("timed out", true);
    }

    /**
     * A boolean check allowed to throw, so a condition can read files or sockets.
     */
    private interface Check {
        boolean holds() throws Exception;
    }
}
