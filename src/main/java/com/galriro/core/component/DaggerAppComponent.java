/*
 * Wires the shared network and database objects into a graph of providers and hands them out
 * through the AppComponent getters. Builder collects the modules and fills in default network and
 * database modules. The constructor then calls initialize, which creates one provider per object
 * and passes earlier providers into later ones as dependencies. Nothing is built at that point:
 * the first getter call pulls its whole chain through the factories, and DoubleCheck keeps each
 * result so later calls and other chains reuse it. The network side yields two OkHttp clients and
 * four Retrofit instances, and every DAO is taken from one DaoSession.
 */
package com.galriro.core.component;

import com.google.gson.Gson;
import com.galriro.core.BaseApplication;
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
import com.galriro.core.module.AlbumMediaDaoFactory;
import com.galriro.core.module.AppModule;
import com.galriro.core.module.ApplicationFactory;
import com.galriro.core.module.CallAdapterFactory_Factory;
import com.galriro.core.module.CachedClient_Factory;
import com.galriro.core.module.Client_Factory;
import com.galriro.core.module.ConverterFactory_Factory;
import com.galriro.core.module.DaoSessionFactory;
import com.galriro.core.module.DatabaseModule;
import com.galriro.core.module.EditedImageDaoFactory;
import com.galriro.core.module.Gson_Factory;
import com.galriro.core.module.HoverApi_Factory;
import com.galriro.core.module.HoverRetrofit_Factory;
import com.galriro.core.module.JoinSessionDaoFactory;
import com.galriro.core.module.LocalRetrofit_Factory;
import com.galriro.core.module.LogApi_Factory;
import com.galriro.core.module.NetworkModule;
import com.galriro.core.module.PlaneApi_Factory;
import com.galriro.core.module.RecordAudioDaoFactory;
import com.galriro.core.module.RetrofitFactory;
import com.galriro.core.module.SessionCombineDaoFactory;
import com.galriro.core.module.SessionDaoFactory;
import com.galriro.core.module.SessionStorageDaoFactory;
import com.galriro.core.module.SimulatorRetrofit_Factory;
import com.galriro.core.module.TaskEntityDaoFactory;
import com.galriro.core.module.UpdateApiFactory;
import com.galriro.core.module.VideoClipDaoFactory;
import com.galriro.core.module.VideoInfoDaoFactory;
import com.galriro.core.network.api.HoverApi;
import com.galriro.core.network.api.LogApi;
import com.galriro.core.network.api.PlaneApi;
import com.galriro.core.network.api.UpdateApi;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class DaggerAppComponent implements AppComponent {
    /**
     * Not wrapped in DoubleCheck, yet repeated get() calls still return one object, because
     * AppModule.getApplication returns the same final field each time.
     */
    private Provider<BaseApplication> applicationProvider;
    private Provider<Gson> gsonProvider;
    private Provider<GsonConverterFactory> gsonConverterFactoryProvider;
    private Provider<CallAdapter.Factory> callAdapterFactoryProvider;
    /**
     * Client from CachedClient_Factory; in this class only the hover Retrofit uses it.
     */
    private Provider<OkHttpClient> okHttpClientProvider;
    private Provider<Retrofit> hoverRetrofitProvider;
    private Provider<HoverApi> hoverApiProvider;
    /**
     * Client from Client_Factory, shared by the plane, log and update Retrofit instances and
     * returned by getOkHttpClient.
     */
    private Provider<OkHttpClient> secondOkHttpClientProvider;
    private Provider<Retrofit> planeRetrofitProvider;
    private Provider<PlaneApi> planeApiProvider;
    private Provider<Retrofit> logRetrofitProvider;
    private Provider<LogApi> logApiProvider;
    private Provider<Retrofit> updateRetrofitProvider;
    private Provider<UpdateApi> updateApiProvider;
    private Provider<DaoSession> daoSessionProvider;
    private Provider<DbRecordAudioDao> recordAudioDaoProvider;
    private Provider<DbSessionDao> sessionDaoProvider;
    private Provider<DbAlbumMediaDao> albumMediaDaoProvider;
    private Provider<DbTaskEntityDao> taskEntityDaoProvider;
    private Provider<DbEditedImageDao> editedImageDaoProvider;
    private Provider<DbSessionCombineDao> sessionCombineDaoProvider;
    private Provider<DbJoinSessionSCVideoDao> joinSessionDaoProvider;
    private Provider<DbSessionStorageDao> sessionStorageDaoProvider;

    private Provider<DbVideoInfoDao> videoInfoDaoProvider;
    private Provider<DbVideoClipDao> videoClipDaoProvider;


    /**
     * Private so that instances come only from Builder.build, which makes all three modules
     * non-null before initialize reads them.
     */
    private DaggerAppComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters because each create call reads a provider field at that moment, so a
     * dependency must be assigned above its users. For example, moving the gsonProvider line below
     * the converter line would hand ConverterFactory_Factory null instead of the Gson provider.
     */
    private void initialize(final Builder builder) {
        this.applicationProvider = ApplicationFactory.create(builder.appModule);
        // DoubleCheck.provider calls the wrapped factory once under a lock and returns the stored
        // result afterwards, so Gson and every wrapped object below is a single instance per
        // component.
        this.gsonProvider = DoubleCheck.provider(Gson_Factory.create(builder.networkModule));
        this.gsonConverterFactoryProvider = DoubleCheck.provider(ConverterFactory_Factory.create(builder.networkModule, gsonProvider));
        this.callAdapterFactoryProvider = DoubleCheck.provider(CallAdapterFactory_Factory.create(builder.networkModule));
        this.okHttpClientProvider = DoubleCheck.provider(CachedClient_Factory.create(builder.networkModule));
        // Hover requests go through the cached client, unlike the three Retrofit instances below,
        // which all use secondOkHttpClientProvider.
        this.hoverRetrofitProvider = DoubleCheck.provider(HoverRetrofit_Factory.create(builder.networkModule, gsonConverterFactoryProvider, callAdapterFactoryProvider, okHttpClientProvider));
        this.hoverApiProvider = DoubleCheck.provider(HoverApi_Factory.create(builder.networkModule, hoverRetrofitProvider));
        this.secondOkHttpClientProvider = DoubleCheck.provider(Client_Factory.create(builder.networkModule));
        // Plane, log and update Retrofit instances share one converter factory and the second
        // client; plane and log also share the call adapter factory.
        this.planeRetrofitProvider = DoubleCheck.provider(LocalRetrofit_Factory.create(builder.networkModule, gsonConverterFactoryProvider, callAdapterFactoryProvider, secondOkHttpClientProvider));
        this.planeApiProvider = DoubleCheck.provider(PlaneApi_Factory.create(builder.networkModule, planeRetrofitProvider));
        this.logRetrofitProvider = DoubleCheck.provider(SimulatorRetrofit_Factory.create(builder.networkModule, gsonConverterFactoryProvider, callAdapterFactoryProvider, secondOkHttpClientProvider));
        this.logApiProvider = DoubleCheck.provider(LogApi_Factory.create(builder.networkModule, logRetrofitProvider));
        // The update Retrofit gets no call adapter factory, so RetrofitFactory builds it from the
        // converter and client alone.
        this.updateRetrofitProvider = DoubleCheck.provider(RetrofitFactory.create(builder.networkModule, gsonConverterFactoryProvider, secondOkHttpClientProvider));
        this.updateApiProvider = DoubleCheck.provider(UpdateApiFactory.create(builder.networkModule, updateRetrofitProvider));
        // The session needs the application instance. Every DAO provider below takes this one
        // memoized session provider, so all DAOs come from a single session.
        this.daoSessionProvider = DoubleCheck.provider(DaoSessionFactory.create(builder.databaseModule, applicationProvider));
        this.recordAudioDaoProvider = DoubleCheck.provider(RecordAudioDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.sessionDaoProvider = DoubleCheck.provider(SessionDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.albumMediaDaoProvider = DoubleCheck.provider(AlbumMediaDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.taskEntityDaoProvider = DoubleCheck.provider(TaskEntityDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.editedImageDaoProvider = DoubleCheck.provider(EditedImageDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.sessionCombineDaoProvider = DoubleCheck.provider(SessionCombineDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.joinSessionDaoProvider = DoubleCheck.provider(JoinSessionDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.sessionStorageDaoProvider = DoubleCheck.provider(SessionStorageDaoFactory.create(builder.databaseModule, daoSessionProvider));


        this.videoInfoDaoProvider = DoubleCheck.provider(VideoInfoDaoFactory.create(builder.databaseModule, daoSessionProvider));
        this.videoClipDaoProvider = DoubleCheck.provider(VideoClipDaoFactory.create(builder.databaseModule, daoSessionProvider));

    }

    @Override
    public HoverApi getHoverApi() {
        // Worked example: the first call runs HoverApi_Factory, which pulls the hover Retrofit,
        // which in turn builds Gson, the converter factory, the call adapter factory and the
        // cached client. A second call returns the stored HoverApi without touching any factory.
        return hoverApiProvider.get();
    }

    @Override
    public PlaneApi getPlaneApi() {
        // If getLogApi ran first, the converter, call adapter and second client it created are
        // reused here, so only the plane Retrofit and PlaneApi are new.
        return planeApiProvider.get();
    }

    @Override
    public LogApi getLogApi() {
        return logApiProvider.get();
    }

    @Override
    public UpdateApi getUpdateApi() {
        return updateApiProvider.get();
    }

    @Override
    public DbRecordAudioDao getRecordAudioDao() {
        return recordAudioDaoProvider.get();
    }

    @Override
    public DaoSession getDaoSession() {
        // Returns the same session the DAO getters draw from. Whichever of these getters runs
        // first triggers DatabaseModule.provideDaoSession.
        return daoSessionProvider.get();
    }

    @Override
    public DbSessionDao getSessionDao() {
        return sessionDaoProvider.get();
    }

    @Override
    public DbAlbumMediaDao getAlbumMediaDao() {
        return albumMediaDaoProvider.get();
    }

    @Override
    public DbTaskEntityDao getTaskEntityDao() {
        return taskEntityDaoProvider.get();
    }

    @Override
    public DbEditedImageDao getEditedImageDao() {
        return editedImageDaoProvider.get();
    }

    @Override
    public DbSessionCombineDao getSessionCombineDao() {
        return sessionCombineDaoProvider.get();
    }

    @Override
    public DbJoinSessionSCVideoDao getJoinSessionScVideoDao() {
        return joinSessionDaoProvider.get();
    }

    @Override
    public DbSessionStorageDao getSessionStorageDao() {
        return sessionStorageDaoProvider.get();
    }

    @Override
    public DbVideoInfoDao getVideoInfoDao() {
        return videoInfoDaoProvider.get();
    }

    @Override
    public DbVideoClipDao getVideoClipDao() {
        return videoClipDaoProvider.get();
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        // Calling this before any API getter builds only the second client, and the plane, log and
        // update Retrofit chains later reuse that object.
        return secondOkHttpClientProvider.get();
    }

    /**
     * Only the application module can be supplied. The network and database modules come from the
     * defaults created in build.
     */
    public static final class Builder {
        private AppModule appModule;
        private NetworkModule networkModule;
        private DatabaseModule databaseModule;

        private Builder() {
        }

        /**
         * Throws IllegalStateException when setAppModule was never called, because
         * DaoSessionFactory needs the application the module holds.
         */
        public AppComponent build() {
            if (appModule == null) {
                throw new IllegalStateException("" + AppModule.class.getCanonicalName() + " must be set");
            }
            // The defaults are stored on the builder, so a second build on the same Builder reuses
            // the network and database module objects from the first.
            if (networkModule == null) {
                this.networkModule = new NetworkModule();
            }
            if (databaseModule == null) {
                this.databaseModule = new DatabaseModule();
            }
            return new DaggerAppComponent(this);
        }

        /**
         * Rejects null at once with a NullPointerException instead of waiting for build, and
         * returns the builder for chaining.
         */
        public Builder setAppModule(AppModule appModule) {
            this.appModule = Preconditions.checkNotNull(appModule);
            return this;
        }
    }


}
