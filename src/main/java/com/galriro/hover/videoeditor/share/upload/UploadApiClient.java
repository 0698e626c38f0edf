/*
 * Builds Retrofit calls for the two endpoints declared in UploadNet. create stores a new
 * OkHttpClient in a static field, with UploadInterceptor, retry on connection failure and a
 * 20-second connect timeout, so it must run before buildRetrofit, which reads that field. Each API
 * method builds a fresh Retrofit and UploadNet proxy, with a base URL that depends on debug mode.
 */
package com.galriro.hover.videoeditor.share.upload;

import com.galriro.core.config.Hosts;
import com.galriro.core.util.CommonUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UploadApiClient {

    /**
     * Shared by all instances; each create call replaces it.
     */
    private static OkHttpClient httpClient;

    public static UploadApiClient create() {
        httpClient = new OkHttpClient.Builder()
                .addInterceptor(new UploadInterceptor())
                .retryOnConnectionFailure(true)
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();
        return new UploadApiClient();
    }

    public static Retrofit buildRetrofit() {
        // Debug builds pass the port 10101 default to Hosts.videoUploadUrl and other builds pass
        // the port 80 one; both use Gson to parse replies.
        return (CommonUtils.isDebugMode()) ? new Retrofit.Builder()
                .baseUrl(Hosts.videoUploadUrl("http://video.upload.example:10101/"))
                .client(httpClient).addConverterFactory(GsonConverterFactory.create())
                .build() :
                new Retrofit.Builder()
                        .baseUrl(Hosts.videoUploadUrl("http://video.upload.example:80/"))
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
    }

    public Call<UploadResponse2> getUploadCid(String devId, String region, String lang,
                                              String os, String v, String mId) {
        return buildRetrofit().create(UploadNet.class).getUploadCid(devId, region, lang, os, v, mId);
    }

    public Call<UploadResponse2> getReturnVideoUrl(String devId, String cid) {
       return buildRetrofit().create(UploadNet.class).getReturnVideoUrl(devId, cid);
    }

}
