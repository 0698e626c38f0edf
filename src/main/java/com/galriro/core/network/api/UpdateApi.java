/*
 * Declares Retrofit calls that run only when the caller executes or enqueues the returned Call.
 * checkUpdate sends its request as a body, while the firmware lookup sends every argument in the
 * URL.
 */
package com.galriro.core.network.api;

import com.galriro.core.network.request.CheckUpdateRequest;
import com.galriro.core.network.response.CheckUpdateAppResponse;
import com.galriro.core.network.response.CheckUpdateFirmResponse;
import com.galriro.core.network.response.CheckUpdateResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's update service (Hosts.updateServiceUrl()): firmware and app upgrades.
 */
public interface UpdateApi {

    /** The package a drone at the given firmware should take next. */
    @POST("/api/v1/upgrade/brief")
    Call<CheckUpdateResponse> checkUpdate(@Body CheckUpdateRequest checkUpdateRequest);

    /**
     * Each argument becomes the query parameter named beside it, and Retrofit leaves a null
     * argument out of the URL.
     */
    @GET("/api/v1/firmware")
    Call<CheckUpdateFirmResponse> checkUpdateFirm(@Query("roadmap") String roadmap,
                                                  @Query("app_platform") String appPlatform,
                                                  @Query("app_version") String appVersion,
                                                  @Query("firmware_version") String firmwareVersion,
                                                  @Query("locale") String locale);

    /**
     * Takes no arguments, so the path alone selects what the server answers.
     */
    @GET("/api/v1/android/upgrade")
    Call<CheckUpdateAppResponse> checkUpdateApp();
}
