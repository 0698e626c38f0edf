/*
 * Builds the app's HTTP stack: a Gson and its Retrofit converter factory, an RxJava 2 call adapter
 * factory, two OkHttp clients (one with a disk cache whose policy follows network state and
 * HoverController's connection, one plain), four Retrofit builders each aimed at a host from
 * Hosts, and API interfaces created from a Retrofit. Methods take their dependencies as parameters
 * and hold no state, so callers such as the factory classes chain them: Gson into converter
 * factory, converter, call adapter and client into a Retrofit, Retrofit into an API. Every call
 * constructs new objects.
 */
package com.galriro.core.module;

import com.galriro.core.config.Hosts;
import com.google.gson.Gson;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.core.network.api.HoverApi;
import com.galriro.core.network.api.LogApi;
import com.galriro.core.network.api.PlaneApi;
import com.galriro.core.network.api.UpdateApi;
import com.galriro.core.network.response.NullOnEmptyConverterFactory;
import com.galriro.core.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkModule {
    Gson provideGson() {
        return new Gson();
    }

    GsonConverterFactory provideConverterFactory(Gson gson) {
        return GsonConverterFactory.create(gson);
    }

    CallAdapter.Factory provideCallAdapterFactory() {
        return RxJava2CallAdapterFactory.create();
    }

    OkHttpClient provideCachedClient() {

        // One interceptor both forces the request to cache when needed and rewrites the response's
        // Cache-Control header, based on the same two checks.
        Interceptor cacheInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                //检查是否有网络连接，没有直接用缓存数据
                if (!CommonUtils.isInternetConnected(BaseApplication.getAppContext()) || HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
                    // Reached when the device is offline or HoverController reports a connection;
                    // FORCE_CACHE makes OkHttp answer only from the cache, giving a 504 response
                    // if nothing usable is stored.
                    request = request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build();
                }

                Response response = chain.proceed(request);
                // Both values are seconds as HTTP cache headers expect: 86400 is one day, 60 is
                // one minute.
                int STALE_DAY = 86400;
                int STALE_MINUTE = 60;
                if (CommonUtils.isInternetConnected(BaseApplication.getAppContext()) && !HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
                    String cacheControl = "public, max-age=" + STALE_MINUTE;
                    response = response.newBuilder()
                            .removeHeader("Pragma")
                            .removeHeader("Cache-Control")
                            .header("Cache-Control", cacheControl)
                            .build();
                } else {
                    // Offline or HoverController connected: the header permits use of a stored
                    // copy up to 86400 seconds (one day) stale.
                    String cacheControl = "public, only-if-cached, max-stale=" + STALE_DAY;
                    response = response.newBuilder()
                            .removeHeader("Pragma")
                            .removeHeader("Cache-Control")
                            .header("Cache-Control", cacheControl)
                            .build();
                }
                return response;
            }
        };

        // Cached responses live in a "responses" folder under the app's external cache directory,
        // capped at 200 * 1024 * 1024 = 209,715,200 bytes, beyond which OkHttp evicts older
        // entries.
        File cacheDir = new File(BaseApplication.getAppContext().getExternalCacheDir(), "responses");
        okhttp3.Cache cache = new okhttp3.Cache(cacheDir, 200 * 1024 * 1024);
        // The interceptor runs at both levels: as an application interceptor its FORCE_CACHE
        // request reaches OkHttp's cache lookup, and as a network interceptor its rewritten
        // headers are what OkHttp writes into the cache.
        return new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(cacheInterceptor)
                .addNetworkInterceptor(cacheInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * No cache and no interceptors; with retryOnConnectionFailure off, OkHttp does not silently
     * retry a failed connection, so the error reaches the caller. The connect timeout is 10
     * seconds.
     */
    OkHttpClient provideClient() {
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Retrofit rejects a base URL whose path does not end in "/", so Hosts.webServiceUrl() must
     * end that way. The client passed in decides caching.
     */
    Retrofit provideHoverRetrofit(GsonConverterFactory converterFactory,
                                  CallAdapter.Factory callAdapterFactory,
                                  OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(Hosts.webServiceUrl())
                .client(client)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(callAdapterFactory)
                .build();
    }

    /**
     * Retrofit tries converter factories in the order added, so NullOnEmptyConverterFactory gets
     * the first chance at each body before the Gson factory.
     */
    Retrofit provideLocalRetrofit(GsonConverterFactory converterFactory,
                                  CallAdapter.Factory callAdapterFactory,
                                  OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(Hosts.droneUrl())
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(callAdapterFactory)
                .client(client)
                .build();
    }

    /**
     * Same wiring as provideHoverRetrofit, but against Hosts.droneLogUrl().
     */
    Retrofit provideSimulatorRetrofit(GsonConverterFactory converterFactory,
                                      CallAdapter.Factory callAdapterFactory,
                                      OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(Hosts.droneLogUrl())
                .client(client)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(callAdapterFactory)
                .build();
    }

    /**
     * No call adapter factory is added, so APIs built from this Retrofit can only use return types
     * Retrofit supports by default, such as Call.
     */
    Retrofit provideReleaseRetrofit(GsonConverterFactory converterFactory,
                                    OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(Hosts.updateServiceUrl())
                .client(client)
                .addConverterFactory(converterFactory)
                .build();
    }

    /**
     * Each of these four methods creates an implementation of the given interface from the passed
     * Retrofit, whose base URL, converters and client then apply to every call it makes.
     */
    HoverApi provideHoverApi(Retrofit retrofit) {
        return retrofit.create(HoverApi.class);
    }

    PlaneApi providePlaneApi(Retrofit retrofit) {
        return retrofit.create(PlaneApi.class);
    }

    LogApi provideLogApi(Retrofit retrofit) {
        return retrofit.create(LogApi.class);
    }

    UpdateApi provideUpdateApi(Retrofit retrofit) {
        return retrofit.create(UpdateApi.class);
    }

}
