/*
 * Drives the session-combine flow for a list of album media. prepareVideoFragments first decides
 * whether combining can go ahead. If it can, the subclass records its session storage rows, and
 * each usable video becomes an AlbumVideoMeta tied to a storage id. The clips are then saved to
 * the DAO and handed to a maker presenter that produces the combined videos. Subclasses supply
 * storeSessionStorageInfo, storeSessionCombine and isSingleSession and may override the firmware
 * check, while deleteSessionStorage, shared by both subclasses, removes a stored session together
 * with its infos, segments, downloaded files, join rows and combine records.
 */
package com.galriro.hover.newui.session.sc.download;

import android.os.Build;
import android.util.Log;

import com.galriro.core.db.entity.DbJoinSessionSCVideo;
import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.db.entity.DbSessionCombine;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.core.db.entity.VideoSegment;
import com.galriro.core.util.CodecSupport;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.domain.AlbumVideoMeta;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.newui.collect.NonNullList;
import com.galriro.hover.newui.session.sc.make.MakerContract;
import com.galriro.hover.newui.session.sc.make.MakerPresenterV19;
import com.galriro.hover.newui.session.sc.make.v21.MakerPresenterV21;

import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.OSUtil;

public abstract class BaseSCPresenter implements SCContract.Presenter {

    private SCContract.SCView view;
    private SCContract.FragmentView fragmentView;
    /**
     * Chosen once in the constructor; release and isCombining forward to it and
     * startDownloadVideoFragments hands it the clips.
     */
    private MakerContract.Presenter maker;

    public BaseSCPresenter(SCContract.SCView view, SCContract.FragmentView fragmentView) {
        this.view = view;
        this.fragmentView = fragmentView;
        // The V21 maker is used on Lollipop or later unless OSUtil.noSupportNewVideoEdit() is
        // true; every other case gets the V19 maker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !OSUtil.noSupportNewVideoEdit()) {
            maker = new MakerPresenterV21(this, this.fragmentView, this.view);
        }else {
            maker = new MakerPresenterV19(this, this.fragmentView, this.view);
        }
    }

    /**
     * Looks up the storage row by scene id (order) and session id (timestamp) and returns the
     * first match's id, or -1 when none is found, which filterValidSessions later drops.
     */
    public static long findSessionStorageId(int order,long timestamp){
        List<SessionStorage> storageList
                = BaseApplication.getAppComponent().getSessionStorageDao().queryBuilder()
                .where(DbSessionStorageDao.Properties.sceneIdProperty.eq(order),DbSessionStorageDao.Properties.sessionIdProperty.eq(timestamp)).build().forCurrentThread().list();

        if (storageList != null && storageList.size() != 0) {
            return storageList.get(0).getId();
        }
        return -1;
    }

    /**
     * Runs before the findSessionStorageId lookups in startDownloadVideoFragments, so the rows it
     * writes must carry the scene and session ids that the media report.
     */
    protected abstract void storeSessionStorageInfo();

    @Override
    public void release() {
        maker.cancel();
    }

    @Override
    public boolean isCombining() {
        return maker.isCombining();
    }

    protected boolean isSupportSessionCombine() {
        Log.d("BaseSCPresenter", "isPlaneSupportSessionCombine: " + "current = " + HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion() );

        // True when the connected device's firmware version compares equal to or above
        // "1-1.6-1.0.12" under VersionUtils.compareBuildVersions.
        return VersionUtils.compareBuildVersions(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion()
                , "1-1.6-1.0.12") >= 0;
    }


    /**
     * Keeps only metas whose storage id (getParentId()) is non-negative. The same objects go to the video info DAO
     * as VideoInfo2 rows before the list is returned.
     */
    private List<AlbumVideoMeta> filterValidSessions(List<AlbumVideoMeta> validSessionList) {
        List<AlbumVideoMeta> videoMetaList = new ArrayList<>(validSessionList.size());
        List<VideoInfo2> videoInfo2List = new ArrayList<>(validSessionList.size());
        for (AlbumVideoMeta validSession : validSessionList) {
            if (validSession.getParentId() >= 0) {
                videoMetaList.add(validSession);
                videoInfo2List.add(validSession);
            }
        }
        // Written before saveClipsToDb runs in startDownloadVideoFragments.
        BaseApplication.getAppComponent().getVideoInfoDao().insertOrReplaceInTx(videoInfo2List, true);
        return videoMetaList;
    }

    /**
     * Matches rows on scene id from getStatus(), session id from getTimestamp() and serial number
     * from getName(), so every row sharing those three values is removed, not only the passed
     * instance.
     */
    protected void deleteSessionStorage(SessionStorage storage){
        List<SessionStorage> deleteStorageList
                = BaseApplication.getAppComponent().getSessionStorageDao().queryBuilder()
                .where(DbSessionStorageDao.Properties.sceneIdProperty.eq(storage.getStatus())
                        , DbSessionStorageDao.Properties.sessionIdProperty.eq(storage.getTimestamp())
                        , DbSessionStorageDao.Properties.snProperty.eq(storage.getName())
                ).build().forCurrentThread().list();

        // Entities are collected across all matched rows and deleted in batches after the loop.
        NonNullList<VideoSegment> videoSegmentList =
                new NonNullList<>();

        NonNullList<VideoInfo2> videoInfoList = new NonNullList<>();


        NonNullList<DbSessionCombine> combineList = new NonNullList<>();

        for (SessionStorage deleteStorage : deleteStorageList) {

            List<VideoInfo2> videoInfo2List = deleteStorage.getVideoInfos();
            for (VideoInfo2 videoInfo : videoInfo2List) {

                videoInfoList.add(videoInfo);

                List<VideoSegment> segmentList = videoInfo.getSegments();
                for (VideoSegment segment : segmentList) {
                    videoSegmentList.add(segment);
                    // Only downloaded segments have a file to remove; the raw getPath() is used
                    // here, not FileUtils.getClipPath.
                    if (segment.isDownloaded()) {
                        String p = segment.getPath();
                        FileUtils.deleteFileIfExists(p);
                    }
                }
            }

            // Combine records are read here, before the join-row DAO call below, which is keyed on
            // deleteStorage.getId().
            List<DbJoinSessionSCVideo> joinList = deleteStorage.getItems();
            for (DbJoinSessionSCVideo dbJoinSessionSCVideo : joinList) {
                combineList.add(dbJoinSessionSCVideo.getSessionCombine());
            }
            BaseApplication.getAppComponent().getJoinSessionScVideoDao().queryBuilder()
                    .where(DbJoinSessionSCVideoDao.Properties.sessionStorageIdProperty.eq(deleteStorage.getId())).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
        }

        // Deletes segments first, then infos, combine records and finally the storage rows
        // themselves.
        BaseApplication.getAppComponent().getVideoClipDao().deleteInTx(videoSegmentList);
        BaseApplication.getAppComponent().getVideoInfoDao().deleteInTx(videoInfoList);

        BaseApplication.getAppComponent().getSessionCombineDao().deleteInTx(combineList);
        BaseApplication.getAppComponent().getSessionStorageDao().deleteInTx(deleteStorageList);

    }

    @Override
    public void startDownloadVideoFragments(List<MediaAlbumInterface> albumInterfaceList) {
        // Returns early whenever prepareVideoFragments gives true, which is every branch except
        // its enough-storage one.
        if (prepareVideoFragments(albumInterfaceList)) return;

        Log.d("BaseSCPresenter", "startDownloadVideoFragments() called with: albumInterfaceList = [" + albumInterfaceList.size() + "]");

        storeSessionStorageInfo();


        List<AlbumVideoMeta> sessionMetaList = new ArrayList<>();

        // Non-video media and videos that fail the AVC support check are skipped; a meta that
        // throws while being built is logged and skipped too, so one bad item does not stop the
        // rest.
        for (MediaAlbumInterface media : albumInterfaceList) {
            if(!media.isVideo() || !isClipAvailable(media)) continue;
                AlbumVideoMeta sessionMeta;
                try {
                    Log.i("BaseSCPresenter", "startDownloadVideoFragments: " + media.getMeta().length());
                    sessionMeta = new AlbumVideoMeta(
                            findSessionStorageId(media.getOrder(), media.getStorageId())
                            , media.getMeta(), media.getName());
                }catch (Exception e){
                    Log.e("BaseSCPresenter", "startDownloadVideoFragments: ", e );
                    continue;
                }


                sessionMetaList.add(sessionMeta);
        }
        // Metas with a negative storage id are dropped here and never contribute clips.
        List<AlbumVideoMeta> validSessionList = filterValidSessions(sessionMetaList);

        List<VideoClip> videoClipList = new ArrayList<>();

        Log.v("BaseSCPresenter", "startDownloadVideoFragments: " + "start clip");

        // Flattens the clips of all valid metas in list order; this is the order passed to
        // saveClipsToDb and maker.startMaking.
        for (AlbumVideoMeta videoMeta : validSessionList) {
            videoClipList.addAll(videoMeta.getClips());
        }

        Log.v("BaseSCPresenter", "startDownloadVideoFragments: " + "end clip");

        saveClipsToDb(videoClipList);

        // The full album list, images included, goes to the maker along with the clips.
        maker.startMaking(videoClipList,albumInterfaceList);
    }

    /**
     * VideoClip is a VideoSegment, so the clips are copied into a segment-typed list for the clip
     * DAO's batch insert.
     */
    private void saveClipsToDb(List<VideoClip> videoClipList) {
        List<VideoSegment> segmentList = new ArrayList<>(videoClipList.size());
        segmentList.addAll(videoClipList);
        BaseApplication.getAppComponent().getVideoClipDao().insertOrReplaceInTx(segmentList, true);
    }

    /**
     * Returns true when fragments were shown and the flow is done. Returns false only when combine
     * is supported, the presenter is not single-session, the list holds at least one non-image and
     * CommonUtils.isStorageLow() is false.
     */
    protected boolean prepareVideoFragments(List<MediaAlbumInterface> albumInterfaceList) {
        // Starts true so that every branch that shows and finishes the fragments reports the flow
        // as done.
        boolean noSCException = true;
        if (!isSupportSessionCombine()) {
            fragmentView.showFragments(albumInterfaceList,0);
            view.showCombineNotSupported();
            fragmentView.finishFragments();
        } else if(isSingleSession()){

            // Presenters that report single-session stop here, with the single-session message.
            fragmentView.showFragments(albumInterfaceList,0);
            view.showSingleSession();
            fragmentView.finishFragments();
        }else if ( albumInterfaceList != null && albumInterfaceList.size() != 0 ){
            // Folds over the whole list: one non-image item makes it false, e.g. [image, video]
            // gives true & false = false.
            boolean isAllImage = true;
            for (MediaAlbumInterface albumInterface : albumInterfaceList) {
                isAllImage &= albumInterface.isImage();
            }
            if (isAllImage) {
                fragmentView.showFragments(albumInterfaceList,0);
                view.setFinished(true);
                fragmentView.finishFragments();
            }else {
                // Low storage shows the single-session message too, not a separate one.
                if (CommonUtils.isStorageLow()){
                    fragmentView.showFragments(albumInterfaceList,0);
                    view.showSingleSession();
                    fragmentView.finishFragments();
                }else {
                    noSCException = false;
                }
            }

        }else {
            // A null or empty list is treated as finished without combining.
            fragmentView.showFragments(albumInterfaceList,0);
            view.setFinished(true);
            fragmentView.finishFragments();
        }
        return noSCException;
    }

    private boolean isClipAvailable(MediaAlbumInterface mai){
        if ( mai == null || !mai.isVideo()) {
            return false;
        }

        mai.setResolution(mai.getResolution());

        // Availability rests only on the AVC support result for the media's height and width.
        if (CodecSupport.isAvcSupported(mai.getHeight(), mai.getWidth(),30F)) {
            return true;
        }

        return false;
    }
}
