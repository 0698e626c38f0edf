/*
 * Collects the audio and video results of one recording session and, once both are reported,
 * builds the final video on its own thread. setAudioOk and setVideoOK set readiness flags, and
 * tryStartCombine starts the thread when both are set and a file name is known. run looks up the
 * audio records for that name, denoises the chosen PCM, encodes it to M4A and muxes it with the
 * video using the difference of the two start times. On success it replaces the video file and
 * points the records at the new audio.
 */
package com.galriro.hover.audio;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.MediaRecord;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rqg.fantasy.spectralsubtraction.SpectralSubtraction;

public class CombineThread extends Thread {
    private static final String TAG = "CombineThread";
    private long audioStartTime;
    private String audioPath;

    private long videoStartTime;
    private String videoPath;

    private String noisyPcmPath;
    private String cleanPcmPath;
    private String audioM4aPath;
    private String combinedPath;

    private boolean audioReady;
    private boolean videoReady;
    private String fileName;

    private final boolean audioEnabled = true;

    public CombineThread() {
        // Paths and start times stay null and zero here; setVideoOK supplies the video side and
        // run reads the audio side from the database.
        this(null, null, 0, 0);
    }

    public CombineThread(String audioPath, String videoPath, long audioStarttime, long videoStarttime) {
        super("CombineThread");
        audioReady = false;
        videoReady = false;

        Log.d(TAG, "CombineThread() called with: audioPath = [" + audioPath + "], videoPath = [" + videoPath + "], audioStarttime = [" + audioStarttime + "], videoStarttime = [" + videoStarttime + "]");
        this.audioPath = audioPath;
        this.videoPath = videoPath;
        this.audioStartTime = audioStarttime;
        this.videoStartTime = videoStarttime;

        // All working files share one timestamp, taken at construction with one-second resolution.
        String timestamp = createTimestamp();
        noisyPcmPath = MediaPathUtils.getVoiceTmpPath() + "noisy_" + timestamp + ".pcm";
        cleanPcmPath = MediaPathUtils.getVoiceTmpPath() + "clean_" + timestamp + ".pcm";
        audioM4aPath = MediaPathUtils.getVoicePath() + "Audio_" + timestamp + ".m4a";
        combinedPath = MediaPathUtils.getVideoTmpPath() + "vid_" + timestamp + ".mp4";
    }

    @Override
    public void run() {
        try {
            Log.d(TAG, "run() called");
            // queryAudioPath runs first and overwrites audioStartTime, so the offset computed for
            // the combiner below uses the start of the chosen or joined audio.
            SpectralSubtraction.denoise(queryAudioPath(), cleanPcmPath);
            // Encodes at 44100 Hz and 32000 bits per second, the same sample rate used for
            // recording and joining.
            PcmToAacEncoder encoder = new PcmToAacEncoder(44100, 32 * 1000, cleanPcmPath, audioM4aPath);
            encoder.encode();
            audioPath = audioM4aPath;

            boolean result = new AudioVideoCombiner(audioPath, videoPath,
                    combinedPath, videoStartTime - audioStartTime).combine();
            Log.d(TAG, "Combine video and audio result= " + result);
            if (result) {
                // The original video and the records are changed only when combine returned true.
                FileUtils.renameFile(combinedPath, videoPath);
                updateAudioPath(audioPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "run: ", e);
        }
    }

    /**
     * Several records for one video are joined by start time into the noisy PCM, and the earliest
     * start is used; a single record is used as is. An empty result throws
     * IndexOutOfBoundsException.
     */
    private String queryAudioPath() throws IOException {
        String audioPath;
        // Records are matched by the video file name set through setFileName or setVideoOK.
        List<MediaRecord> results = BaseApplication.getAppComponent().getRecordAudioDao().queryBuilder()
                .where(DbRecordAudioDao.Properties.videoNameProperty.eq(fileName))
                .build().forCurrentThread().list();
        if (results.size() > 1) {
            ArrayList<Pair<Long, String>> segments = new ArrayList<>(results.size());
            for (MediaRecord record :
                    results) {
                segments.add(new Pair<>(record.getAudioStartTime(), record.getAudioPath()));
            }
            PcmConcatenator concatenator = new PcmConcatenator(segments, 44100);
            audioStartTime = concatenator.concatenate(noisyPcmPath);
            audioPath = noisyPcmPath;
        } else {
            MediaRecord result = results.get(0);
            audioStartTime = result.getAudioStartTime();
            audioPath = result.getAudioPath();
        }
        return audioPath;
    }

    public void setAudioOk() {
        Log.d(TAG, "setAudioOk() called");
        audioReady = true;
        tryStartCombine();
    }

    public void setVideoOK(long videoStarttime, String videoPath) {
        Log.d(TAG, "setVideoOK() called with: videoStarttime = [" + videoStarttime + "], videoPath = [" + videoPath + "]");
        this.videoStartTime = videoStarttime;
        this.videoPath = videoPath;
        // A file name set earlier through setFileName wins; otherwise the last path segment of the
        // video is used.
        if (TextUtils.isEmpty(fileName))
            fileName = new File(videoPath).getName();
        videoReady = true;
        tryStartCombine();
    }

    private void tryStartCombine() {
        Log.d(TAG, "tryStartCombine() called " + videoReady + " , " + audioReady + " ,  " + fileName);
        // Readiness can arrive in either order, and whichever call completes the set starts the
        // thread.
        if (videoReady && audioReady && !TextUtils.isEmpty(fileName)) {
            start();
        }
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String createTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
    }

    private void updateAudioPath(String audioPath) {
        // Every record for the video gets the new M4A path and is saved one by one.
        List<MediaRecord> results = BaseApplication.getAppComponent().getRecordAudioDao().queryBuilder()
                .where(DbRecordAudioDao.Properties.videoNameProperty.eq(fileName))
                .build().forCurrentThread().list();
        for (MediaRecord record : results) {
            record.setAudioPath(audioPath);
            BaseApplication.getAppComponent().getRecordAudioDao().update(record);
        }
        BaseApplication.getAppComponent().getRecordAudioDao().detachAll();
    }
}
