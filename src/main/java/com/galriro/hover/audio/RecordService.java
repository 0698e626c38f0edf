/*
 * Exposes microphone recording to other processes through a bound service whose AudioRecord2
 * binder forwards start and stop calls and queries. Each start stops any current recorder and
 * builds a fresh AudioRecordHelper that writes a timestamped PCM file. Its events are passed on to
 * the single registered AudioRecordCallback. When recording stops, the callback receives the start
 * time and file path, and the service then stops itself.
 */
package com.galriro.hover.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galriro.audio.AudioRecord2;
import com.galriro.audio.AudioRecordCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordService extends Service {

    private static final String TAG = "RecordService";
    private boolean started = false;
    public String recordName;
    private AudioRecordHelper audioRecorder;
    private AudioRecordCallback remoteCallback;

    AudioRecord2.Stub binder = new AudioRecord2.Stub() {
        @Override
        public void registerCallback(AudioRecordCallback callback) throws RemoteException {
            // Only one callback is kept; a later registration replaces the earlier one.
            remoteCallback = callback;
        }

        @Override
        public void startRecording() throws RemoteException {
            RecordService.this.startRecording();
        }

        @Override
        public void stopRecording() throws RemoteException {
            Log.d(TAG, "stopRecordAudio() called");
            RecordService.this.stopRecording();
        }

        @Override
        public void setOutputPath(String path) throws RemoteException {
            RecordService.this.recordName = path;
        }

        @Override
        public long getDuration() throws RemoteException {
            // Reports the recorder's estimated start time in ms. This is 0 before the first read,
            // or -1 when no recording has been started.
            return audioRecorder != null ? audioRecorder.getRecordTime(): -1;
        }

        @Override
        public String getOutputPath() throws RemoteException {
            return audioRecorder != null ? audioRecorder.getPcmPath() : null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void startRecording() {
        // A new helper is made for each session, since its recording thread can run only once. The
        // old helper is only asked to stop.
        if (audioRecorder != null)
            audioRecorder.stopRecording();
        final AudioRecordHelper helper = new AudioRecordHelper();
        audioRecorder = helper;
        String timestamp = createTimestamp();
        // The helper adds .pcm and writes the file under the voice temp directory.
        String voiceName = "noisy_" + timestamp;
        // These listener methods run on the recorder's thread. A RemoteException from the client
        // is logged and dropped.
        audioRecorder.startRecording(voiceName, new AudioRecordHelper.AudioRecordListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "onStart() called");
                try {
                    if (remoteCallback != null)
                        remoteCallback.onRecordingStarted();
                } catch (RemoteException e) {
                    Log.e(TAG, "onStart: ", e);
                }
            }

            @Override
            public void onStop() {
                Log.d(TAG, "onStop() called");
                try {
                    // Uses the captured helper rather than audioRecorder, so a newer session
                    // started in the meantime cannot change which time and path are reported.
                    if (remoteCallback != null)
                        remoteCallback.onFileSaved(helper.getRecordTime(), helper.getPcmPath());
                } catch (RemoteException e) {
                    Log.e(TAG, "onStop: ", e);
                }
                // Stops the service once this recording is done, even when no callback was
                // registered.
                stopSelf();
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "onError: ", throwable);
                try {
                    // Errors are sent with code -1 and the throwable's message.
                    if (remoteCallback != null)
                        remoteCallback.onError(-1, throwable.getMessage());
                } catch (RemoteException e) {
                    Log.e(TAG, "onStop: ", e);
                }
            }

            @Override
            public void onStartTime(long startTimeMs, long timeDelayMs) {
                Log.d(TAG, "onStartTime() called with: startTimeMs = [" + startTimeMs + "], timeDelayMs = [" + timeDelayMs + "]");
                try {
                    if (remoteCallback != null)
                        remoteCallback.onRangeUpdate(startTimeMs, timeDelayMs);
                } catch (RemoteException e) {
                    Log.e(TAG, "onStop: ", e);
                }
            }
        });
    }

    private void stopRecording() {
        if (audioRecorder != null)
            audioRecorder.stopRecording();
    }


    private String createTimestamp(){
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String timestamp = df.format(new Date());
        return timestamp;
    }
}
