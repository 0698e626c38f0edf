/*
 * Sets up the local session database and exposes its DAOs. provideDaoSession builds a helper for
 * the file sessions.db, wraps the resulting greenDAO Database in DbMaster and asks it for a new
 * DaoSession. Every other method only reads one DAO getter from the session it is given. Because
 * the component caches the session, all DAOs it hands out come from that one session.
 */
package com.galriro.core.module;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.DbOpenHelper;
import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbAlbumMediaDao;
import com.galriro.core.db.entity.DbEditedImageDao;
import com.galriro.core.db.entity.DbJoinSessionSCVideoDao;
import com.galriro.core.db.entity.DbMaster;
import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.DbSessionCombineDao;
import com.galriro.core.db.entity.DbSessionDao;
import com.galriro.core.db.entity.DbSessionStorageDao;
import com.galriro.core.db.entity.DbTaskEntityDao;
import com.galriro.core.db.entity.DbVideoClipDao;
import com.galriro.core.db.entity.DbVideoInfoDao;

import org.greenrobot.greendao.database.Database;

public class DatabaseModule {

    /**
     * Not cached: every call constructs another helper and another session over the same file
     * name, so a direct caller would get a session apart from the shared one.
     */
    DaoSession provideDaoSession(BaseApplication application) {
        Database db = new DbOpenHelper(application, "sessions.db").getDaoDatabase();
        DaoSession daoSession = new DbMaster(db).newSession();
        return daoSession;
    }

    /**
     * Returns whatever the given session holds; with a null session this throws
     * NullPointerException.
     */
    DbRecordAudioDao provideRecordAudioDao(DaoSession daoSession) {
        return daoSession.getRecordAudioDao();
    }

    DbSessionDao provideSessionDao(DaoSession daoSession) {
        return daoSession.getSessionDao();
    }

    DbAlbumMediaDao provideAlbumMediaDao(DaoSession daoSession) {
        return daoSession.getAlbumMediaDao();
    }

    DbTaskEntityDao provideTaskEntityDao(DaoSession daoSession) {
        return daoSession.getTaskEntityDao();
    }

    DbEditedImageDao provideEditedImageDao(DaoSession daoSession) {
        return daoSession.getEditedImageDao();
    }

    DbSessionCombineDao provideSessionCombineDao(DaoSession daoSession) {
        return daoSession.getSessionCombineDao();
    }

    /**
     * The method name differs from the returned DAO type. JoinSessionDaoFactory calls it by this
     * name, so a rename must change both.
     */
    DbJoinSessionSCVideoDao provideJoinSessionDao(DaoSession daoSession) {

        return daoSession.getJoinSessionSCVideoDao();
    }

    DbSessionStorageDao provideSessionStorageDao(DaoSession daoSession) {
        return daoSession.getSessionStorageDao();
    }

    DbVideoInfoDao provideVideoInfoDao(DaoSession daoSession) {
        return daoSession.getVideoInfoDao();
    }

    DbVideoClipDao provideVideoClipDao(DaoSession daoSession) {
        return daoSession.getVideoClipDao();
    }
}
