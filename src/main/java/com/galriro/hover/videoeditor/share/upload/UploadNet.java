/*
 * Retrofit declaration of two GET endpoints that both answer with UploadResponse2: credential.json
 * takes device, region, language, OS, version and mId query values, and video/url.json takes devId
 * and cid.
 */
package com.galriro.hover.videoeditor.share.upload;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UploadNet {

    @GET("/credential.json")
    Call<UploadResponse2> getUploadCid(@Query("devId") String devId, @Query("region") String region,
                                      @Query("lang") String lang, @Query("os") String os,
                                      @Query("v") String v, @Query("mId") String mId);

    @GET("/video/url.json")
    Call<UploadResponse2> getReturnVideoUrl(@Query("devId") String devId, @Query("cid") String cid);
}
