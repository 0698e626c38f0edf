/*
 * Downloads a list of clips through an Rx pipeline, with one ClipDownloader chain per clip running
 * on the given executor. On devices below SDK 21, or on devices flagged by OSUtil, it transcodes
 * each downloaded clip before handing it on. Per-clip progress is kept in a shared map and
 * averaged for the listener, which also hears of the first download start, the end of all
 * downloads, each ready clip and the final ready list. start() cancels any earlier run by clearing
 * its RunFlag and disposing its subscription; stop() does the same and leaves the runner idle.
 */
package com.galriro.hover.newui.session.sc.task;

import android.os.Build;
import android.util.Log;

import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.zz.combine.video2.VideoCompressCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import rqg.fantasy.muses.OSUtil;

public class ClipTaskRunner {
    private List<VideoClip> clips;
    private Executor executor;
    /**
     * A fresh flag per start, so downloaders of a superseded run see it cleared and stop reading.
     */
    private RunFlag currentFlag = null;
    private Disposable disposable = null;
    private TaskListener listener;
    /**
     * Guards started as well as progressMap.
     */
    private Object lock = new Object();
    private Map<VideoClip, Float> progressMap = new HashMap<>();
    /**
     * Never reset, so listener.onStart fires at most once per runner, even across restarts.
     */
    private boolean started = false;

    public interface TaskListener {
        void onStart();
        void onProgress(float progress);
        void onClipReady(VideoClip clip);
        void onAllReady(List<VideoClip> readyClips);
        void onDownloadsDone();
    }

    public ClipTaskRunner(List<VideoClip> clips, Executor executor, TaskListener listener) {
        this.clips = clips;
        this.executor = executor;
        this.listener = listener;
    }

    public void start() {
        // How many clips download at once depends on the executor; a single-thread
        // DownloadScheduler runs them one after another.
        io.reactivex.Scheduler scheduler = Schedulers.from(executor);
        if (currentFlag != null) {
            currentFlag.running = false;
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        currentFlag = new RunFlag();
        currentFlag.running = true;

        // Every clip starts at zero, so the average also counts clips that have not begun.
        for (VideoClip clip : clips) {
            progressMap.put(clip, 0f);
        }

        final List<VideoClip> readyClips = new ArrayList<>();
        disposable = Observable
                .fromIterable(clips)
                .flatMap((clip) -> buildDownloadChain(clip, currentFlag, scheduler, new ClipDownloader.DownloadListener() {
                    @Override
                    public void onStart(VideoClip clip) {
                        Log.d("ScTaskPackage", "onStart: download " + clip.getPath());
                        synchronized (lock) {
                            if (!started) {
                                started = true;
                                if (listener != null) {
                                    listener.onStart();
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(VideoClip clip, float progress) {
                        updateProgress(clip, progress);
                    }

                    @Override
                    public void onError(VideoClip clip, Throwable error) {
                        Log.e("ScTaskPackage", "onError: " + clip.getPath(), error);
                        // A failed clip counts as complete so that the overall average can still
                        // reach 1.
                        updateProgress(clip, 1f); // progress done
                    }

                    @Override
                    public void onFinish(VideoClip clip) {
                    }
                }))
                .doOnComplete(() -> {
                    if (listener != null) {
                        listener.onDownloadsDone();
                    }
                })
                .flatMap((downloader) -> {
                    // On other devices a failed transcode is logged and that clip is left out of
                    // the ready list.
                    if (Build.VERSION.SDK_INT >= 21 && !OSUtil.noSupportNewVideoEdit()) {
                        return Observable.just(downloader.getClip());
                    } else {
                        return compressClip(downloader.getClip())
                                .doOnError(error -> Log.e("ScTaskPackage", "compress: " + downloader.getClip().getPath(), error))
                                .onErrorResumeNext(Observable.empty());
                    }
                })
                .subscribe(clip -> {
                    Log.v("ScTaskPackage", "start: finished  " + clip.getPath());
                    readyClips.add(clip);
                    if (listener != null) {
                        listener.onClipReady(clip);
                    }
                }, throwable -> {

                }, () -> {
                    if (listener != null) {
                        listener.onAllReady(readyClips);
                    }
                });
    }

    /**
     * After dispose, neither onDownloadsDone nor onAllReady is delivered for the stopped run.
     */
    public void stop() {
        if (currentFlag != null) {
            currentFlag.running = false;
        }
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
        currentFlag = null;
    }

    /**
     * observeOn moves download() onto the executor. A false result filters the clip out, and a
     * thrown error resubscribes the whole chain with a new ClipDownloader up to three more times.
     * On success the clip is marked downloaded and not cached and saved through the DAO before
     * onFinish. Once the retries are spent, onError is called and the error is swallowed, so one
     * failing clip does not end the others.
     */
    Observable<ClipDownloader> buildDownloadChain(final VideoClip clip, final RunFlag flag, final io.reactivex.Scheduler scheduler, final ClipDownloader.DownloadListener listener) {
        return Observable
                .just(clip)
                .map((clip1) -> new ClipDownloader(flag, clip1, listener))
                .observeOn(scheduler)
                .filter((Predicate<ClipDownloader>) ClipDownloader::download)
                .retry(3L)
                .map((downloader) -> {
                    clip.setDownloaded(true);
                    clip.setCached(false);
                    BaseApplication.getAppComponent().getVideoClipDao().update(clip);
                    listener.onFinish(clip);
                    return downloader;
                })
                .doOnError((Consumer<Throwable>) error -> {
                    listener.onError(clip, error);
                })
                .onErrorResumeNext(Observable.empty());
    }

    /**
     * Writes to the file path with ".mp4" appended, then deletes the original and renames the
     * output into its place, so getFilePath() stays valid. The clip is emitted once, and
     * transcoder errors go to the emitter.
     */
    Observable<VideoClip> compressClip(VideoClip clip) {
        return Observable.create(new ObservableOnSubscribe<VideoClip>() {
            @Override
            public void subscribe(ObservableEmitter<VideoClip> emitter) throws Exception {
                final String outputPath = clip.getFilePath() + ".mp4";
                Log.d("ScTaskPackage", "subscribe: " + Thread.currentThread().getName());
                VideoCompressCompat.transcodeTo720P(clip.getFilePath(), outputPath, new VideoCompressCompat.CompressCallback() {
                    @Override
                    public void onStart() {
                        Log.d("ScTaskPackage", "onStart: compress " + clip.getPath());
                    }

                    @Override
                    public void onFinished() {
                        FileUtils.deleteFileIfExists(clip.getFilePath());
                        FileUtils.renameFile(outputPath, clip.getFilePath());
                        emitter.onNext(clip);
                        emitter.onComplete();
                        Log.d("ScTaskPackage", "onFinish: compress " + clip.getPath());
                    }

                    @Override
                    public void onProgress(float progress) {

                    }

                    @Override
                    public void onError(Throwable t) {
                        emitter.onError(t);
                    }
                });
            }
        });
    }


    /**
     * For example, three clips at 1.0, 0.5 and 0 give 1.5 / 3 = 0.5. The count is never zero,
     * because the put comes first, and the listener is called outside the lock.
     */
    private void updateProgress(VideoClip clip, float progress) {
        if (listener != null) {
            float sum = 0;
            int count;
            // Downloader callbacks can arrive from executor threads, so map access is guarded by
            // lock.
            synchronized (lock) {
                progressMap.put(clip, progress);
                for (float clipProgress : progressMap.values()) {
                    sum += clipProgress;
                }
                count = progressMap.size();
            }
            listener.onProgress(sum / count);
        }
    }

}
