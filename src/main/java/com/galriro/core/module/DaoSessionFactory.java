/*
 * Produces the database session by handing the application to DatabaseModule.provideDaoSession and
 * refusing a null result. In DaggerAppComponent its memoized wrapper feeds all ten DAO factories.
 */
package com.galriro.core.module;

import com.galriro.core.BaseApplication;
import com.galriro.core.db.entity.DaoSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class DaoSessionFactory implements Factory<DaoSession> {
    private final DatabaseModule databaseModule;

    private final Provider<BaseApplication> applicationProvider;

    public DaoSessionFactory(
            DatabaseModule databaseModule, Provider<BaseApplication> applicationProvider) {
        assert databaseModule != null;
        this.databaseModule = databaseModule;
        // Stored as a provider, so the application is only fetched when a session is first
        // requested.
        assert applicationProvider != null;
        this.applicationProvider = applicationProvider;
    }

    @Override
    public DaoSession get() {
        // Each get() on the bare factory builds a new helper and session. Only the DoubleCheck
        // wrapper in the component makes the session a single instance.
        return Preconditions.checkNotNull(
                databaseModule.provideDaoSession(applicationProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DaoSession> create(
            DatabaseModule databaseModule, Provider<BaseApplication> applicationProvider) {
        return new DaoSessionFactory(databaseModule, applicationProvider);
    }
}
