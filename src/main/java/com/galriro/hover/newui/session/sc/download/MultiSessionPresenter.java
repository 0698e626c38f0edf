/*
 * Multi-session variant of the combine presenter. Before downloads it rebuilds one storage row for
 * each session id that the SessionIdPool holds per ShotMode, tagged with the device serial number,
 * and replaces any matching rows along with their stored data. After each combined video is saved,
 * storeSessionCombine links it to every one of those rows through join records. Debug builds skip
 * the firmware version check.
 */
package com.galriro.hover.newui.session.sc.download;

import android.text.TextUtils;
import android.util.Log;

import com.galriro.core.db.entity.DbJoinSessionSCVideo;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.hover.BuildConfig;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.newui.session.end.SessionIdPool;

import java.util.ArrayList;
import java.util.List;

public class MultiSessionPresenter extends BaseSCPresenter {
    /**
     * Set by storeSessionStorageInfo; stays null until that runs.
     */
    private List<SessionStorage> sessionStorages;

    private SessionIdPool sessionIdPool;

    public MultiSessionPresenter(SCContract.SCView view,SCContract.FragmentView fragmentView, SessionIdPool sessionIdPool) {
        super(view, fragmentView);
        this.sessionIdPool = sessionIdPool;
    }

    @Override
    public boolean isSingleSession() {
        return false;
    }

    @Override
    protected boolean isSupportSessionCombine() {
        // Any build whose BUILD_TYPE equals "debug" allows combining whatever the firmware.
        if (TextUtils.equals(BuildConfig.BUILD_TYPE,"debug")) {
            return true;
        }
        return super.isSupportSessionCombine();
    }

    @Override
    public void storeSessionCombine(SCVideo scVideo) {
        Log.d("MultiSessionPresenter", "storeSessionCombine() called with: video = [" + scVideo.getName() + "]");
        List<DbJoinSessionSCVideo> joinList ;

        // Nothing is written unless storeSessionStorageInfo has already run.
        if (sessionStorages == null) return;
        joinList = new ArrayList<>(sessionStorages.size());


        for (SessionStorage storage : sessionStorages) {
            // One join row per stored session: with three storages, a single combined video gets
            // three links.
            joinList.add(new DbJoinSessionSCVideo(storage.getId(), scVideo.getId()));
        }


        BaseApplication.getAppComponent().getJoinSessionScVideoDao().insertInTx(joinList);
    }

    /**
     * Returns an empty list when the mode or the id list is null or empty. Each id becomes a row
     * carrying the mode value as status, the id as timestamp and the serial number as name, the
     * same three fields deleteSessionStorage matches on.
     */
    private List<SessionStorage> buildSessionStorages(ShotMode shotMode, List<Long> sessionIds) {
        ArrayList<SessionStorage> storages = new ArrayList<>();
        if (shotMode == null || sessionIds == null || sessionIds.size() == 0) {
            return storages;
        }
        String sn = HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber();
        for (Long sessionId : sessionIds) {

            int value = shotMode.getValue();
            SessionStorage storage = new SessionStorage();
            storage.setStatus(value);
            storage.setTimestamp(sessionId);
            storage.setName(sn);
            storages.add(storage);
        }
        return storages;
    }

    @Override
    protected void storeSessionStorageInfo() {
        ArrayList<SessionStorage> storageList = new ArrayList<>();
        ShotMode[] videoShotModes = ShotMode.values();
        // Every ShotMode is queried; modes with no ids in the pool add nothing.
        for (ShotMode shotMode : videoShotModes) {
            List<Long> shotModeSessionIds = sessionIdPool.getIdsForScene(shotMode);
            List<SessionStorage> sessionStorages = buildSessionStorages(shotMode, shotModeSessionIds);
            storageList.addAll(sessionStorages);
        }
        DbSessionStorageDao sessionStorageDao = BaseApplication.getAppComponent().getSessionStorageDao();
        for (SessionStorage storage : storageList) {

            List<SessionStorage> querySessionStorage = sessionStorageDao.queryBuilder()
                    .where(DbSessionStorageDao.Properties.sceneIdProperty.eq(storage.getStatus())
                            , DbSessionStorageDao.Properties.sessionIdProperty.eq(storage.getTimestamp())
                            , DbSessionStorageDao.Properties.snProperty.eq(storage.getName())
                    ).build().forCurrentThread().list();

            if (querySessionStorage == null || querySessionStorage.size() == 0) {
                continue;
            }

            // Existing rows for the same scene, session and serial are removed with their infos,
            // segments, files and combine records before the new rows are inserted.
            for (SessionStorage deleteStorage : querySessionStorage) {
                deleteSessionStorage(deleteStorage);
            }
        }

        // All rows are inserted in one transaction after the deletes; storeSessionCombine later
        // reads getId() from these same objects.
        sessionStorageDao.insertOrReplaceInTx(storageList,true);

        // Kept for storeSessionCombine.
        sessionStorages = storageList;
        Log.d("MultiSessionPresenter", "storeSessionStorageInfo() called " + sessionStorages.size());
    }
}
