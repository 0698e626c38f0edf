/*
 * Retrofit declarations for the main service: a form-encoded batch activation upload, a paged
 * scene listing that returns sessions, and a feedback post whose body is serialized by the
 * client's converter.
 */
package com.galriro.hover.network;

import com.galriro.hover.network.request.NetworkRequestBody;
import com.galriro.hover.network.response.NoneResponseBody;
import com.galriro.hover.newui.model.Session;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

import java.util.List;

public interface HoverApi {

    @FormUrlEncoded
    @POST("/api/v1/activation/batch.json")
    Call<NoneResponseBody> postActivateInfo(@Field("records") String Data);

    /**
     * The paging values are sent as string query parameters alongside the scene.
     */
    @GET("/api/v1/showcase/scene.json")
    @Headers("cache:30")
    Call<List<Session>> getSocialHubs(@Query("scene") String scene,  @Query("skip") String skip, @Query("take") String take);

    @POST("/api/v1/feedback")
    Call<NoneResponseBody> submitSupportAndFeedback(@Body NetworkRequestBody Body);

}
