/*
 * Factory methods that build the networking stack step by step: Gson feeds a converter factory,
 * which together with an OkHttp client feeds a Retrofit instance, from which an API proxy is
 * created. Three Retrofit setups exist: one for UpdateApi, one for the main service with a caching
 * client, and one for a device on the local network using a plain client with no cache and no
 * connection retry. Each API method builds its proxy from whatever Retrofit it is given, so
 * callers must pair them correctly.
 */
package com.galriro.hover.network;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.Gson;
import com.galriro.core.BaseApplication;
import com.galriro.hover.manager.HoverManager;
import com.galriro.hover.util.HoverUtils;
import com.galriro.hover.network.response.NullOnEmptyConverterFactory;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class NetworkModule {

    Gson provideGson() {
        return new Gson();
    }

    GsonConverterFactory provideGsonConverterFactory(Gson gson) {
        return GsonConverterFactory.create(gson);
    }

    Retrofit provideUpdateRetrofit(GsonConverterFactory gsonConverterFactory, OkHttpClient client){
        return new Retrofit.Builder()
                .baseUrl("http://release.service.example")
                .client(client)
                .addConverterFactory(gsonConverterFactory)
                .build();
    }

    UpdateApi provideUpdateApi(Retrofit retrofit) {
        return retrofit.create(UpdateApi.class);
    }

    Retrofit provideHoverRetrofit(GsonConverterFactory gsonConverterFactory,OkHttpClient okHttpClient){
        return new Retrofit.Builder()
                .baseUrl("https://service.example")
                .client(okHttpClient)
                .addConverterFactory(gsonConverterFactory)
                .build();
    }

    HoverApi provideHoverApi(Retrofit retrofit){
        return retrofit.create(HoverApi.class);
    }

    OkHttpClient provideOkHttpClient() {
        Interceptor onlineInterceptor = new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {

                Request request = chain.request();

                // 无网络或强制使用缓存时，请求只读缓存
                if (!HoverUtils.isNetWorkAvailable() || HoverManager.getInstance().forceCache) {
                    Request.Builder builder = request.newBuilder();
                    // FORCE_CACHE renders as only-if-cached with an unlimited max-stale, so the
                    // request is answered from the cache alone.
                    String cache = CacheControl.FORCE_CACHE.toString();
                    request = (cache.isEmpty()
                            ? builder.removeHeader("Cache-Control")
                            : builder.header("Cache-Control", cache))
                            .build();

                }

                // When a forced-cache request finds no stored entry, OkHttp's cache answers with a
                // 504 instead of reaching the network.
                Response response = chain.proceed(request);

                // 在线时缓存60秒，否则最多使用一天内的缓存
                String cacheControl;
                // The network state is read again here rather than reused, so it can differ from
                // the check made before proceeding.
                if (HoverUtils.isNetWorkAvailable() && !HoverManager.getInstance().forceCache) {
                    cacheControl = "public, max-age=" + 60;
                    response = response.newBuilder()
                            .removeHeader("Pragma")
                            .removeHeader("Cache-Control")
                            .header("Cache-Control", cacheControl)
                            .build();
                } else {
                    // 24*60*60 is 86400 seconds, so cached data up to one day stale may be used.
                    cacheControl = "public, only-if-cached, max-stale=" + 24*60*60;
                    response = response.newBuilder()
                            .removeHeader("Pragma")
                            .removeHeader("Cache-Control")
                            .header("Cache-Control", cacheControl)
                            .build();
                }
                return response;
            }
        };

        File responseCacheDirectory = new File(BaseApplication.getAppContext().getExternalCacheDir(), "responses");

        Cache cache = new Cache(responseCacheDirectory);

        // The same interceptor runs at both levels. As an application interceptor it forces the
        // cache before lookup, and as a network interceptor it rewrites the headers on fresh
        // responses before the cache stores them.
        return new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(onlineInterceptor)
                .addNetworkInterceptor(onlineInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    OkHttpClient providePlaneOkHttpClient() {
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    PlaneApi providePlaneApi(Retrofit retrofit) {
        return retrofit.create(PlaneApi.class);
    }

    /**
     * Retrofit tries converter factories in the order they were added, so
     * NullOnEmptyConverterFactory sees each body before Gson does.
     */
    Retrofit providePlaneRetrofit(GsonConverterFactory gsonConverterFactory, OkHttpClient planeClient) {
        return new Retrofit.Builder()
                .baseUrl("http://192.168.1.1/")
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(gsonConverterFactory)
                .client(planeClient)
                .build();
    }
}
