/*
 * Cuts video clips for a queue of batches, one source file at a time, and marks each finished clip
 * in the clip database. start reports onStart and calls processNext, which takes one batch and
 * runs a VideoClipper on it. When that clipper reports onFinished, processNext runs again for the
 * next batch, so batches run one after another. The listener gets onFinished once the queue is
 * empty or stop was called. Each finished clip is matched to its database row by a file name built
 * the same way VideoClipper names its output.
 */
package com.galriro.hover.newui.session.sc.clip;

import android.os.Build;
import android.util.Log;

import com.galriro.core.db.entity.DbVideoClipDao;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import rqg.fantasy.muses.OSUtil;

public class ClipQueueExecutor {

    /**
     * Batches wait here until processNext takes them; take is only reached after isEmpty returned
     * false.
     */
    private BlockingQueue<ClipBatch> pendingBatches = new LinkedBlockingQueue<>();
    private BlockingQueue<ClipRange> finishedClips = new LinkedBlockingQueue<>();

    private ClipQueueListener listener;
    /**
     * The clipper for the batch now running, kept so stop can cancel it.
     */
    private VideoClipper clipper;
    /**
     * Checked only at the start of processNext, so stopping takes effect once the running clipper
     * reports onFinished.
     */
    private boolean stopped = false;


    public ClipQueueExecutor(ClipQueueListener listener) {
        this.listener = listener;
    }

    // 按文件分组
    public void addBatch(ClipBatch batch) {
        try {
            pendingBatches.put(batch);
        } catch (InterruptedException e) {
            listener.onError(e);
        }
    }

    public void addBatches(List<ClipBatch> batchesList) {
        for (ClipBatch batch : batchesList) {
            addBatch(batch);
        }
    }


    public void start() {

        if (listener != null) {
            listener.onStart();
        }
        try {
            processNext();
        } catch (InterruptedException e) {
            listener.onError(e);
        }
    }

    private void processNext() throws InterruptedException {
        // An empty queue and a stop both end the run the same way, with one onFinished.
        if (stopped || pendingBatches.isEmpty()) {
            Log.d("ClipQueueExecutor", "clipInQueue() over");
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }

        final ClipBatch batch = pendingBatches.take();
        clipper = new VideoClipper(batch, new VideoClipper.ClipWriterListener() {

            @Override
            public void onClipStart(int index) {
                Log.d("ClipQueueExecutor", "clipInQueue onStart() called with: count = [" + index + "]");
            }


            @Override
            public void onClipProgress(int index, int progress) {

            }

            @Override
            public void onClipFinished(int index) {
                markClipDone(index, batch);
            }

            @Override
            public void onFinished() {
                Log.d("ClipQueueExecutor", "clipInQueue onComplete() called");
                try {
                    processNext();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                listener.onError(e);
            }

        });
        try {
            // Frames are re-encoded below API 21 or when OSUtil.noSupportNewVideoEdit() returns
            // true; otherwise compressed samples are copied as they are.
            boolean reencoding = Build.VERSION.SDK_INT < 21 || OSUtil.noSupportNewVideoEdit();
            clipper.start(reencoding);
            Log.d("ClipQueueExecutor", "clipInQueue() start");
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
            // A batch whose clipper could not start is skipped, and the queue moves on to the next
            // batch.
            processNext();
        }
    }

    private void markClipDone(int index, ClipBatch batch) {
        // index is the position in the batch's clip list, which is the order in which VideoClipper
        // takes ranges.
        ClipRange range = batch.getClips().get(index);
        // For source /sd/a.mp4 and range 1000–3000 ms the name is a.mp4_1000_3000, so the output
        // path below is CLIP_DIR + a.mp4_1000_3000.mp4, the file VideoClipper.buildOutputName
        // writes.
        String fileName = buildClipFileName(batch.getPath(), range);
        VideoSegment videoSegment = BaseApplication.getAppComponent().getVideoClipDao()
                .queryBuilder().where(DbVideoClipDao.Properties.fileName.eq(fileName)).build().unique();
        if (videoSegment != null) {
            videoSegment.setDownloaded(true);
            videoSegment.setCached(false);

            String outputPath = buildOutputPath(fileName);
            long size = FileUtils.getFileSize(outputPath);

            // The row is updated only when the output file has bytes; its byte size is stored
            // through setQuality, cast to int, and the entity is then detached from the DAO.
            if (size > 0) {
                videoSegment.setQuality((int) size);

                BaseApplication.getAppComponent().getVideoClipDao().update(videoSegment);
                BaseApplication.getAppComponent().getVideoClipDao().detach(videoSegment);
            }
        }
    }

    private String buildClipFileName(String srcPath, ClipRange range) {
        return new File(srcPath).getName() + "_" + range.getStartMs() + "_" + range.getEndMs();
    }

    private String buildOutputPath(String fileName) {
        return VideoClip.CLIP_DIR + fileName + ".mp4";
    }

    public void stop() {
        stopped = true;
        if (clipper != null) {
            clipper.cancel();
        }
    }

    public interface ClipQueueListener {
        void onStart();

        void onError(Throwable e);

        void onFinished();
    }
}
