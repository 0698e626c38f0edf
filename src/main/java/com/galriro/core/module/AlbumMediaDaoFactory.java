/*
 * Supplies the album media DAO by passing the session from daoSessionProvider to
 * DatabaseModule.provideAlbumMediaDao and rejecting a null result. DaggerAppComponent wraps it in
 * DoubleCheck, so get() runs at most once there.
 */
package com.galriro.core.module;

import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbAlbumMediaDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class AlbumMediaDaoFactory implements Factory<DbAlbumMediaDao> {
    private final DatabaseModule databaseModule;

    private final Provider<DaoSession> daoSessionProvider;

    public AlbumMediaDaoFactory(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        // These asserts fire only when Java assertions are enabled. Otherwise a null argument
        // surfaces as a NullPointerException on the first get().
        assert databaseModule != null;
        this.databaseModule = databaseModule;
        assert daoSessionProvider != null;
        this.daoSessionProvider = daoSessionProvider;
    }

    @Override
    public DbAlbumMediaDao get() {
        // The session provider is asked on every call. In the component it is memoized, so this
        // factory gets the same DaoSession as every other DAO factory.
        return Preconditions.checkNotNull(
                databaseModule.provideAlbumMediaDao(daoSessionProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DbAlbumMediaDao> create(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        return new AlbumMediaDaoFactory(databaseModule, daoSessionProvider);
    }
}
