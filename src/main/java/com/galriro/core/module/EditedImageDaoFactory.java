/*
 * Supplies the edited image DAO. It asks daoSessionProvider for the session, passes it to
 * DatabaseModule.provideEditedImageDao and rejects a null result. In DaggerAppComponent it sits
 * behind DoubleCheck, which limits it to one get().
 */
package com.galriro.core.module;

import com.galriro.core.db.entity.DaoSession;
import com.galriro.core.db.entity.DbEditedImageDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class EditedImageDaoFactory implements Factory<DbEditedImageDao> {
    private final DatabaseModule databaseModule;

    private final Provider<DaoSession> daoSessionProvider;

    public EditedImageDaoFactory(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        // Checked only when assertions are enabled; otherwise a null module or provider fails with
        // NullPointerException inside get().
        assert databaseModule != null;
        this.databaseModule = databaseModule;
        assert daoSessionProvider != null;
        this.daoSessionProvider = daoSessionProvider;
    }

    @Override
    public DbEditedImageDao get() {
        // Reads the session anew on each call. The component's session provider is memoized, so
        // the DAO belongs to the shared session.
        return Preconditions.checkNotNull(
                databaseModule.provideEditedImageDao(daoSessionProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<DbEditedImageDao> create(
            DatabaseModule databaseModule, Provider<DaoSession> daoSessionProvider) {
        return new EditedImageDaoFactory(databaseModule, daoSessionProvider);
    }
}
