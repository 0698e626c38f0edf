/*
 * Supplies the video info DAO by giving the session from daoSessionProvider to
 * DatabaseModule.provideVideoInfoDao and rejecting a null result. DaggerAppComponent wraps it in
 * DoubleCheck, so one DAO object serves all callers.
 */
package com.galriro.core.module;

import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbVideoInfoDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class VideoInfoDaoFactory implements Factory<DbVideoInfoDao> {
    private final DatabaseModule databaseModule;

    private final Provider<DaoSession> daoSessionProvider;

    public VideoInfoDaoFactory(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        // With assertions disabled these checks do nothing, and a null instead fails when get()
        // uses it.
        assert databaseModule != null;
        this.databaseModule = databaseModule;
        assert daoSessionProvider != null;
        this.daoSessionProvider = daoSessionProvider;
    }

    @Override
    public DbVideoInfoDao get() {
        // Fetches the session on every call. The component's session provider is memoized, so the
        // returned DAO is bound to the shared DaoSession.
        return Preconditions.checkNotNull(
                databaseModule.provideVideoInfoDao(daoSessionProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DbVideoInfoDao> create(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        return new VideoInfoDaoFactory(databaseModule, daoSessionProvider);
    }
}
