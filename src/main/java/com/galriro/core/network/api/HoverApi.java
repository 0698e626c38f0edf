package com.galriro.core.network.api;

import com.galriro.core.network.request.NetworkRequestBody;
import com.galriro.core.network.response.HoverDialogResponse;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.response.ProblematicSN;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's web service (Hosts.webServiceUrl()).
 */
public interface HoverApi {

    /** Uploads the drones activated since the last upload, as a JSON array in "records". */
    @FormUrlEncoded
    @POST("/api/v1/activation/batch.json")
    Call<NoneResponseBody> postActivateInfo(@Field("records") String records);

    @POST("/api/v1/feedback")
    Call<NoneResponseBody> submitSupportAndFeedback(@Body NetworkRequestBody body);

    /** Serials of drones with known problems, each with the kind of problem. */
    @GET("/api/v1/problematic_sns")
    Call<List<ProblematicSN>> getProblematicSNs();

    /** The dialog the home screen shows for this app and firmware, if any. */
    @GET("/api/v1/dialog")
    Call<HoverDialogResponse> requestHoverDialog(@Query("app_platform") String appPlatform,
                                                 @Query("app_version") String appVersion,
                                                 @Query("firmware_version") String firmwareVersion,
                                                 @Query("locale") String locale);
}
