/*
 * Supplies the task entity DAO by taking the session from daoSessionProvider, calling
 * DatabaseModule.provideTaskEntityDao and refusing a null result. DaggerAppComponent wraps it in
 * DoubleCheck, so one DAO instance is reused.
 */
package com.galriro.core.module;

import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbTaskEntityDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class TaskEntityDaoFactory implements Factory<DbTaskEntityDao> {
    private final DatabaseModule databaseModule;

    private final Provider<DaoSession> daoSessionProvider;

    public TaskEntityDaoFactory(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        // Only checked when assertions are enabled; otherwise a null leads to NullPointerException
        // in get().
        assert databaseModule != null;
        this.databaseModule = databaseModule;
        assert daoSessionProvider != null;
        this.daoSessionProvider = daoSessionProvider;
    }

    @Override
    public DbTaskEntityDao get() {
        // Reads the session provider every call, which in the component returns the shared
        // memoized session.
        return Preconditions.checkNotNull(
                databaseModule.provideTaskEntityDao(daoSessionProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DbTaskEntityDao> create(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        return new TaskEntityDaoFactory(databaseModule, daoSessionProvider);
    }
}
