/*
 * Runs DownloadManager2 end to end against a StandInDrone that serves files from droneFolder, with
 * downloads saved into saved. Each test builds a TaskEntity with task() and wraps it with
 * listened(). That listener records the latest status in lastStatus and counts onWaiting calls in
 * waits. The test then hands the task to the manager and polls with waitForStatus(). The singleton
 * manager is initialised again in setUp over a fresh drone and fresh folders, and the drone is
 * stopped after each test.
 */
package com.galriro.core.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.galriro.core.BaseApplication;
import com.galriro.core.config.Hosts;
import com.galriro.core.db.entity.TaskEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import standin.drone.StandInDrone;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class DownloadManager2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInDrone drone;
    private File droneFolder;
    private File saved;
    /**
     * Latest status reported by any listened task, with onCompleted storing 8; callbacks may set
     * it off the test thread while the test reads it, hence atomic.
     */
    private final AtomicInteger lastStatus = new AtomicInteger();
    /**
     * Number of onWaiting calls over all listened tasks in one test.
     */
    private final AtomicInteger waits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        droneFolder = folder.newFolder("drone");
        drone = StandInDrone.start(droneFolder);
        drone.pointAppAtIt();
        saved = folder.newFolder("saved");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1 << 20 (1,048,576) total, free and available blocks for external storage, so
        // a free-space query there reports room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Initialised in every test because the manager is a process-wide singleton; the 1 matches
        // what the javadoc below calls one download at a time.
        DownloadManager2.getInstance().init(BaseApplication.getAppContext(), 1);
    }

    @After
    public void tearDown() {
        drone.stop();
    }

    @Test
    public void aStoppedDownloadResumesFromWhereItStopped() throws Exception {
        // Seed 7 makes the 100,000 bytes the same on every run.
        byte[] video = new byte[100_000];
        new Random(7).nextBytes(video);
        Files.write(new File(droneFolder, "VID_1.mp4").toPath(), video);
        // The saved file already holds the first 40,000 bytes, matching the completed size
        // recorded on the row below.
        Files.write(new File(saved, "VID_1.mp4").toPath(), Arrays.copyOf(video, 40_000));
        TaskEntity stopped = task("VID_1.mp4", video.length);
        stopped.setCompletedSize(40_000);
        stopped.setStatus(5);
        TaskRepository.getInstance().insert(stopped);

        // The task is fetched by the id of the inserted row rather than built here, so the manager
        // starts from what the repository holds: status 5 with 40,000 bytes done.
        DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(stopped.getTaskId());
        DownloadManager2.getInstance().resumeTask(listened(task));

        waitForStatus(8);
        // The file equals the source only if the last 60,000 bytes follow the first 40,000 in
        // place; a full second copy appended to the partial file would leave 140,000 bytes.
        assertArrayEquals(video, Files.readAllBytes(new File(saved, "VID_1.mp4").toPath()));
        // The stored row, not only the listener, must end at status 8.
        assertEquals(8, TaskRepository.getInstance().findByTaskId(stopped.getTaskId()).getStatus());
    }

    @Test
    public void aFileTheDroneDoesNotHoldEndsNotFound() throws Exception {
        // VID_9.mp4 is never written to droneFolder, so the drone has nothing to serve for it, and
        // the test waits for status 9.
        DownloadManager2.getInstance().addTask(listened(new DownloadTask(task("VID_9.mp4", 10))));

        waitForStatus(9);
    }

    /** One download at a time: a download after a finished one goes ahead without waiting. */
    @Test
    public void aDownloadAfterAFinishedOneDoesNotWait() throws Exception {
        Files.write(new File(droneFolder, "VID_3.mp4").toPath(), new byte[1000]);
        Files.write(new File(droneFolder, "VID_4.mp4").toPath(), new byte[1000]);
        DownloadManager2.getInstance().addTask(listened(new DownloadTask(task("VID_3.mp4", 1000))));
        waitForStatus(8);
        // Polls the manager's executor for up to 500 rounds of 10 ms until its first job has
        // returned, so the second task is added when no job is still running.
        ThreadPoolExecutor executor = ReflectionHelpers.getField(DownloadManager2.getInstance(), "executor");
        for (int i = 0; i < 500 && executor.getCompletedTaskCount() < 1; i++) {
            Thread.sleep(10);
        }

        // Reset so that waitForStatus(8) waits for the second download instead of passing at once
        // on the first one's 8.
        lastStatus.set(0);
        DownloadTask second = listened(new DownloadTask(task("VID_4.mp4", 1000)));
        DownloadManager2.getInstance().addTask(second);
        waitForStatus(8);
        // waits counts onWaiting from both tasks, so zero means neither was put to wait.
        assertEquals(0, waits.get());
        assertEquals(8, second.getTask().getStatus());
    }

    /**
     * Builds an entity for a file at the drone's download address; the tests expect the result at
     * saved/name and read it back there.
     */
    private TaskEntity task(String name, long size) {
        return new TaskEntity.Builder()
                .withUrl(Hosts.droneUrl() + "v1/resource/download/" + name)
                .withFilePath(saved.getPath() + "/")
                .withFileName(name)
                .withTotalSize(size)
                .build();
    }

    /**
     * Installs the recording listener and returns the same task, so the call can wrap a
     * constructor or a lookup inline.
     */
    private DownloadTask listened(DownloadTask task) {
        task.setListener(new DownloadListenerAdapter() {
            @Override
            public void onWaiting(DownloadTask task) {
                waits.incrementAndGet();
            }

            @Override
            public void onStarted(DownloadTask task) {
            }

            @Override
            public void onProgress(DownloadTask task) {
            }

            @Override
            public void onCompleted(DownloadTask task) {
                lastStatus.set(8);
            }

            @Override
            public void onStatusChanged(DownloadTask task, int status) {
                lastStatus.set(status);
            }
        });
        return task;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper each
     * round so work posted to the main thread runs; under Robolectric it would otherwise sit
     * queued. On time-out, the final assert reports the last status seen.
     */
    private void waitForStatus(int status) throws InterruptedException {
        for (int i = 0; i < 500 && lastStatus.get() != status; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, lastStatus.get());
    }
}
