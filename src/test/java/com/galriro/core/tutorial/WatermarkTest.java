/*
 * Downloads a photo through DownloadManager2 with the key_watermark_photo preference on, then
 * checks that the saved file was stamped. setUp matches the download tests: a StandInDrone serving
 * droneFolder, mounted external storage with room, and a freshly initialised manager. The test
 * writes a green 400 × 300 JPEG into the drone's folder and turns the preference on with commit(),
 * so the value is written before the download starts. It then polls until onCompleted and samples
 * pixels of the saved file.
 */
package com.galriro.core.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galriro.core.BaseApplication;
import com.galriro.core.config.Hosts;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListenerAdapter;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.drone.StandInDrone;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private File droneFolder;

    @Before
    public void setUp() throws Exception {
        droneFolder = folder.newFolder("drone");
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        DownloadManager2.getInstance().init(BaseApplication.getAppContext(), 1);
    }

    @After
    public void tearDown() {
        drone.stop();
    }

    /** The watermark setting stamps the asset into the photo's bottom right corner, 1/9.6 of its height. */
    @Test
    public void theWatermarkSettingStampsADownloadedPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // One solid colour means any pixel outside the stamp is green, give or take JPEG loss.
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(droneFolder, "IMG_1.jpg"))) {
            // Quality 100 keeps JPEG loss small, though assertColor still allows a margin.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
                .edit().putBoolean("key_watermark_photo", true).commit();
        File saved = folder.newFolder("saved");
        TaskEntity entity = new TaskEntity.Builder()
                .withUrl(Hosts.droneUrl() + "v1/resource/download/IMG_1.jpg")
                .withFilePath(saved.getPath() + "/")
                .withFileName("IMG_1.jpg")
                .build();
        AtomicBoolean done = new AtomicBoolean();
        DownloadTask task = new DownloadTask(entity);
        task.setListener(new DownloadListenerAdapter() {
            @Override
            public void onStarted(DownloadTask task) {
            }

            @Override
            public void onProgress(DownloadTask task) {
            }

            @Override
            public void onCompleted(DownloadTask task) {
                done.set(true);
            }

            @Override
            public void onStatusChanged(DownloadTask task, int status) {
            }
        });
        DownloadManager2.getInstance().addTask(task);
        // Runs up to 500 rounds of 10 ms, idling the main looper each round so work posted to it
        // runs. After about five seconds the test goes on even if onCompleted never fired, and the
        // checks below then fail.
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The 160 x 40 asset at a height of 300 / 9.6 = 31 is 124 wide.
        Bitmap stamped = BitmapFactory.decodeFile(new File(saved, "IMG_1.jpg").getPath());
        // The stamp must leave the photo's size unchanged.
        assertEquals(400, stamped.getWidth());
        // A pixel just inside the bottom right corner must carry the asset's colour, 0xD02090.
        assertColor(0xD02090, stamped.getPixel(397, 297));
        // Row 265 (300 − 31 − 4) lies four pixels above the stamp's top edge and must still be
        // green, so the stamp is no taller than 31.
        assertColor(Color.GREEN, stamped.getPixel(397, 300 - 31 - 4));
        // Column 272 (400 − 124 − 4) lies four pixels left of the stamp and must be green, so the
        // stamp is no wider than 124.
        assertColor(Color.GREEN, stamped.getPixel(400 - 124 - 4, 297));
        // No IMG_1.jpg.tmp11 file may be left in the saved folder once the download has completed.
        assertFalse(new File(saved, "IMG_1.jpg.tmp11").exists());
    }

    /**
     * Compares red, green and blue separately within 24 each, because JPEG shifts colours; alpha
     * is not compared.
     */
    private static void assertColor(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 24);
        assertEquals(Color.green(expected), Color.green(actual), 24);
        assertEquals(Color.blue(expected), Color.blue(actual), 24);
    }
}
