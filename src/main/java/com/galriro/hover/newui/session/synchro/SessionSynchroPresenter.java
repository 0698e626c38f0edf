/*
 * Fetches one session's media list from the network, hands the album items to a session source for
 * fragment download, then queues file downloads for each item not already stored locally and
 * reports results to a view. run acquires the device controller and calls requestSessionSource,
 * whose first request asks for the session with metadata; empty or failed responses are retried
 * with a second request until a 10-second timer sets sessionTimedOut, after which an error is
 * shown. On success the album items are appended to mediaList and passed to
 * startDownloadVideoFragments on a computation thread, and finishFragments later feeds that same
 * list into autoDownloadMedia. The presenter also listens for connection changes and device
 * messages between resumeTasks and pauseTasks, and every UI call is skipped once disposeResources
 * has cleared the view.
 */
package com.galriro.hover.newui.session.synchro;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.filter.render.FilterMediaManager;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.mapper.SessionMediaMapper;
import com.galriro.hover.newui.session.sc.download.SCContract;
import com.galriro.hover.newui.session.sc.download.SingleSessionPresenter;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionSynchroPresenter implements HoverController.HoverResponseListener, SCContract.FragmentView, SessionSynchroContract.SynchroPresenter {

    private static final String TAG = "SessionSynchroPresenter";
    /**
     * Null until initConnection runs, which is why resumeTasks and pauseTasks check it before
     * registering or removing this listener.
     */
    private HoverController connectionManager;
    /**
     * Built in the constructor with this presenter as its fragment view; it drives fragment
     * download, reports the combining state and owns resources freed by release.
     */
    private SCContract.Presenter sessionSource;
    /**
     * Album items gathered from successful fetch responses; new items are appended and nothing in
     * this class clears the list.
     */
    private List<MediaAlbumInterface> mediaList = new ArrayList<>();
    private Context context;
    /**
     * Cleared by disposeResources, so the asynchronous callbacks below check it for null before
     * touching the UI.
     */
    private SessionSynchroContract.SynchroView view;

    /**
     * Reset to true by each autoDownloadMedia call and cleared by the first completed download, so
     * markSessionDownloaded runs once per batch.
     */
    private boolean firstDownload = true;

    /**
     * Set true by the timer armed in requestSessionSource. Until then, empty or failed responses
     * trigger another fetch.
     */
    private boolean sessionTimedOut = false;
    /**
     * Latch so the first disconnect shows the error and stops downloads only once; it is reset
     * only by the constructor.
     */
    private boolean disconnected = false;
    private int sessionType;
    private long sessionId;
    /**
     * Last count received in showFragments; getTotalCount returns this value rather than the total
     * passed to the view.
     */
    int downloadedCount = 0;


    public SessionSynchroPresenter(Context context, SessionSynchroContract.SynchroView view, int sessionType, long sessionId) {
        this.context = context;
        this.view = view;
        disconnected = false;
        this.sessionType = sessionType;
        this.sessionId = sessionId;
        // Passing this as the fragment view is how showFragments and finishFragments become
        // reachable from the session source.
        sessionSource = new SingleSessionPresenter(sessionType, sessionId, view, this);
    }


    @Override
    public void run() {
        // The controller must be acquired before the request, because resumeTasks and pauseTasks
        // use the stored reference.
        initConnection();
        view.showLoading2(true);
        if (sessionSource.isSingleSession()) {
            view.showSingleSession();
        }

        requestSessionSource();
    }


    public void initConnection() {
        connectionManager = HoverController.getInstance(BaseApplication.getAppContext());
    }

    @Override
    public boolean hasPendingTasks() {
        return sessionSource.isCombining();
    }

    /**
     * Precondition: the controller must report a connection; otherwise the view shows the connect
     * failure and no request is sent.
     */
    public void requestSessionSource() {
        Log.d(TAG, "requestSessionSource() called");
        if (!HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
            view.showConnectFailed();
            return;
        }
        // Cleared before the new timer is armed, so retries are allowed again for the next 10
        // seconds.
        sessionTimedOut = false;
        // after 10 seconds, an empty or failed response stops the retries
        Observable.just("").delay(10L, TimeUnit.SECONDS).subscribe(new Consumer<String>() {
            @Override
            public void accept(String aVoid) throws Exception {
                sessionTimedOut = true;
            }
        });
        Log.d(TAG, "requestSessionSource click: " + System.currentTimeMillis());

        // Retries reuse this same callback object (this), so each retry's response returns to
        // these methods and the loop continues until data arrives or the timeout has passed.
        SessionRepository.fetchSpecialSessionWithMeta(sessionId).enqueue(new Callback<List<HoverSession>>() {
            @Override
            public void onResponse(Call<List<HoverSession>> call, Response<List<HoverSession>> response) {
                List<HoverSession> sessions = response.body();
                // Retrofit gives a null body for unsuccessful HTTP responses, so an error status
                // is treated like an empty list.
                if (sessions == null || sessions.size() <= 0) {
                    // Both the timeout and a live view are needed to stop; with no view attached
                    // the retry keeps going even after the timeout.
                    if (view != null && sessionTimedOut) {
                        view.showLoading2(false);
                        view.showLoadError();
                    } else {
                        SessionRepository.fetchSpecialSession(sessionId).enqueue(this);
                    }

                    return;
                }
                // Sessions are mapped to media objects and wrapped; only items implementing
                // MediaAlbumInterface are kept.
                SessionMediaMapper.convertSessions(sessions)
                        .map(hoverMedias -> {
                            return MediaFactory.wrapAll(new ArrayList<>(hoverMedias));
                        })
                        .subscribe(medias -> {
                            for (Media media : medias) {
                                if (media instanceof MediaAlbumInterface) {
                                    mediaList.add((MediaAlbumInterface) media);
                                }
                            }
                            // The fragment download is started on the computation scheduler rather
                            // than on the thread delivering this result.
                            Observable.just("")
                                    .subscribeOn(Schedulers.computation())
                                    .subscribe(s -> {
                                        sessionSource.startDownloadVideoFragments(mediaList);
                                    });
                        });

            }

            @Override
            public void onFailure(Call<List<HoverSession>> call, Throwable t) {
                Logger.log(TAG, "onFailure: " + t.getMessage());
                if (view != null && sessionTimedOut) {
                    view.showLoading2(false);
                    view.showLoadError();
                } else {
                    SessionRepository.fetchSpecialSession(sessionId).enqueue(this);
                }

            }
        });
    }


    /**
     * The view's total counts the items still pending plus those already downloaded; for example,
     * 4 pending and 2 downloaded shows 6. It uses the list argument, not the field.
     */
    @Override
    public void showFragments(List<MediaAlbumInterface> mediaList, int downloadedCount) {
        if (view != null) {
            this.downloadedCount = downloadedCount;
            int total = mediaList.size();
            view.setTotalCount(total + downloadedCount);
        }
    }

    @Override
    public void finishFragments() {
        // Downloads come from the field gathered by requestSessionSource, not from any list the
        // session source holds.
        List<MediaAlbumInterface> videos = mediaList;
        Log.d(TAG, "requestSessionSource getData: " + System.currentTimeMillis());
        autoDownloadMedia(videos);
    }


    /**
     * Items already stored are shown at once; others get a download task keyed by the hash of
     * their URL. Images download the full file into the DCIM directory, while videos download only
     * a thumbnail into the thumbnail directory.
     */
    public void autoDownloadMedia(List<MediaAlbumInterface> medias) {

        Log.d(TAG, "autoDownloadMedia: " + medias.size());

        firstDownload = true;
        medias.size();
        Log.d(TAG, "autoDownloadMedia time=: " + System.currentTimeMillis());

        for (Media media : medias) {
            if (media instanceof MediaAlbumInterface) {
                final MediaAlbumInterface earlyDownloadDTO = (MediaAlbumInterface) media;
                final MediaAlbumInterface existingMedia = findMediaAlbum(earlyDownloadDTO.getName());
                // Since && binds tighter than ||, the item is skipped when it is an image with its
                // full file or a video with its thumbnail.
                if (null != existingMedia && (existingMedia.isImage() && existingMedia.hasFullFile() ||
                        existingMedia.isVideo() && existingMedia.hasThumbFile())) { // already downloaded, don't redownload.
                    if (view != null) view.showLoading2(false);
                    if (view != null) {
                        if (existingMedia.isImage()) {
                            view.addDownloadedMedia(existingMedia);
                        } else if (existingMedia.isVideo()) {
                            view.addMedia(existingMedia);
                        }
                    }

                } else {
                    // A record found without its file keeps its earlier download time; only a new
                    // item is stamped with the current time.
                    if (existingMedia != null) {
                        earlyDownloadDTO.setDownloadTime(existingMedia.getDownloadTime());
                    } else {
                        earlyDownloadDTO.setDownloadTime(System.currentTimeMillis());
                    }
                    String fileUrl = earlyDownloadDTO.isImage() ? earlyDownloadDTO.getUrl() : earlyDownloadDTO.getThumbUrl();
                    // The id is the decimal form of the URL's hashCode, which may be negative, so
                    // the same URL always yields the same id.
                    String fileId = String.valueOf(fileUrl.hashCode());
                    DownloadTask task = DownloadManager2.getInstance().getOrCreateTask(fileId);
                    // A new task is built only when the manager returns none for that id.
                    if (task == null) {
                        task = new DownloadTask(new TaskEntity.Builder()
                                .withFileName(earlyDownloadDTO.isImage() ? earlyDownloadDTO.getName() : earlyDownloadDTO.getName().replace(".mp4", ".jpg"))
                                .withFilePath(earlyDownloadDTO.isImage() ? FileUtils.getDcimDir() : FileUtils.getThumbnailDir())
                                .withUrl(fileUrl)
                                .build());
                    }
                    // The listener is set on every pass, so a reused task reports to the item from
                    // this batch.
                    task.setListener(new DownloadListener() {
                        @Override
                        public void onWaiting(DownloadTask task) {
                        }

                        @Override
                        public void onStarted(DownloadTask task) {
                            Log.d(TAG, "onStart: " + task.getTask().getFileName());
                        }

                        @Override
                        public void onProgress(DownloadTask task) {
                        }

                        @Override
                        public void onPaused(DownloadTask task) {
                            // The abort button is hidden only when no download task remains
                            // active.
                            if (isDownloading() == false) {
                                if (view != null) {
                                    view.hideAbortButton();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DownloadTask task) {
                            if (isDownloading() == false) {
                                if (view != null) {
                                    view.hideAbortButton();
                                }
                            }
                        }

                        @Override
                        public void onCompleted(DownloadTask task) {
                            Log.v(TAG, "onFinish: " + task.getTask().getFileName());
                            // Images and videos are given different status values once their file
                            // is in place.
                            if (earlyDownloadDTO.isImage()) {
                                earlyDownloadDTO.setStatus(2);
                            } else {
                                earlyDownloadDTO.setStatus(1);
                            }
                            if (view != null) {
                                if (earlyDownloadDTO.isImage()) {
                                    view.addDownloadedMedia(earlyDownloadDTO);
                                } else if (earlyDownloadDTO.isVideo()) {
                                    view.addMedia(earlyDownloadDTO);
                                }
                                view.showLoading2(false);
                            }
                            MediaManager.addMedia(earlyDownloadDTO.getAlbumMedia());
                            // Only the first completion in a batch marks the session as downloaded
                            // on the server.
                            if (firstDownload) {
                                SessionRepository.markSessionDownloaded(earlyDownloadDTO.getSessionId());
                                firstDownload = false;
                            }

                            if (earlyDownloadDTO.isImage()) {
                                // Each downloaded image gets a filter record with the Normal
                                // filter.
                                FilterMediaManager mediaManager = new FilterMediaManager(context.getApplicationContext());
                                mediaManager.saveRecord(earlyDownloadDTO.getName(), FilterType.Normal, earlyDownloadDTO.getMediaId(), false);
                            }
                            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(earlyDownloadDTO.getSceneId(), 2, earlyDownloadDTO.getType());
                        }

                        // Any status change is handled as an error: loading is hidden, and the
                        // failure is shown only once no other download is still active.
                        @Override
                        public void onStatusChanged(DownloadTask task, int status) {
                            Log.d(TAG, "Test onError: " );
                            if (view != null) {
                                view.showLoading2(false);
                                if (isDownloading() == false) {
                                    view.hideAbortButton();
                                    view.showDownloadFailed();
                                }
                            }

                        }
                    });
                    DownloadManager2.getInstance().addTask(task);
                }
            }
        }
    }


    /**
     * Returns null whenever the wrapped lookup result is not a MediaAlbumInterface.
     */
    @Nullable
    public MediaAlbumInterface findMediaAlbum(String filename) {
        Media media = MediaFactory.wrap((Object) MediaManager.findMediaByName(filename));
        if (media instanceof MediaAlbumInterface) {
            return (MediaAlbumInterface) media;
        } else {
            return null;
        }
    }


    @Override
    public void cancelTasks() {
        // Downloads are stopped before the session source is released and the abandonment is
        // reported to analytics.
        DownloadManager2.getInstance().stopAll();
        sessionSource.release();
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoDownloadAbandoned();
    }


    @Override
    public void releaseResources() {
        // Releases the session source only; unlike cancelTasks, queued downloads keep running.
        sessionSource.release();
    }


    @Override
    public void disposeResources() {
        view = null;
    }

    /**
     * Paired with pauseTasks, so device callbacks arrive only while the screen is resumed.
     */
    @Override
    public void resumeTasks() {
        if (connectionManager != null) {
            connectionManager.setResponseListener(this);
        }
        if (view != null) {
            view.refreshGrid();
        }
    }

    @Override
    public void pauseTasks() {
        if (connectionManager != null) {
            connectionManager.removeResponseListener(this);
        }
    }


    @Override
    public void onConnectionChanged(boolean isConnected) {
        Logger.log(TAG, "onConnect: " + isConnected);
        // Only the first disconnect seen while a view is attached shows the error and stops all
        // downloads.
        if (isConnected == false && view != null && disconnected == false) {
            view.showConnectFailed();
            DownloadManager2.getInstance().stopAll();
            disconnected = true;
        }
    }

    /**
     * Byte 2 holds the command. The battery branch reads bytes 3 and 5 and the USB branch reads
     * byte 3. It returns true for those two commands and false for any other.
     */
    @Override
    public boolean onMessage(byte[] data) {
        boolean consumed = true;
        byte cmd = data[2];
        if (0x77 == cmd) {
            // battery status
            BatteryIconState.updateBattery(data[3]);
            if (data[5] > 90) {

            }

            if (BatteryIconState.isBatteryCritical()) {

            }

        } else if (0x78 == cmd) {
            // USB connection notice
            Log.d(TAG, "onNotify: 连接usb了");
            int state = data[3];
            // When the state byte equals 0x03 and a download is active, all downloads stop and the
            // view shows tip 2.
            if (0x03 == state && isDownloading()) {
                DownloadManager2.getInstance().stopAll();
                view.showTip(2);
            }

        } else {
            if (0x79 == cmd && connectionManager.isConnected() && connectionManager.isTcpOccupied()) {

            }
            consumed = false;
        }

        return consumed;
    }

    /**
     * Asks the download manager whether any task is active, not only tasks started by this
     * presenter.
     */
    public boolean isDownloading() {
        return DownloadManager2.getInstance().hasActiveTask();
    }

    @Override
    public int getTotalCount() {
        return downloadedCount;
    }

}
