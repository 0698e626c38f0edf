/*
 * Downloads the video of every queued segment over HTTP and then transcodes each file to 720p in
 * place, for a VideoConverter that accepts only CombineItem media. downloadVF queues the items of
 * all segments and calls downloadNextClip, which runs one download on the RxJava io scheduler. A
 * successful download starts the next one and hands its file to queueScale. Transcodes run one at
 * a time through scaleQueue, guarded by the scaling flag, while later downloads go on. The last
 * item's download calls the listener's onComplete, and its transcode, whether it finishes or
 * fails, reports progress 100 and onFinished.
 */
package com.galriro.hover.newui.session.sc.download;

import android.util.Log;

import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.app.combine.Media2;
import com.app.combine.TimedMedia;
import com.app.combine.VideoConverter;
import com.zz.combine.media.MediaSource;
import com.zz.combine.util.ResourceUtils2;
import com.zz.combine.video2.VideoCompressCompat;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.InvalidParameterException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class VideoDownloadControl extends VideoConverter {

    /**
     * Items waiting to download; downloadVF adds to it and only downloadNextClip polls it.
     */
    private Queue<CombineItem> downloadQueue = new ArrayDeque<>();
    /**
     * Downloaded items waiting for a transcode; it is also the lock that keeps adds, polls and the
     * scaling flag consistent between queueScale and scaleNext.
     */
    private Queue<CombineItem> scaleQueue = new ArrayDeque<>(10);

    private DownloadListener listener;
    /**
     * A float, so that updateProgress divides into fractions of the whole.
     */
    private float totalClipCount;
    /**
     * The fraction from 0 to 1 last reported for the running clip; it is reset to 0 at the start
     * of each download.
     */
    private float lastProgress;
    private float accumulatedProgress;
    /**
     * True while a transcode runs; it is read and written only under the scaleQueue lock.
     */
    private boolean scaling = false;


    public VideoDownloadControl(MediaSource mediaSource) {
        super(mediaSource);
    }

    @Override
    public void add(Media2 media) {
        if (!(media instanceof CombineItem)) {
            throw new InvalidParameterException("only receive CombineItem");
        }
        super.add(media);
    }


    public void downloadVF(DownloadListener listener) {
        Log.d("VideoDownloadControl", "downloadVF() called with: listener = [" + listener + "] " + describe());
        this.listener = listener;
        ArrayList<TimedMedia> list = getSegments();
        for (int i = 0; i < list.size(); i++) {
            downloadQueue.add(((CombineItem) list.get(i).media));
            Log.v("VideoDownloadControl", "downloadVF: " + ((CombineItem) list.get(i).media).getVideoClip().getPath());
        }
        // Counted before any poll, so it holds the full number of clips, which is the progress
        // denominator.
        totalClipCount = downloadQueue.size();
        accumulatedProgress = 0;
        scaling = false;
        onStart();
        downloadNextClip();
    }

    private void finishDownload() {
        onProgress(100);
        onFinished();
    }

    private void downloadNextClip() {
        // finished is the inherited flag; once it is set, no further download is started.
        if (!finished) {
            Log.d("VideoDownloadControl", "downloadCutVideo() called " + describe());
            CombineItem downloadItem = downloadQueue.poll();
            // The item that empties the queue is marked final; its download calls onComplete
            // instead of starting another, and its transcode ends the whole run.
            downloadItem.setFinal(downloadQueue.isEmpty()); //保存最后一个item 做标记
            Observable.just(downloadItem)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<CombineItem>() {
                        @Override
                        public void accept(CombineItem combineItem) throws Exception {
                            downloadClip(combineItem);
                        }
                    });
        }
    }

    /**
     * Downloads one clip to its local path and returns true only when the bytes read equal
     * Content-Length, when the server sends one. On success it starts the next download before queueing compression, so
     * downloading and compressing overlap.
     */
    private boolean downloadClip(final CombineItem combineItem) {
        final VideoClip clip = combineItem.getVideoClip();
        Log.v("VideoDownloadControl", "downloadPerClip: " + clip + " , isFinal = " + combineItem.isFinal());
        Log.i("VideoDownloadControl", "downloadPerClip: " + clip.getUrl());
        final long startTime = System.currentTimeMillis();
        long currentSize = 0;

        OkHttpClient httpClient = BaseApplication.getAppComponent().getOkHttpClient();
        Request request = new Request.Builder()
                .url(clip.getUrl())
                .build();
        InputStream is = null;
        byte[] buf = new byte[8192];
        int len;
        FileOutputStream fos = null;
        Response response = null;
        long total = 0;
        try {
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                if (listener != null) {
                    listener.onError(this, new RuntimeException("response error , " + "code = "
                            + response.code() + " , message = " + response.message()));
                }
                return false;
            }
            lastProgress = 0;
            // contentLength is -1 when the server sends no length; progress is then not reported,
            // and any size is accepted below.
            total = response.body().contentLength();
            is = response.body().byteStream();
            String outputPath = clip.getFilePath();
            ResourceUtils2.prepareFile(outputPath);
            fos = new FileOutputStream(outputPath);
            // The loop also stops when finished becomes true during the download; the partial file
            // is deleted after the streams close.
            while (!finished && (len = is.read(buf)) >= 0) {
                if (isCancelled()) {
                    is.close();
                    Log.i("VideoDownloadControl", "downloadPerClip: canceled");
                    return false;
                }
                currentSize += len;
                if (total > 0) {
                    updateProgress(currentSize / (float) total);
                }
                fos.write(buf, 0, len);
            }
        } catch (SocketTimeoutException | SocketException se) {
            // Socket failures retry the same item after 300 ms unless the run has finished;
            // updateProgress(0) first removes this clip's partial share from the total.
            Log.i("VideoDownloadControl", "downloadPerClip: retry " + se.getMessage());
            updateProgress(0);
            Observable.just(combineItem)
                    .filter(new Predicate<CombineItem>() {
                        @Override
                        public boolean test(CombineItem item) throws Exception {
                            return !finished;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .delay(300, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<CombineItem>() {
                        @Override
                        public void accept(CombineItem combineItem) throws Exception {
                            Log.d("VideoDownloadControl", "downloadPerClip: retry "
                                    + combineItem.getVideoClip().getPath());
                            downloadClip(combineItem);
                        }
                    });
            return false;
        } catch (Exception e) {
            // Any other failure is reported to the listener, and no further download is started
            // from here.
            Log.e("VideoDownloadControl", "downloadPerClip: ", e);
            if (listener != null) {
                listener.onError(this, e);
            }
            return false;
        } finally {
            // The streams and the response are closed on every path, including the retry and error
            // returns.
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
            if (response != null) {
                response.close();
            }
        }
        if (finished) {
            FileUtils.deleteFileIfExists(clip.getFilePath());
            return false;
        }
        // Success needs either an unknown length or an exact byte match; a short read returns
        // false.
        if (total < 0 || currentSize == total) {
            Log.i("VideoDownloadControl", "downloadPerClip: download " + clip.getLength()
                    + " ms ," + "cost time " + (System.currentTimeMillis() - startTime)
                    + " , speed = " + (currentSize / (System.currentTimeMillis()
                    - startTime)) * 1000f / 1024f + " kB/s");
            if (!combineItem.isFinal()) {
                downloadNextClip();
            } else {
                // The last item reports onComplete as soon as its bytes are on disk; the run
                // finishes only after its transcode.
                listener.onComplete();
            }
            queueScale(combineItem);
            return true;
        }
        return false;
    }

    private boolean queueScale(CombineItem downloadedItem) {
        Log.v("VideoDownloadControl", "queueScaleVideo: " + downloadedItem.getVideoClip().getPath()
                + " , " + scaling);
        CombineItem next = null;
        synchronized (scaleQueue) {
            // Because adding and the scaling check share one lock, only one caller starts a
            // transcode; the others only enqueue, and scaleNext picks their items up later.
            scaleQueue.add(downloadedItem);
            if (!scaling) {
                scaling = true;
                next = scaleQueue.poll();
            }
        }
        if (next != null) {
            // The transcode is started outside the lock.
            return scaleClip(next);
        }
        return true;
    }

    private boolean scaleClip(final CombineItem downloadedItem) {
        final VideoClip clip = downloadedItem.getVideoClip();
        Log.i("VideoDownloadControl", "scaleVideo: " + clip + " , isFinal = "
                + downloadedItem.isFinal());
        try {
            // Transcodes to filePath + .mp4; on success it deletes the original and renames the
            // result back, so the clip keeps its path.
            VideoCompressCompat.transcodeTo720P(clip.getFilePath(), clip.getFilePath() + ".mp4", new VideoCompressCompat.CompressCallback() {
                @Override
                public void onProgress(float scale) {}

                @Override
                public void onStart() {}

                @Override
                public void onFinished() {
                    FileUtils.deleteFileIfExists(clip.getFilePath());
                    FileUtils.renameFile(clip.getFilePath() + ".mp4", clip.getFilePath());
                    downloadedItem.setVideoPath(clip.getFilePath());
                    onClipScaled(clip);
                    Log.d("VideoDownloadControl", "onFinish: final = " + downloadedItem.isFinal() +
                            " path = " + downloadedItem.getPath());
                    // The final item ends the run whether its transcode succeeds or fails, and
                    // scaleNext still runs for anything left in the queue.
                    if (downloadedItem.isFinal()) {
                        finishDownload();
                    }
                    scaleNext();
                }

                @Override
                public void onError(Throwable t) {
                    Log.e("VideoDownloadControl", "onError: ", t);
                    if (downloadedItem.isFinal()) {
                        finishDownload();
                    }
                    scaleNext();
                }
            });
            return true;
        } catch (Throwable throwable) {
            Log.e("VideoDownloadControl", "queueScaleVideo: ", throwable);
            return false;
        }
    }

    private void scaleNext() {
        CombineItem next;
        synchronized (scaleQueue) {
            next = scaleQueue.poll();
            if (next == null) {
                // scaling is cleared under the same lock that queueScale checks it under, so an
                // item added now is either polled here or starts its own transcode.
                scaling = false;
            }
        }
        if (next != null) {
            scaleClip(next);
        }
    }


    private void updateProgress(float progress) {
        // Adds the change since the last call for the running clip. With 4 clips, the first done
        // (1.0) and the second at 0.5, the sum is 1.5 and onProgress gets 1.5 / 4 * 100 = 37.5.
        accumulatedProgress += progress - lastProgress;
        lastProgress = progress;
        onProgress(accumulatedProgress / totalClipCount * 100);
    }

    private boolean isCancelled() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * Subclass hooks: onStart is called once per downloadVF, onProgress with values from 0 to 100,
     * onClipScaled after each successful transcode, and onFinished after the final item's
     * transcode.
     */
    protected abstract void onStart();

    protected abstract void onProgress(float progress);

    protected abstract void onClipScaled(VideoClip clip);

    protected abstract void onFinished();

    public interface DownloadListener {
        void onComplete();

        void onError(VideoDownloadControl control, Throwable e);
    }
}
