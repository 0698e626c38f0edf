/*
 * Gives session list adapters a helper that merges a recorded audio track into a saved video.
 * appendAudio2 looks up audio records stored under the preview video's name and returns when there
 * are none. Otherwise it hands the video in the DCIM camera directory, the first record's audio
 * path and its time offset to an AudioVideoAssembler.
 */
package com.galriro.hover.newui.session;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.MediaRecord;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.FileUtils;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.AudioVideoAssembler;

import java.io.File;
import java.util.List;

public abstract class SessionBaseAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    protected void appendAudio2(String previewVideoName, String videoName) {
        Log.d("SessionBaseAdapter", "appendAudio() called with: " + "previewVideoName = [" + previewVideoName + "], videoName = [" + videoName + "]");
        // The query runs through forCurrentThread on the calling thread; when several records
        // match, only the first is used.
        List<MediaRecord> recordList = BaseApplication.getAppComponent().getRecordAudioDao().queryBuilder().where(DbRecordAudioDao.Properties.videoNameProperty.eq(previewVideoName)).build().forCurrentThread().list();
        if (recordList.size() < 1) return;

        String tempPath = MediaPathUtils.getDcimCameraPath() + "temp_" + videoName;
        // The assembler writes to a temp file named after this video, and onFinished then moves it
        // over the original video file.
        String outputPath = tempPath;
        String currentPath = MediaPathUtils.getDcimCameraPath() + videoName;
        AudioVideoAssembler assembler = new AudioVideoAssembler(currentPath, recordList.get(0).getAudioPath(), outputPath, false, new AssemblyCallback() {
            @Override
            public void onStart() {
                Log.d("SessionBaseAdapter", "appendAudio onStart: " + System.currentTimeMillis());
            }

            @Override
            public void onProgress(float progress) {
                Log.d("SessionBaseAdapter", "onProgress() called with: progress = [" + progress + "]");
            }

            @Override
            public void onFinished() {
                // Deleting first lets the temp output take the original file name.
                new File(currentPath).delete();
                FileUtils.renameFile(outputPath, currentPath);
                Log.d("SessionBaseAdapter", "appendAudio onFinish: " + System.currentTimeMillis());
            }

            @Override
            public void onError(Throwable error) {
                // A failed assembly is only printed, with nothing else done in this callback.
                error.printStackTrace();
            }
        });

        long videoDuration = recordList.get(0).getAudioEndTime() - recordList.get(0).getAudioStartTime();
        long audioDuration = recordList.get(0).getVideoEndTime() - recordList.get(0).getVideoStartTime();

        // The audio's offset from the video start is used as the start offset.
        assembler.setStartOffsetUs(recordList.get(0).getAvTimeOffset());

        // Assembly starts only after the start offset has been set.
        assembler.start2();
    }
}
