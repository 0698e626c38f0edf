/*
 * Runs microphone capture on its own thread and pushes 16-bit mono PCM blocks to an
 * AudioDataListener. startRecording sets the volatile recording flag and starts the thread. run
 * reports onStart, then calls prepare to build the AudioRecord and enable any available echo, gain
 * and noise effects. It then reads blocks until stopRecording clears the flag or a read fails. The
 * first block also yields an estimated start time, and after the loop the recorder and effects are
 * released before onStop. Because the class is a Thread, each instance can be started only once.
 */
package com.galriro.hover.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class AudioRecordWrapper extends Thread {
    private static final String TAG = "AudioRecordWrapper";
    private AudioRecord audioRecord;
    private int bufferSize = 8192;
    private long startTimeMs;
    private long timeDelayMs;
    private long stopTimeMs;
    private volatile boolean recording = false;
    private AcousticEchoCanceler aec;
    private AutomaticGainControl agc;
    private NoiseSuppressor ns;
    private AudioDataListener callback;
    public int sampleRate;

    public AudioRecordWrapper(int sampleRate, AudioDataListener callback) {
        super("AudioRecord");
        if (callback == null)
            throw new InvalidParameterException("callback should be null");
        this.sampleRate = sampleRate;
        this.callback = callback;
    }

    public boolean prepare() {
        int minBuffSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // bufferSize keeps the larger of twice the platform minimum and its current value, which
        // starts at 8192 bytes.
        bufferSize = minBuffSize * 2 > bufferSize ?  minBuffSize * 2 : bufferSize;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuffSize * 2);
        aec = null;
        agc = null;
        ns = null;

        if (AcousticEchoCanceler.isAvailable()) {
            aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (aec != null) aec.setEnabled(true);
            else Log.e(TAG, "prepare: no AcousticEchoCanceler");
        }
        if (AutomaticGainControl.isAvailable()) {
            agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
            if (agc != null) agc.setEnabled(true);
            else Log.e(TAG, "prepare: no AutomaticGainControl");
        }
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (ns != null) ns.setEnabled(true);
            else Log.e(TAG, "prepare: no NoiseSuppressor");
        }

        return true;
    }

    public void startRecording() {
        // The flag is set before start, so the loop in run sees true on its first check.
        recording = true;
        start();
    }

    public void stopRecording() {
        recording = false;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    @Override
    public void run() {
        int readBytes;
        callback.onStart();

        prepare();

        audioRecord.startRecording();

        long prepareTimeMs = System.currentTimeMillis();
        startTimeMs = 0;
        byte[] data = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        while (recording) {
            readBytes = audioRecord.read(data, 0, data.length);
            if (readBytes < 0) {
                Log.e(TAG, "run: read returned " + readBytes);
                recording = false;
                break;
            }
            // Zero marks the start as unset, so this block runs only on the first successful read.
            // The capture start is back-dated by the length of that block. At 44100 Hz an
            // 8192-byte read spans 8192 × 1000 / 88200 ≈ 92.9 ms, so startTimeMs lands about 93 ms
            // before now.
            if (startTimeMs == 0) {
                // 1000ms / (bytes/s)
                startTimeMs = (long) (System.currentTimeMillis() - 1000d / (sampleRate * 2) * readBytes);
                // The delay is measured from just after audioRecord.startRecording to the
                // estimated first sample.
                timeDelayMs = startTimeMs - prepareTimeMs;
                callback.onStartTime(startTimeMs, timeDelayMs);
            }
            callback.onPcmData(data, 0, readBytes);
        }

        stopTimeMs = System.currentTimeMillis();

        // Everything created in prepare is released on this thread before onStop, so the listener
        // sees onStop only after the microphone has been freed.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        if (aec != null) aec.release();
        if (agc != null) agc.release();
        if (ns != null) ns.release();
        callback.onStop();
    }

    public boolean isRecording() {
        return recording;
    }

    public interface AudioDataListener {
        void onStart();
        void onStartTime(long startTimeMs, long timeDelayMs);
        void onPcmData(byte[] buf, int start, int length);
        void onStop();
    }
}
