/*
 * Declares the update-check endpoints as Retrofit methods: a POST whose body is converted to the
 * request payload, a firmware query built from five parameters, and a parameterless app upgrade
 * check.
 */
package com.galriro.hover.network;

import com.galriro.hover.network.request.CheckUpdateRequest;
import com.galriro.hover.network.response.CheckUpdateAppResponse;
import com.galriro.hover.network.response.CheckUpdateFirmResponse;
import com.galriro.hover.network.response.CheckUpdateResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

public interface UpdateApi {

    /**
     * The request object is serialized as the body by the Retrofit converter.
     */
    @POST("/api/v1/upgrade/brief")
    Call<CheckUpdateResponse> checkUpdate(@Body CheckUpdateRequest checkUpdateRequest);

    /**
     * Retrofit leaves out any query parameter whose value is null, so callers can send a subset of
     * these five.
     */
    @GET("/api/v1/firmware")
    Call<CheckUpdateFirmResponse> checkUpdateFirm(@Query("roadmap") String roadmap, 
                                                  @Query("app_platform") String app_platform, 
                                                  @Query("app_version") String app_version,
                                                  @Query("firmware_version") String firmware_version,
                                                  @Query("locale") String locale);

    @GET("/api/v1/android/upgrade")
    Call<CheckUpdateAppResponse> checkUpdateApp();

}
