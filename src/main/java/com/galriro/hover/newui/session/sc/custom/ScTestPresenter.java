/*
 * Decides where the footage for a short-video combine comes from and hands it to the view.
 * startTest reads the scene sessions' clips from the database and uses VideoConverter to check
 * whether they can fill a combination. It then picks a source: clips already on disk, clips cut
 * from downloaded original videos, or clips downloaded while the controller is connected. Each
 * path feeds one Rx chain, which checks sufficiency a second time and calls navigateToCombine on
 * the main thread. disposable, clipTask and clipQueue hold the running work so that stop() can
 * cancel it.
 */
package com.galriro.hover.newui.session.sc.custom;

import android.support.annotation.NonNull;
import android.util.Log;

import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.DbVideoInfoDao;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.AlbumVideoMeta;
import com.galriro.hover.domain.OriVideo;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.domain.VideoWithClips;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.session.sc.SCStorageHelper;
import com.galriro.hover.newui.session.sc.clip.ClipBatch;
import com.galriro.hover.newui.session.sc.clip.ClipQueueExecutor;
import com.galriro.hover.newui.session.sc.clip.ClipRange;
import com.galriro.hover.newui.session.sc.download.CombineItem;
import com.galriro.hover.newui.session.sc.task.ClipTaskRunner;
import com.galriro.hover.newui.session.sc.task.DownloadScheduler;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.ui.sc.ThemeItem;
import com.galriro.hover.ui.sc.ThemeTable;
import com.app.combine.TimedMedia;
import com.app.combine.VideoConverter;
import com.zz.combine.media.FileMediaSource;
import com.zz.combine.media.MediaSource;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableOperator;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScTestPresenter implements ScTestContract.Presenter {
    /**
     * These are the scene-type and session-timestamp pairs that loadClips and findOriginalVideos
     * query.
     */
    private List<SceneSessionPair> pairs;

    private ScTestContract.View2 view;

    /**
     * This holds the subscription from the latest startTest and is disposed by stop().
     */
    private Disposable disposable;

    /**
     * Set inside generateFromOriginals when the Observable is subscribed, so it stays null until
     * that path runs.
     */
    private ClipQueueExecutor clipQueue;
    /**
     * Set inside runClipTask when the Observable is subscribed, so it stays null until a download
     * starts.
     */
    private ClipTaskRunner clipTask;

    public ScTestPresenter(List<SceneSessionPair> pairs, ScTestContract.View2 view) {
        this.pairs = pairs;
        this.view = view;
        this.view.setPresenter(this);
    }

    // Starts with the first four clips and adds one more at a time until the converter is filled.
    private VideoConverter combineClips(List<VideoClip> videoClips, MediaSource cache) {
        VideoConverter vc = null;

        // With four or fewer clips the loop below never runs, so the method returns null.
        int index = 4;

        if (videoClips.size() <= 4) {
            index = videoClips.size();
        }

        List<VideoClip> list = new ArrayList<>(index);
        list.addAll(videoClips.subList(0, index));

        for (; index < videoClips.size(); index++) {
            list.add(videoClips.get(index));

            // The list is re-sorted by start offset after each clip is added, with ties ordered by
            // end offset. For example, clips starting at 5, 2 and 5 (ending at 9 and 7) sort as 2,
            // 5→7, 5→9.
            Collections.sort(list, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareClips((VideoClip) o1, (VideoClip) o2);
                }

                public int compareClips(VideoClip o1, VideoClip o2) {
                    int result = (int) (o1.getStartOffset() - o2.getStartOffset());
                    if (result == 0) {
                        result = (int) (o1.getEndOffset() - o2.getEndOffset());
                    }

                    return result;
                }
            });

            // With six clips, clips 0–3 plus clip 4 are tried first; if that does not fill the
            // converter, clip 5 is added and the sorted list is tried again.
            vc = buildCombination(list, cache);
            if (vc != null) {
                break;
            }
        }

        return vc;
    }

    /**
     * Clips are added in list order until the converter reports that it has reached its end, and
     * that converter is returned. If the clips run out first, the result is null.
     */
    private VideoConverter buildCombination(List<VideoClip> videoClips, MediaSource cache) {
        VideoConverter videoCombine = new VideoConverter(cache);

        CombineItem item;
        VideoClip clip;
        for (int i = 0; i < videoClips.size(); i++) {
            clip = videoClips.get(i);
            try {
                item = new CombineItem(clip);
            } catch (IOException e) {
                Log.e("ThemeTestPresenter", "startDownloadVideoFragments: ", e);
                // A clip whose CombineItem cannot be built is skipped, and the remaining clips are
                // still tried.
                continue;
            }

            videoCombine.add(item);

            if (videoCombine.reachedEnd()) {
                return videoCombine;
            }
        }
        return null;
    }

    /**
     * This is true only when a combination can be filled from these clips using a FileMediaSource;
     * null or empty input gives false.
     */
    private boolean canCombine(List<VideoClip> clips) {
        if (clips == null || clips.isEmpty()) {
            return false;
        }

        // The caller's list is sorted in place by descending index; for example, indices 1, 3, 2
        // become 3, 2, 1.
        Collections.sort(clips, (o1, o2) -> -o1.getIndex() + o2.getIndex());

        VideoConverter vc = combineClips(clips, new FileMediaSource());

        return vc != null;
    }

    /**
     * showPreparing runs on the main thread before the work moves to the io scheduler for
     * downloading.
     */
    private Observable<List<VideoClip>> downloadClips(List<VideoClip> clips) {
        return Observable.just(clips)
            .observeOn(AndroidSchedulers.mainThread())
            .map(clips1 -> {
                view.showPreparing();
                return clips1;
            })
            .observeOn(Schedulers.io())
            .flatMap(clips1 -> {
                return runClipTask(clips1);
            });
    }

    private Observable<List<VideoClip>> runClipTask(List<VideoClip> videoClips) {

        return Observable.create(new ObservableOnSubscribe<List<VideoClip>>() {
            @Override
            public void subscribe(ObservableEmitter<List<VideoClip>> emitter) throws Exception {
                // The list is emitted only when the runner reports that all clips are ready, and
                // progress callbacks are forwarded to the view.
                DownloadScheduler scheduler = new DownloadScheduler();

                ClipTaskRunner task = new ClipTaskRunner(videoClips, scheduler,
                        new ClipTaskRunner.TaskListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onAllReady(List<VideoClip> clips) {
                                emitter.onNext(clips);
                                emitter.onComplete();
                            }

                            @Override
                            public void onDownloadsDone() {

                            }

                            @Override
                            public void onProgress(float progress) {
                                view.showProgress(progress);
                            }

                            @Override
                            public void onClipReady(VideoClip videoClip) {

                            }
                        });

                // The runner is stored before it is started so that stop() can interrupt the
                // download.
                clipTask = task;
                clipTask.start();
            }
        });
    }

    private List<VideoClip> loadClips(List<SceneSessionPair> pairs) {
        List<VideoClip> videoClips = new ArrayList<>();

        DbSessionStorageDao dao = BaseApplication.getAppComponent().getSessionStorageDao();
        // The DAO session's cached entities are cleared so that the queries below read the rows as
        // they are currently stored.
        BaseApplication.getAppComponent().getDaoSession().clear();

        for (SceneSessionPair pair : pairs) {
            // Each pair's scene type matches the scene column and its timestamp matches the
            // session id column.
            List<SessionStorage> sessMedias = dao.queryBuilder().where(
                    DbSessionStorageDao.Properties.sceneIdProperty.eq(pair.sceneType),
                    DbSessionStorageDao.Properties.sessionIdProperty.eq(pair.timestamp)).build().forCurrentThread().list();
            for (SessionStorage sessionStorage : sessMedias) {

                List<VideoInfo2> infos = sessionStorage.getVideoInfos();

                for (VideoInfo2 info : infos) {
                    AlbumVideoMeta meta = new AlbumVideoMeta(info);
                    for (VideoSegment segment : info.getSegments()) {

                        // Each segment of each stored video becomes one VideoClip, and all of them
                        // share the video's AlbumVideoMeta.
                        videoClips.add(new VideoClip(meta, segment));
                    }
                }
            }
        }
        Log.d("ThemeTestPresenter", "loadVideoClips: " + videoClips.size());

        return videoClips;
    }

    /**
     * Each theme's effect is used as the media source when trying a combination, and the clips
     * that the resulting converter actually uses are collected. The HashSet merges clips that
     * several themes chose, so the returned order is not the input order. Themes that cannot be
     * filled add nothing.
     */
    private List<VideoClip> collectSelectedClips(List<VideoClip> videoClips) {
        Set<VideoClip> selected = new HashSet<>();
        Collections.sort(videoClips, (o1, o2) -> -o1.getIndex() + o2.getIndex());
        for (ThemeItem item : ThemeTable.themeItems) {
            VideoConverter conv = combineClips(videoClips, item.effect);
            if (conv != null) {
                List<TimedMedia> list = conv.getSegments();
                for (TimedMedia timedMedia : list) {
                    if (timedMedia.media instanceof CombineItem) {
                        selected.add(((CombineItem) timedMedia.media).getVideoClip());
                    }
                }
            }
        }
        return new ArrayList<>(selected);
    }

    // Buffers every upstream item and emits them as one list on completion.
    private <T> ObservableOperator<List<T>, T> clipCollector() {
        // Each call to clipCollector() creates one buffer, so each lift(clipCollector()) gets its
        // own list.
        final List<T> clips = new ArrayList<>();

        return new ObservableOperator<List<T>, T>() {
            @Override
            public Observer<? super T> apply(final Observer<? super List<T>> observer) throws Exception {
                return new Observer<T>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        observer.onSubscribe(d);
                    }

                    @Override
                    public void onNext(T t) {
                        clips.add(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        observer.onError(e);
                    }

                    @Override
                    public void onComplete() {
                        // The buffer is emitted even when it is empty, provided upstream completes
                        // without an error.
                        observer.onNext(clips);
                        observer.onComplete();
                    }
                };
            }
        };
    }

    /**
     * This returns true only when the controller reports an active connection.
     */
    private boolean isOnlineDownloadEnabled() {
        boolean canDownload = false;
        HoverController controller = HoverController.getInstance(BaseApplication.getAppContext());
        if (controller.isConnected()) {
            canDownload = true;
        }
        return canDownload;
    }

    private Observable<VideoClip> checkOffline(List<VideoClip> videoClips) {
        Observable<VideoClip> flowable;

        for (VideoClip clip : videoClips) {
            // If any clip is not yet on disk, the disconnected alert is shown and the stream
            // fails. Otherwise each clip is emitted unchanged.
            if (!clip.isFileReady()) {
                view.showDisconnected();

                flowable = Observable.error(new RuntimeException("plane offline and media is not downloaded"));
                return flowable;
            }
        }

        flowable = Observable.fromIterable(videoClips);
        return flowable;
    }

    private Observable<VideoClip> downloadOnline(List<VideoClip> videoClips) {
        Log.d("ThemeTestPresenter", "onlineVideoClipDownload: " + videoClips.size());
        // Clips are split by whether their file is ready. Ready clips pass straight through, and
        // the others are gathered into a single list, downloaded together, then emitted one by one
        // with their duration updated. The two groups' outputs can interleave, and startTest
        // collects them with toList.
        return Observable
                .fromIterable(videoClips)
                .groupBy(VideoClip::isFileReady)
                .flatMap(downloaded -> {
                    Observable<VideoClip> flowable = downloaded;

                    if (downloaded.getKey()) {
                        Log.d("ThemeTestPresenter", "onlineVideoClipDownload: downloaded");

                    } else {
                        Log.d("ThemeTestPresenter", "onlineVideoClipDownload: downloading");

                        flowable = downloaded
                                .map(videoClip -> {
                                    Log.v("ThemeTestPresenter", "goScThemeEditor: download " + videoClip.getUrl());
                                    return videoClip;
                                })
                                .lift(clipCollector())
                                .flatMap(clipList -> downloadClips(clipList))
                                .flatMap((Function<List<VideoClip>, Observable<VideoClip>>) Observable::fromIterable)
                                .map(loaded -> {
                                    SCStorageHelper.updateClipDuration(loaded);
                                    Log.i("ThemeTestPresenter", "goScThemeEditor: downloaded " + loaded.getFilePath());
                                    return loaded;
                                });
                    }
                    return flowable;
                });
    }

    @Override
    public void startTest() {
        Observable<List<VideoClip>> flowable;

        // This database read, like findOriginalVideos below, runs on the thread that calls
        // startTest; only the Rx chain moves to io.
        List<VideoClip> videoClips = loadClips(pairs);
        // canCombine also sorts videoClips in place by descending index.
        if (!canCombine(videoClips)) {
            view.showNotEnoughFootage();
            return;

        }

        List<VideoClip> cached = new ArrayList<>();
        for (VideoClip clip : videoClips) {
            if (clip.isFileReady()) {
                cached.add(clip);
            }
        }

        // Every cached clip is file-ready, so checkOffline on this path passes all selected clips
        // through.
        if (canCombine(cached)) {
            Log.d("ThemeTestPresenter", "goScThemeEditor: cached video clips is enough");
            flowable = Observable.just(cached)
                    .map(clipList -> collectSelectedClips(clipList))
                    .flatMap(clipList -> {
                        return checkOffline(clipList);
                    })
                    .toList()
                    .toObservable();
        } else {
            flowable = Observable.just(findOriginalVideos(pairs))
                    .flatMap(originals -> {
                        ObservableSource<List<VideoClip>> source;
                        if (hasEnoughOriginalClips(originals)) {
                            Log.d("ThemeTestPresenter", "goScThemeEditor: cached video clips is not enough, trim downloaded videos to generate video clips ");
                            // The loading propeller is shown through the main scheduler because
                            // this step runs on the io thread.
                            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                                @Override
                                public void run() {
                                    view.setLoading(true);
                                }
                            });

                            source = generateFromOriginals(originals);
                        } else {
                            Log.d("ThemeTestPresenter", "goScThemeEditor: cached video clips is not enough, downloaded videos is also not enough to generate video clips, so test the HC connection");
                            // If no downloaded originals are enough, clips are selected from the
                            // whole set and downloaded when connected; otherwise checkOffline
                            // fails the stream unless every selected clip happens to be on disk.
                            source = Observable.just(videoClips)
                                    .map(clipList -> collectSelectedClips(clipList))
                                    .flatMap(clipList -> {
                                        if (isOnlineDownloadEnabled()) {
                                            return downloadOnline(clipList);
                                        } else {
                                            return checkOffline(clipList);
                                        }
                                    })
                                    .toList()
                                    .toObservable();
                        }
                        return source;
                    });
        }

        if (flowable != null) {

            disposable = flowable
                    .filter(list -> {
                        Log.d("ThemeTestPresenter", "goScThemeEditor-enough: " + list.size());

                        // The chosen clips are checked again; if they are too few, the view is
                        // told, and nothing reaches navigateToCombine.
                        boolean enough = canCombine(list);
                        if (!enough) {
                            view.showNotEnoughFootage();
                        }

                        return enough;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> {
                                view.navigateToCombine(pairs, list);
                            }
                            , e -> {
                                // Errors, including the offline failure raised by checkOffline,
                                // are only logged here; the user sees whatever dialog was shown
                                // earlier.
                                Log.e("ThemeTestPresenter", "goScThemeEditor: ", e);
                            });
        }
    }

    /**
     * Cuts each original at its clips' start and end times, then emits every clip once the queue
     * finishes. On failure the error is logged and passed on to the emitter.
     */
    private ObservableSource<List<VideoClip>> generateFromOriginals(final List<VideoWithClips> originals) {
        return Observable.create(new ObservableOnSubscribe<List<VideoClip>>() {
            @Override
            public void subscribe(final ObservableEmitter<List<VideoClip>> emitter) throws Exception {
                Log.d("ThemeTestPresenter", "generateVideoClipsFromOriginalVideos: size=" + originals.size());
                final ArrayList<VideoClip> videoClips = new ArrayList<>();

                List<ClipBatch> batches = new ArrayList<>();
                for (VideoWithClips withClips : originals) {
                    String path = withClips.getVideo().getVideoPath();
                    Log.d("ThemeTestPresenter", "generateVideoClipsFromOriginalVideos() called with: original video path = [" + path + "]");
                    videoClips.addAll(withClips.getClips());

                    List<ClipRange> ranges = new ArrayList<>();
                    for (VideoClip clip : withClips.getClips()) {
                        Log.d("ThemeTestPresenter", "startClipOriVideo: clip_name=" + clip.getPath());
                        // Each ClipRange is built from the clip's end offset and duration.
                        ranges.add(new ClipRange(clip.getEndOffset(), clip.getDuration()));
                    }
                    batches.add(new ClipBatch(path, ranges));
                }

                // The queue is stored in a field so that stop() can halt the cutting before
                // onFinished emits the list.
                clipQueue = new ClipQueueExecutor(new ClipQueueExecutor.ClipQueueListener() {
                    @Override
                    public void onStart() {
                        Log.d("ThemeTestPresenter", "ClipQueueExecutor onStart() called");
                    }

                    @Override
                    public void onFinished() {
                        Log.d("ThemeTestPresenter", "ClipQueueExecutor onComplete() called");
                        // The emitted list holds every clip of every original, in the order the
                        // originals were iterated.
                        emitter.onNext(videoClips);
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("ThemeTestPresenter", "ClipQueueExecutor onError() called with: throwable = [" + e + "]");
                        emitter.tryOnError(e);
                    }
                });
                clipQueue.addBatches(batches);
                clipQueue.start();
            }
        });
    }

    @NonNull
    private List<VideoWithClips> findOriginalVideos(List<SceneSessionPair> pairs) {
        List<VideoWithClips> originalList = new ArrayList<>();
        List<DbAlbumMedia> downloadedList = new ArrayList<>();
        for (SceneSessionPair pair : pairs) {
            List<DbAlbumMedia> originals = MediaManager.findDownloadedMedia(pair.sceneType, pair.timestamp);
            // MediaManager may return null or an empty list for a pair, and either case is
            // skipped.
            if (originals != null && originals.size() > 0) {
                downloadedList.addAll(originals);
            }
        }
        List<VideoClip> sceneVideoClips = new ArrayList<>();
        for (DbAlbumMedia oriVideo : downloadedList) {
            DbVideoInfoDao videoDao = BaseApplication.getAppComponent().getVideoInfoDao();
            // unique() expects at most one VideoInfo2 row per media name, and a missing row skips
            // that original.
            VideoInfo2 info = videoDao.queryBuilder().where(DbVideoInfoDao.Properties.name.eq(oriVideo.getName())).build().unique();
            if (info != null) {
                List<VideoClip> clips = new ArrayList<>();
                for (VideoSegment segment : info.getSegments()) {
                    AlbumVideoMeta meta = new AlbumVideoMeta(info);
                    clips.add(new VideoClip(meta, segment));
                }
                sceneVideoClips.addAll(clips);
                if (!clips.isEmpty()) {
                    VideoWithClips pair = new VideoWithClips(new OriVideo(oriVideo), clips);
                    originalList.add(pair);
                }
            }

        }

        List<VideoWithClips> result = new ArrayList<>();
        List<VideoClip> sceneClips = collectSelectedClips(sceneVideoClips);

        for (VideoWithClips pair : originalList) {
            List<VideoClip> combineVideoClips = new ArrayList<>();
            for (VideoClip clip : pair.getClips()) {
                // contains relies on VideoClip equality to match a selected clip with its
                // original's clip.
                if (sceneClips.contains(clip)) {
                    combineVideoClips.add(clip);
                }
            }
            if (!combineVideoClips.isEmpty()) {
                result.add(new VideoWithClips(pair.getVideo(), combineVideoClips));
            }
        }
        return result;
    }

    /**
     * The test matches canCombine: the clips of all originals are flattened, sorted by descending
     * index, and tried against a FileMediaSource.
     */
    private boolean hasEnoughOriginalClips(List<VideoWithClips> originalVideoList) {
        List<VideoClip> clips = new ArrayList<>();
        for (VideoWithClips pair : originalVideoList) {
            clips.addAll(pair.getClips());
        }
        Collections.sort(clips, (o1, o2) -> -o1.getIndex() + o2.getIndex());
        VideoConverter vc = combineClips(clips, new FileMediaSource());

        return vc != null;
    }

    @Override
    public void stop() {
        // Each field stays null until its work has started, for example when onPause calls stop
        // before startTest, so each one is checked separately.
        if (disposable != null) {
            disposable.dispose();
        }
        if (clipTask != null) {
            clipTask.stop();
        }
        if (clipQueue != null) {
            clipQueue.stop();
        }
    }
}
