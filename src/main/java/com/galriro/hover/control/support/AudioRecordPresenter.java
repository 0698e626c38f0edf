/*
 * Records audio through a bound RecordService and links the result to a video in the database.
 * start binds the service. The connection callback then registers recordCallback and starts
 * recording. The service reports the start time, saved file and errors back through that callback.
 * recordId, startTime, audioPath, videoName, finished and currentRecord are shared between these
 * callbacks and the public setters, and storeRecordInDb checks them. stop ends recording and
 * unbinds, while release only unbinds.
 */
package com.galriro.hover.control.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.audio.AudioRecord2;
import com.galriro.audio.AudioRecordCallback;
import com.galriro.core.db.entity.MediaRecord;
import com.galriro.core.BaseApplication;
import com.galriro.hover.audio.CombineThread;
import com.galriro.hover.audio.RecordService;

/**
 * Binds to RecordService, starts recording as soon as the binding completes, and stores one
 * MediaRecord once the start time, audio path and video name are all known. onRangeUpdate and
 * setVideoName can arrive in either order, so both try the insert.
 */
public class AudioRecordPresenter {

    /**
     * Copied into each stored MediaRecord.
     */
    private String serialNumber = null;
    private Context context;

    public interface RecordCallback {
        void onRecordStarted(long startTime);

        void onRecordStopped(long stopTime);
    }

    private RecordCallback callback;

    /**
     * Set as soon as bindService is called, not when the connection completes. It makes unbinding
     * happen at most once, even when stop and release are both called.
     */
    private boolean bound;
    /**
     * Stays null until onServiceConnected runs. If stop is called before then, it only unbinds.
     */
    private RecordServiceBinder service;
    /**
     * Holds -1 until the DAO insert returns a row id. storeRecordInDb requires it to be negative,
     * so at most one record is inserted per instance.
     */
    private long recordId = -1;
    /**
     * Holds -1 until onRangeUpdate runs. storeRecordInDb needs a value above zero.
     */
    private long startTime = -1;
    /**
     * Assigned just before the insert. When it is non-null, onFileSaved updates that row instead
     * of trying a new insert.
     */
    private MediaRecord currentRecord = null;
    private String audioPath = null;
    private String videoName;
    private boolean finished = false;
    private CombineThread combiner;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback is registered before startRecording, so the first start and range
            // events already reach this instance.
            AudioRecordPresenter.this.service = new RecordServiceBinder(AudioRecord2.Stub.asInterface(service));
            AudioRecordPresenter.this.service.registerCallback(recordCallback);
            AudioRecordPresenter.this.service.startRecording();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private AudioRecordCallback.Stub recordCallback = new AudioRecordCallback.Stub() {
        @Override
        public void onRecordingStarted() throws RemoteException {
            Log.d(Tag, "recordStart() called");
        }

        @Override
        public void onFileSaved(long startTime, String absAudioPath) throws RemoteException {
            Log.d(Tag, "recordStop() called with: startTimeMs = [" + startTime + "], absAudioName = [" + absAudioPath + "]");
            if (callback != null) callback.onRecordStopped(System.currentTimeMillis());
            Log.i(Tag, "recordStop: " + currentRecord);
            // This must be set before storeRecordInDb. A record inserted from here is then marked
            // saved, and the combiner is told the audio is ready.
            finished = true;
            // No row exists yet, so the video name, start time or audio path was missing before.
            // The retry now runs with finished set, and it still inserts nothing if a field is
            // missing.
            if (currentRecord == null) {
                storeRecordInDb();
            } else {
                // The row was inserted with audioSaved equal to false, so the flag is changed on
                // the same object and written back.
                currentRecord.setAudioSaved(true);
                BaseApplication.getAppComponent().getRecordAudioDao().update(currentRecord);
                combiner.setAudioOk();
            }
        }

        @Override
        public void onTimeUpdate(long time) throws RemoteException {
            Log.d(Tag, "recordBroken() called with: time = [" + time + "]");
        }

        @Override
        public void onError(int errorCode, String reason) throws RemoteException {
            Log.e(Tag, "onError: " + errorCode + "  , " + reason);
        }

        @Override
        public void onRangeUpdate(long startTimeMs, long delayFlightTimeMs) throws RemoteException {
            Log.d(Tag, "onStartTime() called with: startTimeMs = [" + startTimeMs + "], timeDelayMs = [" + delayFlightTimeMs + "]");
            // The listener hears about the start before the fields are set. The audio path is read
            // only here, and storeRecordInDb stops early while that path is null or empty.
            if (callback != null) callback.onRecordStarted(startTimeMs);
            startTime = startTimeMs;
            audioPath = service.getAudioPath();
            storeRecordInDb();
        }
    };

    private static final String Tag = "AudioRecordPresenter";

    public AudioRecordPresenter(Context context, CombineThread combiner, String serialNumber) {
        this.combiner = combiner;
        this.serialNumber = serialNumber;
        this.context = context;
    }

    public void start() {
        bindRecordService();
    }

    public void stop() {
        Log.d(Tag, "stopRecordAudio() called");
        if (service != null) {
            service.stopRecording();
        }
        unbindRecordService();
    }

    /**
     * BIND_AUTO_CREATE creates RecordService if it is not running. Recording starts only after
     * onServiceConnected.
     */
    void bindRecordService() {
        Intent intent = new Intent(context, RecordService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindRecordService() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * This can arrive before or after onRangeUpdate, and either call can be the one that inserts
     * the record.
     */
    public void setVideoName(String videoName) {
        Log.d(Tag, "setVideoName() called with: videoName = [" + videoName + "]");
        this.videoName = videoName;
        storeRecordInDb();
    }

    /**
     * Example: startTime is 1200, videoName is "v1", audioPath is set and recordId is -1, so one
     * row is inserted and recordId takes its id. A later call sees recordId at 0 or above and does
     * nothing.
     */
    private void storeRecordInDb() {
        Log.d(Tag, "tryStoreInDb() called "+recordId+" , "+startTime+" , "+videoName);
        if (recordId < 0 && startTime > 0 && !TextUtils.isEmpty(videoName)) {
            MediaRecord record = new MediaRecord();
            String audioName = audioPath;
            // Returning here leaves recordId at -1, so a later call can still insert.
            if (TextUtils.isEmpty(audioName)) return;
            record.setAudioPath(audioName);
            record.setAudioStartTime(startTime);
            record.setVideoName(videoName);
            record.setSerialNumber(serialNumber);
            // This is true only when onFileSaved ran before this insert.
            record.setAudioSaved(finished);
            record.setFinished(false); // mark it as incomplete record;
            currentRecord = record;
            recordId = BaseApplication.getAppComponent().getRecordAudioDao().insert(record);
            // If the file was saved before this insert, onFileSaved took the no-record branch and
            // did not notify the combiner, so it is notified here.
            if (finished) combiner.setAudioOk();
        }
    }

    /**
     * Unlike stop, this does not tell the service to stop recording.
     */
    public void release() {
        unbindRecordService();
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * Wraps the AIDL interface. Each call catches RemoteException and logs it, so callers never
     * see the failure. getAudioPath returns null when the call fails.
     */
    private class RecordServiceBinder {

        AudioRecord2 recordService;

        public RecordServiceBinder(AudioRecord2 recorder) {
            this.recordService = recorder;
        }

        public void registerCallback(AudioRecordCallback callback) {
            try {
                recordService.registerCallback(callback);
            } catch (RemoteException e) {
                Log.e(Tag, "bindCallback: ", e);
            }
        }

        public void stopRecording() {
            try {
                recordService.stopRecording();
            } catch (RemoteException e) {
                Log.e(Tag, "bindCallback: ", e);
            }
        }


        public String getAudioPath() {
            String path = null;
            try {
                path = recordService.getOutputPath();
            } catch (RemoteException e) {
                Log.e(Tag, "bindCallback: ", e);
            }
            return path;
        }

        public void startRecording() {
            try {
                recordService.startRecording();
            } catch (RemoteException e) {
                Log.e(Tag, "bindCallback: ", e);
            }
        }

    }

}
