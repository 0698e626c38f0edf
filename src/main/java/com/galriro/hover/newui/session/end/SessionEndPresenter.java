/*
 * Drives the session end screen. On run it shows media already saved locally for the pooled
 * session ids, then fetches those sessions from the network and hands the gathered list to a
 * MultiSessionPresenter, which got this object as its fragment view. Through showFragments the
 * presenter sets the totals, and finishFragments queues image or thumbnail downloads in
 * DownloadManager2, skipping names already in downloadedPaths. Each finished download is stored
 * and reported, and shown when a view is present. The Rx observers run on the main thread and
 * share the view, sessionMedia, downloadedPaths and the optional disposable container.
 */
package com.galriro.hover.newui.session.end;

import android.content.Context;
import android.util.Log;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.network.rxfunc.RetryWithDelay;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.filter.render.FilterMediaManager;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.mapper.SessionMediaMapper;
import com.galriro.hover.newui.session.sc.download.MultiSessionPresenter;
import com.galriro.hover.newui.session.sc.download.SCContract;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SessionEndPresenter implements
        HoverController.HoverResponseListener,
        SessionEndContract.Presenter,
        SCContract.FragmentView {
    private static final String TAG = "SessionEndPresenter";

    private Context context;
    private SessionEndContract.View2 view;
    private HoverController connectionManager;
    /**
     * Filled by requestSessionSource with the media of every fetched session; finishFragments
     * queues downloads from it.
     */
    private List<Media> sessionMedia;
    private SessionIdPool sessionIdPool;

    /**
     * Compared with a media item's session id on each completed download, then set to that item's
     * storage id.
     */
    private long lastMediaTimestamp;
    /**
     * Set by finishFragments and never cleared here; isDownloadFinished depends on it.
     */
    private boolean albumDownloading;
    private int downloadedCount;

    private SCContract.Presenter sessionPresenter;

    /**
     * An optional container set through setDisposable; while it is null, subscriptions are not
     * collected.
     */
    private CompositeDisposable disposable;

    public SessionEndPresenter(Context context, SessionEndContract.View2 view,
                               SessionIdPool sessionIdPool
    ) {
        this.context = context;
        this.view = view;
        sessionMedia = new ArrayList<>();
        lastMediaTimestamp = 0;
        albumDownloading = false;
        this.sessionIdPool = sessionIdPool;
        downloadedPaths = new HashSet<>();

        // The MultiSessionPresenter receives the view, and this presenter as its fragment view.
        sessionPresenter = new MultiSessionPresenter(view, this, sessionIdPool);
    }

    @Override
    public void run() {
        // connectionManager is first set here, so an onResume before run registers no listener.
        initConnectionManager();
        view.setLoading2(true);
        if (sessionPresenter.isSingleSession()) {
            view.showSingleSession();
        }

        // Starts the chain: local load, then remote fetch, then fragment download.
        loadDownloadedMedia();
    }


    public void initConnectionManager() {
        connectionManager = HoverController.getInstance(BaseApplication.getAppContext());
    }

    private void loadDownloadedMedia() {
        ArrayList<Long> idList = sessionIdPool.getSessionIds();
        // With no ids, only the empty state is shown and requestSessionSource is never reached.
        if (idList.size() == 0) {
            view.showEmpty();
        } else {
            Observable.fromIterable(idList)
                    .flatMap((Function<Long, ObservableSource<DbAlbumMedia>>) id -> {
                        List<DbAlbumMedia> list = MediaManager.findMediaBySessionDesc(id);
                        Log.d(TAG, "loadDownloadedMediaInCameraPreview apply: " + list.size());
                        return Observable.fromIterable(list);
                    })
                    .map((Function<DbAlbumMedia, MediaAlbumInterface>) MediaFactory::wrapAsAlbumInterface)
                    .filter((Predicate<MediaAlbumInterface>) media ->
                            media != null &&
                                    (media.isVideo() ? media.hasThumbFile() : media.hasFullFile())
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<MediaAlbumInterface>() {
                        @Override
                        public void onNext(MediaAlbumInterface mediaAlbumInterface) {
                            onMediaReady(mediaAlbumInterface);
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                            // The subscription is tracked only if setDisposable ran before run().
                            if (SessionEndPresenter.this.disposable != null) {
                                SessionEndPresenter.this.disposable.add(d);
                            }
                        }

                        public void onMediaReady(MediaAlbumInterface media) {
                            // The first ready item ends the loading state.
                            view.setLoading2(false);
                            addDownloadedMediaToPreview(media);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            requestSessionSource();
                        }

                        @Override
                        public void onComplete() {
                            // The remote fetch starts only after local loading ends. An error in
                            // local loading is printed and the fetch still follows.
                            requestSessionSource();
                        }
                    });
        }
    }

    private void addDownloadedMediaToPreview(MediaAlbumInterface media) {
        if (media == null) {
            return;
        }

        MediaAlbumInterface originMedia = null;
        if (media.isImage()) {
            // Looks up a companion record whose name drops the last four characters and appends
            // "_X1.jpg", e.g. "P001.jpg" gives "P001_X1.jpg". The name must have at least four
            // characters.
            originMedia = MediaFactory.wrapAsAlbumInterface(MediaManager.findMediaByName(media.getName().substring(0, media.getName().length() - 4) + "_X1.jpg"));
        }

        // Only finished images, and videos whose download has started, are shown. Anything else is
        // neither shown nor recorded in downloadedPaths.
        if ((media.isImage() && media.isDownloadComplete()) ||
                (media.isVideo() && media.isDownloadStarted())) {
            media.setStatus(media.getStatus());

            if (view != null) {
                if (media.isImage()) {
                    view.showMedia(media);
                    if (originMedia != null) {
                        // The companion found above is shown right after its source image.
                        view.showMedia(originMedia);
                    }
                } else if (media.isVideo()) {
                    view.addPreviewMedia(media);
                }
                Log.d(TAG, "addDownloadedMediaInPreview: " + media.getName());
                // Recording the name makes autoDownloadMedia skip it later, so media already
                // present locally is not queued again. This happens only while a view exists.
                downloadedPaths.add(media.getName());
            }
        }
    }

    public void requestSessionSource() {
        // Clearing first means a repeated call rebuilds the list instead of appending to the
        // previous one.
        sessionMedia.clear();
        ArrayList<Long> idList = sessionIdPool.getSessionIds();
        Log.d(TAG, "requestSessionSource: " + idList.toString());

        Observable.fromIterable(idList)
                .flatMap((Function<Long, Observable<List<HoverSession>>>) SessionRepository::fetchSession)
                .retryWhen(new RetryWithDelay(5, 2))
                .flatMap((Function<List<HoverSession>, Observable<HoverSession>>) Observable::fromIterable)
                .flatMap((Function<HoverSession, ObservableSource<ArrayList<DbAlbumMedia>>>) session -> SessionMediaMapper.convertSession(session).toObservable())
                .subscribeOn(Schedulers.io())
                .map((Function<ArrayList<DbAlbumMedia>, List<Media>>) MediaFactory::wrapAll)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Media>>() {
                    @Override
                    public void onNext(List<Media> mediaList) {
                        onMediaListLoaded(mediaList);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (SessionEndPresenter.this.disposable != null) {
                            SessionEndPresenter.this.disposable.add(d);
                        }
                    }

                    // Runs once per session. The reversal applies within each session's list, and
                    // sessions are appended in the order they arrive.
                    public void onMediaListLoaded(List<Media> mediaList) {
                        // 将数据源中的数据倒转
                        Collections.reverse(mediaList);
                        // 然后将所有的数据加入到sessionMedia中
                        sessionMedia.addAll(mediaList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "requestSessionSource: ", e);
                        if (view != null) {
                            // On failure the view is marked finished, with the total set to
                            // whatever was gathered before the error. No downloads start.
                            view.showDownloadFailed();
                            view.setFinished(true);
                            view.setTotalCount(sessionMedia.size());
                        }
                    }

                    @Override
                    public void onComplete() {
                        // The fragment download begins only after every session has arrived, and
                        // it receives the whole gathered list.
                        sessionPresenter.startDownloadVideoFragments(MediaFactory.toAlbumInterfaces(sessionMedia));
                    }
                });
    }

    @Override
    public void showFragments(List<MediaAlbumInterface> mediaToDownload, int localCount) {
        if (view != null) {
            // Example: 3 items still to download and 5 already local give a total of 8, and
            // downloadedCount keeps the 5. Nothing is updated when the view is null.
            downloadedCount = localCount;
            int num = mediaToDownload.size();
            view.setTotalCount(num + localCount);
        }
    }

    @Override
    public void abortDownloads() {
        DownloadManager2.getInstance().stopAll();
        sessionPresenter.release();
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoDownloadAbandoned();
    }

    @Override
    public void onStop() {
        // Stopping the screen deletes the clip folder and marks segments as cached, off the main
        // thread.
        clearVideoCache();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        if (connectionManager != null) {
            // Registration repeats on every resume; removeConnectionListener undoes it.
            connectionManager.setResponseListener(this);
        }
        if (view != null) {
            view.refreshGrid();
        }
    }

    private void clearVideoCache() {
        // Folder deletion and then the database update run in order on an io thread; only success
        // is logged.
        Observable.just(VideoClip.CLIP_DIR)
                .map(dir -> {
                    clearFolderCache(dir);
                    markDbMediaAsSaved();
                    return true;
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Log.d(TAG, "clearVideoCache: success");
                });
    }

    // 清除dir目录中的缓存
    private void clearFolderCache(String... dirs) {
        for (String path : dirs) {
            FileUtils.deleteRecursively(path);
            // If the path still exists after the recursive delete, one more File.delete is tried.
            // That call removes only a plain file or an empty directory.
            if (new File(path).exists()) {
                Log.d(TAG, "clearFolderCache: twice");
                new File(path).delete();
            }
        }
    }

    private void markDbMediaAsSaved() {
        // Loads every stored session and sets each segment of each video info to cached. The
        // owning VideoInfo2 is written back after every segment.
        List<SessionStorage> storageList = BaseApplication.getAppComponent().getDaoSession().getSessionStorageDao().loadAll();
        for (SessionStorage item : storageList) {
            for (VideoInfo2 info : item.getVideoInfos()) {
                for (VideoSegment segment : info.getSegments()) {
                    segment.setCached(true);
                    BaseApplication.getAppComponent().getVideoInfoDao().update(info);
                }
            }
        }
    }

    @Override
    public void removeConnectionListener() {
        if (connectionManager != null) {
            connectionManager.removeResponseListener(this);
        }
    }

    @Override
    public boolean isDownloadFinished() {
        // True only after finishFragments has run and the download manager reports no active task.
        // The first condition stays met afterwards, since nothing here resets albumDownloading.
        return albumDownloading && !DownloadManager2.getInstance().hasActiveTask();
    }

    @Override
    public int getDownloadedCount() {
        return downloadedCount;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        Logger.log(TAG, "onConnect: " + connected);
        // disconnectHandled makes this act once per presenter. The first disconnect shows the
        // notice and stops all downloads; later ones only log.
        if (!connected && view != null && !disconnectHandled) {
            view.showDisconnected();
            DownloadManager2.getInstance().stopAll();
            disconnectHandled = true;
        }
    }

    /**
     * Never reset, so a reconnect followed by another disconnect shows nothing.
     */
    private boolean disconnectHandled = false;

    /**
     * 1.电池组
     * 2.usb连接
     * 3.摄像头占用
     *
     * @param data 返回的字节数据
     */
    @Override
    public boolean onMessage(byte[] data) {
        // The message type is read from index 2. Type 119 also reads indexes 3 and 5, so such
        // messages need at least six bytes.
        byte code = data[2];
        if (119 == code) {
            BatteryIconState.updateBattery(data[3]);
            if (data[5] > 90) {
            }
            if (BatteryIconState.isBatteryCritical()) {
                //low battery
            }
            return true;
        } else if (120 == code) {
            Log.d(TAG, "onNotify: 连接usb了");
            // With value 3 at index 3 and a download active, all downloads stop and the view gets
            // tip status 2. With no active task nothing is shown.
            if (3 == data[3]) {
                if (DownloadManager2.getInstance().hasActiveTask()) {
                    DownloadManager2.getInstance().stopAll();
                    view.showTip(2);
                }
            }
            return true;
        } else if (121 == code) {
            // Uses connectionManager without a null check, so run must have set it.
            boolean isOccupied = connectionManager.isConnected() && connectionManager.isTcpOccupied();
            if (isOccupied) {
            }
            return false;
        }
        // Types 119 and 120 return true; 121 and any unlisted type return false.
        return false;
    }

    /**
     * Names already shown from local storage or queued for download. addDownloadedMediaToPreview
     * and autoDownloadMedia share it so that no name is queued twice.
     */
    private final HashSet<String> downloadedPaths;

    // 在finishFragments()方法中
    private void downloadNormalAlbumMedia() {
        Log.d(TAG, "downloadNormalAlbumMedia start: ");
        // Reads the list gathered by requestSessionSource, so it must follow the end of that
        // fetch.
        autoDownloadMedia(MediaFactory.toAlbumInterfaces(sessionMedia));
    }


    @Override
    public void finishFragments() {
        // Set before queuing so that isDownloadFinished can turn true once the queue drains.
        albumDownloading = true;
        Log.d(TAG, "downloadAlbumMedia() called");
        downloadNormalAlbumMedia();
    }


    public void autoDownloadMedia(List<MediaAlbumInterface> mediaList) {
        Log.d(TAG, "autoDownloadMedia: " + mediaList.size());
        Log.d(TAG, "autoDownloadMedia time=: " + System.currentTimeMillis());
        for (MediaAlbumInterface media : mediaList) {
            // HashSet.add returns false for a name already present. Each name is therefore queued
            // at most once per presenter, whatever happened to the first attempt.
            boolean add = downloadedPaths.add(media.getName());
            if (!add) {
                view.setLoading2(false);
                Log.d(TAG, "autoDownloadMedia: " + media.getName() + "-downloaded");
                continue;
            }
            media.setDownloadTime(System.currentTimeMillis());
            // url 为下载的地址
            String url = media.isImage() ? media.getUrl() : media.getThumbUrl();
            Log.d(TAG, "autoDownloadMedia: " + url);

            // The task id is the url's hash code as text, so the same url always maps to the same
            // id.
            String taskId = String.valueOf(url.hashCode());
            DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(taskId);
            // A null result means a new task is built from the url below.
            if (task == null) {
                // A video's thumbnail takes the video name with ".mp4" replaced, so "clip.mp4"
                // becomes "clip.jpg" in the thumbnail directory. Images keep their own name in the
                // DCIM directory.
                TaskEntity entity = new TaskEntity.Builder()
                        .withFileName(media.isImage() ? media.getName() : media.getName().replace(".mp4", ".jpg"))
                        .withFilePath(media.isImage() ? FileUtils.getDcimDir() : FileUtils.getThumbnailDir())
                        .withUrl(url)
                        .build();
                task = new DownloadTask(entity);
            }
            // The listener captures this loop's media, so each task reports on its own item.
            task.setListener(new DownloadListener() {
                @Override
                public void onWaiting(DownloadTask task) {
                }

                @Override
                public void onStarted(DownloadTask task) {
                    // 开始下载
                    Log.d(TAG, "onStart: " + task.getTask().getFileName());
                }

                @Override
                public void onProgress(DownloadTask task) {

                }

                @Override
                public void onCompleted(DownloadTask task) {
                    Log.d(TAG, "onFinish: " + task.getTask().getFileName());
                    if (media.isImage()) {
                        media.setStatus(2);
                    } else {
                        media.setStatus(1);
                    }
                    MediaManager.addMedia(media.getAlbumMedia());
                    if (view != null) {
                        view.setLoading2(false);
                        if (media.isImage()) {
                            view.showMedia(media);
                        } else if (media.isVideo()) {
                            view.addPreviewMedia(media);
                        }
                    }

                    // The session is reported as downloaded whenever lastMediaTimestamp differs
                    // from this item's session id.
                    if (lastMediaTimestamp != media.getSessionId()) {
                        SessionRepository.markSessionDownloaded(media.getSessionId());
                    }
                    lastMediaTimestamp = media.getStorageId();
                    if (media.isImage()) {
                        // Images also get a filter record of type Normal under their name.
                        FilterMediaManager manager = new FilterMediaManager(context.getApplicationContext());
                        manager.saveRecord(media.getName(), FilterType.Normal, media.getMediaId(), false);
                    }
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(media.getSceneId(), 1, media.getType());
                }

                @Override
                public void onCancelled(DownloadTask task) {
                    // showDownloadsDone runs only when the last active task stops, not for each
                    // one.
                    if (!DownloadManager2.getInstance().hasActiveTask() && view != null) {
                        view.showDownloadsDone();
                    }
                }

                @Override
                public void onPaused(DownloadTask task) {
                    if (!DownloadManager2.getInstance().hasActiveTask() && view != null) {
                        view.showDownloadsDone();
                    }
                }

                @Override
                public void onStatusChanged(DownloadTask task, int status) {
                    if (view != null) {
                        view.setLoading2(false);
                        // Once no task is active, the done state is shown along with one error
                        // notice: status 7 gives the storage error, and any other status gives the
                        // generic failure.
                        if (!DownloadManager2.getInstance().hasActiveTask()) {
                            view.showDownloadsDone();
                            if (status == 7) {
                                view.showStorageError();
                            } else {
                                view.showDownloadFailed();
                            }
                        }
                    }
                }
            });
            // Reused tasks and newly built tasks are both added here.
            DownloadManager2.getInstance().addTask(task);
        }
    }


    @Override
    public void setDisposable(CompositeDisposable disposable) {
        // Must be called before run, or the load and fetch subscriptions are not collected.
        this.disposable = disposable;
    }

}
