/*
 * Loads one session's media off the main thread, shows it, and fills in server data for videos
 * that are still pending. loadMedia runs classifyAlbumMedia and loadSessionCombine on an io
 * thread. Both write into the albumMedia and sessionMedia fields, which the main thread then hands
 * to the view. The pending videos go on to syncSessions, whose response feeds autoDownloadMedia. A
 * finished thumbnail download sets status 1, so the next loadMedia files that video under
 * albumMedia. resume and pause register and remove this presenter as the HoverController listener;
 * release drops the view, and most later callbacks null-check it before updating the UI.
 */
package com.galriro.hover.newui.session.show;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbJoinSessionSCVideo;
import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.collect.NonNullList;
import com.galriro.hover.newui.mapper.SessionMediaMapper;
import com.galriro.hover.videoeditor.c.MediaHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Presenter for one session's media screen. Local rows are split into album and session lists,
 * videos still below status 1 get server URLs matched by name, and then their thumbnails are
 * downloaded. With sessionId -1 nothing is classified or synced.
 */
public class SessionShowPresenter implements HoverController.HoverResponseListener, SessionShowContract.Presenter {

    /**
     * Set to null by release, so most asynchronous callbacks guard their UI calls with a null
     * check.
     */
    private SessionShowContract.View2 view;

    private HoverController connectionManager;

    /**
     * The value -1 means no session: classifyAlbumMedia then does nothing and loadMedia skips
     * syncSessions. Otherwise it is the key for the server fetch and is stored on each session
     * item as its storage id.
     */
    private long sessionId;

    /**
     * Set by setSceneId; it filters the storage query and MediaManager.queryMedia, and it is
     * copied into each session item's order.
     */
    private int sessionType;

    /**
     * Rebuilt by every loadMedia: cleared on the main thread, then filled on an io thread before
     * it is passed to the view.
     */
    private List<Media> albumMedia = new ArrayList<>();

    private boolean disconnectHandled = false;

    /**
     * Cleared and refilled by loadSessionCombine on an io thread during loadMedia.
     */
    private List<Media> sessionMedia = new ArrayList<>();

    public SessionShowPresenter(SessionShowContract.View2 view) {
        this.view = view;
        // The shared controller is fetched now but only registered as a listener in resume.
        this.initConnectionManager();
    }

    @Override
    public void run() {
        loadMedia();
    }

    /**
     * Starts from an empty list that classifyAlbumMedia fills with videos still below status 1;
     * once wrapped, that list is what syncSessions matches against server data.
     */
    public void loadMedia() {
        Observable.just(new ArrayList<DbAlbumMedia>())
                .observeOn(AndroidSchedulers.mainThread())
                .map(dbAlbumMedia -> {
                    // Runs on the main thread, so the list reset and the spinner happen before the
                    // io work starts; view is used unchecked here, so loadMedia expects to be
                    // called before release.
                    albumMedia.clear();
                    view.setLoading(true);
                    return dbAlbumMedia;
                })
                .observeOn(Schedulers.io())
                .map(dbAlbumMedia -> {
                    classifyAlbumMedia(dbAlbumMedia);
                    return dbAlbumMedia;
                })
                .map(MediaFactory::wrapAll)
                .map(it -> {
                    // Called only for its effect on sessionMedia; the wrapped pending list passes
                    // through unchanged.
                    loadSessionCombine();
                    return it;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(it -> {
                    if (view != null) {
                        view.setLoading(false);
                        view.showMediaList(albumMedia, sessionMedia);
                    }
                    // Syncs only when a session is set and at least one video is pending; for
                    // example, sessionId 5 with two status-0 videos calls syncSessions with both.
                    if (sessionId != -1 && it.size() > 0) {
                        syncSessions(it);
                    }
                });
    }

    /**
     * Rebuilds sessionMedia from every SessionStorage row that matches the current scene and
     * session, keeps only items whose full file exists, and deletes the rest. forCurrentThread
     * binds the greenDAO queries to the calling thread, which in loadMedia is the io thread.
     */
    public void loadSessionCombine() {
        sessionMedia.clear();
        List<SessionStorage> storages = BaseApplication.getAppComponent()
                .getSessionStorageDao()
                .queryBuilder()
                .where(DbSessionStorageDao.Properties.sceneIdProperty.eq(sessionType),
                        DbSessionStorageDao.Properties.sessionIdProperty.eq(sessionId))
                .build()
                .forCurrentThread()
                .list();
        List<Media> videos = new NonNullList<>();
        for (SessionStorage sessionStorage : storages) {
            for (DbJoinSessionSCVideo video : sessionStorage.getItems()) {
                Log.d("SessionShowPresenter", "loadSessionCombine: " + video.getId());
                Media media = MediaFactory.wrap(video.getSessionCombine());
                if (media != null) {
                    media.setStorageId(sessionId);
                    media.setOrder(sessionType);
                    if (media.hasFullFile()) {
                        videos.add(media);
                        // The duration is read from the file once and saved, so later loads skip
                        // this probe.
                        if (media.getDurationMills() == null) {
                            media.setDurationMills(MediaHelper.getDuration(Uri
                                    .fromFile(new File(media.getVideoPath()))));
                            media.save();
                        }
                    } else {
                        // An item without a full file is deleted; for an SCVideo its join rows are
                        // deleted too, so later loads no longer find it under this storage.
                        media.delete();
                        if (media instanceof SCVideo) {
                            BaseApplication.getAppComponent()
                                    .getJoinSessionScVideoDao()
                                    .queryBuilder()
                                    .where(DbJoinSessionSCVideoDao.Properties.scIdProperty
                                            .eq(((SCVideo) media).getId()))
                                    .buildDelete()
                                    .forCurrentThread()
                                    .executeDeleteWithoutDetachingEntities();
                        }
                    }
                }
            }
        }
        sessionMedia.addAll(videos);
    }

    /**
     * Sorts this session's local rows. Type 1 needs a status above 1, and type 2 a status of at
     * least 1, to go into albumMedia. Type 2 rows below status 1 are appended to data as pending,
     * and type 3 rows go to sessionMedia.
     */
    private void classifyAlbumMedia(ArrayList<DbAlbumMedia> data) {
        if (sessionId != -1) {
            //there a some status data in database
            List<DbAlbumMedia> localMedia = MediaManager.queryMedia(BaseApplication.getAppContext(),
                    this.sessionType,
                    this.sessionId);
            Iterator<DbAlbumMedia> iterator = localMedia.iterator();
            while (iterator.hasNext()) {
                DbAlbumMedia media = iterator.next();
                if (media != null) {
                    if (1 == media.getType()) {
                        if (media.getStatus() > 1) {
                            addAlbumMedia(media, albumMedia);
                        }
                    } else if (2 == media.getType()) {
                        //VIDEO
                        if (!TextUtils.isEmpty(media.getName()) && (
                                FileUtils.isExistingFile(media.getVideoPath()) ||
                                !media.getName().startsWith("edit_"))) {
                            // Reached only for a named video whose file exists or whose name lacks
                            // the edit_ prefix. For example, clip.mp4 at status 0 becomes pending
                            // even without a file, while edit_a.mp4 without a file falls through
                            // to updateMedia.
                            if (media.getStatus() >= 1) {
                                addAlbumMedia(media, albumMedia);
                            } else {
                                data.add(media);
                            }
                        } else {
                            // Rows that fail the name and file check are passed to
                            // MediaManager.updateMedia instead of being listed.
                            MediaManager.updateMedia(media);
                        }
                    } else if (3 == media.getType()) {
                        //combine
                        addAlbumMedia(media, sessionMedia);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Rows that MediaFactory.wrap returns null for are silently skipped.
     */
    private void addAlbumMedia(DbAlbumMedia media, List<Media> vehicle) {
        Media wrapped = MediaFactory.wrap(media);
        if (wrapped != null) {
            vehicle.add(wrapped);
        }
    }

    @Override
    public void setSceneId(int sceneId) {
        this.sessionType = sceneId;
    }

    @Override
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Nothing happens while HoverController reports no connection, so pending items get no urls
     * and no downloads start.
     */
    public void syncSessions(List<Media> localMedia) {
        if (HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
            // Retrofit on Android delivers these callbacks on the main thread.
            SessionRepository.fetchSpecialSession(sessionId)
                    .enqueue(new Callback<List<HoverSession>>() {
                        @Override
                        public void onResponse(Call<List<HoverSession>> call, Response<List<HoverSession>> response) {
                            List<HoverSession> list = response.body();
                            if (list != null && list.size() > 0) {
                                SessionMediaMapper.convertSessions(list)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(dbAlbumMedias -> {
                                            // For each server row of type 2, every local item with
                                            // the same name and a status below 1 takes the server
                                            // url and thumbUrl. Server rows without a local match
                                            // are ignored, and items already at status 1 keep
                                            // their data. The cost is server rows times local
                                            // items.
                                            for (DbAlbumMedia album : dbAlbumMedias) {
                                                if (album.getType() == 2) {
                                                    for (Media media : localMedia) {
                                                        if (album.getName().equals(media.getName())) {
                                                            MediaAlbumInterface albumInterface = MediaFactory.asAlbumInterface(media);
                                                            if (albumInterface != null && albumInterface.getStatus() < 1) {
                                                                albumInterface.setUrl(album.getUrl());
                                                                albumInterface.setThumbUrl(album.getThumbUrl());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Every local item is passed on, matched or not.
                                            // autoDownloadMedia skips any item without a url.
                                            autoDownloadMedia(MediaFactory.toAlbumInterfaces(localMedia));
                                        });
                            } else {
                                // An empty or missing body clears the loading flag and shows a
                                // long toast naming the sessionId.
                                if (view != null) {
                                    view.setLoading(false);
                                }
                                ToastUtils.showLongToast(String.format("sessionId=%s 返回空数据", sessionId));
                            }
                        }

                        @Override
                        public void onFailure(Call<List<HoverSession>> call, Throwable t) {
                            // A failed request only clears the loading flag; pending items keep no
                            // url and nothing is downloaded.
                            if (view != null) {
                                view.setLoading(false);
                            }
                        }
                    });
        }
    }

    @Override
    public void release() {
        // Callbacks still in flight after this skip their guarded view calls.
        this.view = null;
    }

    public void initConnectionManager() {
        connectionManager = HoverController.getInstance(BaseApplication.getAppContext());
    }

    @Override
    public void resume() {
        // Pairs with pause, so the controller only notifies this presenter while the screen is
        // resumed.
        if (connectionManager != null) {
            connectionManager.setResponseListener(this);
        }
        if (view != null) {
            view.refreshGrid();
        }
    }

    @Override
    public void pause() {
        if (connectionManager != null) {
            connectionManager.removeResponseListener(this);
        }
    }

    /**
     * Queues one thumbnail download per item that has a thumbUrl; items without one are skipped.
     */
    public void autoDownloadMedia(List<MediaAlbumInterface> albumMediaList) {
        Log.d("SessionShowPresenter", "autoDownloadMedia time=: " + System.currentTimeMillis());
        for (final MediaAlbumInterface media : albumMediaList) {
            final String url = media.getThumbUrl();
            Logger.log("SessionShowPresenter", "url: " + url);
            if (url == null) {
                continue;
            }
            // The task id is the decimal string of the thumbUrl's hashCode, so items that share a
            // thumbUrl map to the same task id.
            String taskId = String.valueOf(url.hashCode());
            DownloadTask task = DownloadManager2
                    .getInstance().getOrCreateTask(taskId);
            // When no task exists, a new one saves into the thumbnail directory under the item's
            // name with .mp4 replaced by .jpg, so clip.mp4 becomes clip.jpg; a name without .mp4
            // is used unchanged.
            if (task == null) {
                task = new DownloadTask(new TaskEntity.Builder()
                        .withFileName(media.getName().replace(
                                ".mp4",
                                ".jpg"))
                        .withFilePath(FileUtils.getThumbnailDir())
                        .withUrl(url)
                        .build());
            }
            task.setListener(new DownloadListener() {
                @Override
                public void onWaiting(DownloadTask task) {

                }

                @Override
                public void onStarted(DownloadTask task) {
                    Logger.log("SessionShowPresenter", "onStart: " + task.getTask().getUrl() + "  onStartTime: " + System.currentTimeMillis());
                }

                @Override
                public void onProgress(DownloadTask task) {

                }

                @Override
                public void onCancelled(DownloadTask task) {
                    if (!DownloadManager2.getInstance().hasActiveTask()) {
                    }
                }

                @Override
                public void onPaused(DownloadTask task) {
                    if (!DownloadManager2.getInstance().hasActiveTask()) {
                    }
                }

                @Override
                public void onCompleted(DownloadTask task) {
                    // Status 1 marks the item as done, and upsertMedia persists it, so the next
                    // classifyAlbumMedia lists this video in albumMedia instead of treating it as
                    // pending.
                    media.setStatus(1);
                    if (view != null) {
                        view.showMedia(media);
                    }
                    MediaManager.upsertMedia(media.getAlbumMedia());
                    HoverAnalytics.getInstance(BaseApplication.getAppContext())
                            .onMediaDownloaded(media.getSceneId(), 2, media.getType());
                }

                @Override
                public void onStatusChanged(DownloadTask task, int status) {
                    if (view != null) {
                    }
                }
            });
            DownloadManager2.getInstance().addTask(task);
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // Only a disconnect with a view still attached and a download active is handled.
        if (!isConnected && view != null) {
            // disconnectHandled is never reset here, so the failure dialog and stopAll happen at
            // most once per presenter.
            if (!disconnectHandled && DownloadManager2.getInstance().hasActiveTask()) {
                view.showConnectFailed();
                DownloadManager2.getInstance().stopAll();
                disconnectHandled = true;
            }
        }
    }

    /**
     * Handles controller messages only while a download is active and returns false otherwise. The
     * byte at index 2 selects the branch, and true is returned for 119 and 120. The 119 branch
     * reads up to index 5 and the 120 branch reads index 3, so messages must be long enough for
     * those reads.
     */
    @Override
    public boolean onMessage(byte[] msg) {
        if (!DownloadManager2.getInstance().hasActiveTask()) {
            return false;
        }
        byte cmd = msg[2];
        if (119 == cmd) {
            BatteryIconState.updateBattery(msg[3]);

            byte temperature = msg[5];

            if (temperature > 90) {
            }

            if (BatteryIconState.isBatteryCritical()) {
            } else {
            }
            return true;
        } else if (120 == cmd) {
            Log.d("SessionShowPresenter", "onNotify: 连接usb了");

            byte state = msg[3];

            // State 3 during an active download stops all downloads and asks the view for tip
            // dialog 2.
            if (3 == state && DownloadManager2.getInstance().hasActiveTask()) {
                DownloadManager2.getInstance().stopAll();
                view.showDownloadTipDialog(2);
            }
            return true;
        } else if (121 == cmd) {
            if (connectionManager.isConnected() &&
                    connectionManager.isTcpOccupied()) {
            }
        }
        // Command 121 and any other value fall through to false.
        return false;
    }
}
