/*
 * Supplies the recorded audio DAO. The session from daoSessionProvider goes to
 * DatabaseModule.provideRecordAudioDao, and a null result raises NullPointerException with the
 * given message. DaggerAppComponent wraps the factory in DoubleCheck, so get() runs at most once
 * there.
 */
package com.galriro.core.module;

import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbRecordAudioDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class RecordAudioDaoFactory implements Factory<DbRecordAudioDao> {
    private final DatabaseModule databaseModule;

    private final Provider<DaoSession> daoSessionProvider;

    public RecordAudioDaoFactory(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        // Effective only with assertions enabled; otherwise a null reaches get() and throws there.
        assert databaseModule != null;
        this.databaseModule = databaseModule;
        assert daoSessionProvider != null;
        this.daoSessionProvider = daoSessionProvider;
    }

    @Override
    public DbRecordAudioDao get() {
        // The session is requested each call, but in the component that provider returns one
        // cached DaoSession shared with the other DAOs.
        return Preconditions.checkNotNull(
                databaseModule.provideRecordAudioDao(daoSessionProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DbRecordAudioDao> create(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        return new RecordAudioDaoFactory(databaseModule, daoSessionProvider);
    }
}
