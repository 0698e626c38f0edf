/*
 * Single-session variant of the combine presenter. storeSessionStorageInfo replaces the storage
 * row for one scene type and session id under the connected device's serial number and keeps the
 * new row id. storeSessionCombine then writes one join record per combined video using that id.
 * Firmware support is not checked for this presenter.
 */
package com.galriro.hover.newui.session.sc.download;

import com.galriro.core.db.entity.DbJoinSessionSCVideo;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.SessionStorage;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.domain.SCVideo;

import java.util.List;

public class SingleSessionPresenter extends BaseSCPresenter {
    private int sessionType;
    private long sessionId;
    /**
     * Row id returned by the last insert in storeSessionStorageInfo; 0 before that runs.
     */
    private long storageId;

    public SingleSessionPresenter(int sessionType,long sessionId,SCContract.SCView view, SCContract.FragmentView fragmentView) {
        super(view, fragmentView);
        this.sessionType = sessionType;
        this.sessionId = sessionId;
    }

    @Override
    public boolean isSingleSession() {
        // Because this returns false, prepareVideoFragments does not take its single-session
        // branch for this presenter.
        return false;
    }

    @Override
    protected void storeSessionStorageInfo() {

        DbSessionStorageDao sessionStorageDao = BaseApplication.getAppComponent().getSessionStorageDao();

        List<SessionStorage> querySessionStorage = sessionStorageDao.queryBuilder()
                .where(DbSessionStorageDao.Properties.sceneIdProperty.eq(sessionType)
                        , DbSessionStorageDao.Properties.sessionIdProperty.eq(sessionId)
                        , DbSessionStorageDao.Properties.snProperty.eq(HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber())
                ).build().forCurrentThread().list();

        // Any earlier row with the same scene, session and serial is removed along with its stored
        // data before the new row is written.
        if (querySessionStorage != null && querySessionStorage.size() != 0) {
            for (SessionStorage deleteStorage : querySessionStorage) {
                deleteSessionStorage(deleteStorage);
            }
        }
        SessionStorage sessionStorage = new SessionStorage();
        sessionStorage.setStatus(sessionType);
        sessionStorage.setTimestamp(sessionId);
        sessionStorage.setName(HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber());

        // storeSessionCombine puts the value returned here on the join row, so this method must
        // run first.
        storageId = sessionStorageDao.insertOrReplace(sessionStorage);
    }

    @Override
    public void storeSessionCombine(SCVideo scVideo) {
        DbJoinSessionSCVideo dbJoinSessionSCVideo = new DbJoinSessionSCVideo();
        dbJoinSessionSCVideo.setSessionCombineId(scVideo.getId());
        // storageId is applied through setId, the join record's own id, alongside the combine id
        // set above.
        dbJoinSessionSCVideo.setId(storageId);
        BaseApplication.getAppComponent().getJoinSessionScVideoDao().insert(dbJoinSessionSCVideo);
    }

    @Override
    protected boolean isSupportSessionCombine() {
        // Always true, so the firmware comparison in the base class is skipped.
        return true;
    }
}
