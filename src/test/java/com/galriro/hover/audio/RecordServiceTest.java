/*
 * Binds to RecordService under Robolectric, registers an AudioRecordCallback, records briefly and
 * checks what stopping reports. One onFileSaved report must carry the same path as getOutputPath,
 * end in .pcm and point to a file with data. The callbacks may run off the test thread, so their
 * values go through atomics and a latch that the test thread awaits after stopRecording.
 */
package com.galriro.hover.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galriro.audio.AudioRecord2;
import com.galriro.audio.AudioRecordCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {

    /** Through its binder the service records the microphone into a PCM file and reports it. */
    @Test
    public void recordsTheMicrophoneIntoAPcmFileAndReportsIt() throws Exception {
        // create() runs the service's onCreate; onBind is then called by hand instead of through a
        // ServiceConnection.
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        // Wraps the returned binder in the AudioRecord2 interface that the test drives.
        AudioRecord2 recorder = AudioRecord2.Stub.asInterface(service.onBind(new Intent()));
        AtomicLong started = new AtomicLong();
        AtomicReference<String> saved = new AtomicReference<>();
        // Opens once onFileSaved has run; the test waits on it for at most five seconds before
        // reading the saved path.
        CountDownLatch done = new CountDownLatch(1);
        recorder.registerCallback(new AudioRecordCallback.Stub() {
            @Override
            public void onRecordingStarted() {
            }

            @Override
            public void onFileSaved(long startTime, String path) {
                saved.set(path);
                done.countDown();
            }

            @Override
            public void onTimeUpdate(long time) {
            }

            @Override
            public void onError(int errorCode, String reason) {
            }

            @Override
            public void onRangeUpdate(long startTimeMs, long delayMs) {
                // An AtomicLong keeps only the last startTimeMs sent, which is compared with
                // getDuration once recording has stopped.
                started.set(startTimeMs);
            }
        });

        recorder.startRecording();
        // Polls at most 100 times at 20 ms, about two seconds, so that the stop comes after some
        // audio has been counted; the loop ends either way, and the file-length assertion then
        // catches an empty recording.
        for (int i = 0; i < 100 && recorder.getDuration() <= 0; i++) {
            Thread.sleep(20);
        }
        recorder.stopRecording();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(recorder.getOutputPath(), saved.get());
        assertTrue(saved.get().endsWith(".pcm"));
        assertTrue(new File(saved.get()).length() > 0);
        // The final duration must equal the range start from the last onRangeUpdate.
        assertEquals(recorder.getDuration(), started.get());
    }
}
