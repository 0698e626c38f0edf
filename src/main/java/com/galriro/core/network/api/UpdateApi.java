package com.galriro.core.network.api;

import com.galriro.core.network.response.CheckUpdateAppResponse;
import com.galriro.core.network.response.CheckUpdateFirmResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's update service (Hosts.updateServiceUrl()): firmware and app upgrades.
 */
public interface UpdateApi {

    @GET("/api/v1/firmware")
    Call<CheckUpdateFirmResponse> checkUpdateFirm(@Query("roadmap") String roadmap,
                                                  @Query("app_platform") String appPlatform,
                                                  @Query("app_version") String appVersion,
                                                  @Query("firmware_version") String firmwareVersion,
                                                  @Query("locale") String locale);

    @GET("/api/v1/android/upgrade")
    Call<CheckUpdateAppResponse> checkUpdateApp();
}
