/*
 * Declares the single access point for long-lived shared objects: four Retrofit service
 * interfaces, a database session with ten DAOs, and an OkHttp client. DaggerAppComponent
 * implements it and builds each object lazily on first request, and the same instance comes back
 * on every later call.
 */
package com.galriro.core.component;

import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.db.entity.DbEditedImageDao;
import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.DbSessionCombineDao;
import com.galriro.core.db.entity.DbSessionDao;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.DbTaskEntityDao;
import com.galriro.core.db.entity.DbVideoClipDao;
import com.galriro.core.db.entity.DbVideoInfoDao;
import com.galriro.core.network.api.HoverApi;
import com.galriro.core.network.api.LogApi;
import com.galriro.core.network.api.PlaneApi;
import com.galriro.core.network.api.UpdateApi;

import okhttp3.OkHttpClient;

public interface AppComponent {
    HoverApi getHoverApi();

    PlaneApi getPlaneApi();

    LogApi getLogApi();

    UpdateApi getUpdateApi();

    DbRecordAudioDao getRecordAudioDao();

    DaoSession getDaoSession();

    DbSessionDao getSessionDao();

    DbAlbumMediaDao getAlbumMediaDao();

    DbTaskEntityDao getTaskEntityDao();

    DbEditedImageDao getEditedImageDao();

    DbSessionCombineDao getSessionCombineDao();

    DbJoinSessionSCVideoDao getJoinSessionScVideoDao();

    DbSessionStorageDao getSessionStorageDao();

    DbVideoInfoDao getVideoInfoDao();

    DbVideoClipDao getVideoClipDao();

    /**
     * The implementation returns the client shared by the plane, log and update Retrofit
     * instances, not the separately built client behind HoverApi.
     */
    OkHttpClient getOkHttpClient();


}
