/*
 * Records microphone audio into a raw PCM file and passes recording events on to one listener. The
 * constructor creates an AudioRecordWrapper at 44100 Hz, whose thread calls back into
 * recordListener. onStart opens the file at pcmPath, onStartTime passes the estimated start time
 * on, onPcmData appends each block that is read, and onStop closes the channel. These callbacks
 * run on the wrapper's thread, while startRecording and stopRecording run on the caller's thread.
 */
package com.galriro.hover.audio;

import android.os.Environment;
import android.util.Log;

import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.download2.FileUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class AudioRecordHelper {
    private static final String TAG = "AudioRecordHelper";
    public static final String tmpDir = Environment.getExternalStorageDirectory().getPath() + "/Hover_tmp/";

    private AudioRecordWrapper recorder;
    private FileChannel outputChannel, fileChannel = null;
    private AudioRecordListener listener;

    private String pcmPath;

    /**
     * Links wrapper events to the file and to the outer listener. If the file cannot be opened,
     * the recorder is stopped and the error is reported; the wrapper still calls onStop
     * afterwards.
     */
    private AudioRecordWrapper.AudioDataListener recordListener = new AudioRecordWrapper.AudioDataListener() {
        @Override
        public void onStart() {
            FileUtils.ensureDir(tmpDir);
            try {
                outputChannel = new FileOutputStream(pcmPath).getChannel();
                if (listener != null)
                    listener.onStart();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "onStart: ", e);
                AudioRecordHelper.this.stopRecording();
                notifyError(e);
            }
        }

        @Override
        public void onStop() {
            if (listener != null)
                listener.onStop();
            try {
                if (outputChannel != null) {
                    outputChannel.close();
                    outputChannel = null;
                }
                if (fileChannel != null) {
                    fileChannel.close();
                    fileChannel = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "run: ", e);
            }
        }

        @Override
        public void onPcmData(byte[] data, int offset, int count) {
            try {
                // Only the count bytes starting at offset are written, so a short read at the end
                // is not padded.
                outputChannel.write(ByteBuffer.wrap(data, offset, count));
            } catch (IOException e) {
                Log.e(TAG, "onPCMData: ", e);
                notifyError(e);
            }
        }

        @Override
        public void onStartTime(long startTimeMs, long timeDelayMs) {
            if (listener != null)
                listener.onStartTime(startTimeMs, timeDelayMs);
        }
    };

    /**
     * Returns the wrapper's estimated wall-clock start in ms, which stays 0 until the first buffer
     * has been read.
     */
    public long getRecordTime() {
        return recorder.getStartTimeMs();
    }

    private void notifyError(Throwable throwable) {
        if (listener != null)
            listener.onError(throwable);
    }

    public AudioRecordHelper() {
        recorder = new AudioRecordWrapper(44100, recordListener);
    }

    public boolean startRecording(String name, AudioRecordListener listener) {
        if (recorder.isRecording()) {
            return false;
        }

        // The listener and the path are set before the thread starts, because the thread's onStart
        // callback reads both.
        this.listener = listener;
        String newFileName = MediaPathUtils.getVoiceTmpPath() + name + ".pcm";
        pcmPath = newFileName;
        recorder.startRecording();
        return true;
    }

    public void stopRecording() {
        recorder.stopRecording();
    }

    public interface AudioRecordListener {
        void onStart();

        void onStartTime(long startTimeMs, long timeDelayMs);

        void onError(Throwable throwable);

        void onStop();
    }

    public String getPcmPath() {
        return pcmPath;
    }
}
