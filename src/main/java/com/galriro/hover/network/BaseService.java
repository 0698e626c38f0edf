/*
 * Declares the Retrofit HTTP endpoints the app calls: update and feedback requests under /api/v1,
 * media session queries, uploads, memory and format commands under /v1, and package uploads under
 * /otapkg. Retrofit generates the implementation, and each method only builds a Call, which sends
 * nothing until execute or enqueue runs it; each Call can run only once. Paths that begin with a
 * slash replace any path in the base URL and keep only its scheme and host.
 */
package com.galriro.hover.network;

import com.galriro.core.network.request.CheckUpdateRequest;
import com.galriro.core.network.request.DeleteRequestBody;
import com.galriro.core.network.request.NetworkRequestBody;
import com.galriro.core.network.request.UploadCheckBody;
import com.galriro.core.network.response.CheckUpdateAppResponse;
import com.galriro.core.network.response.CheckUpdateFirmResponse;
import com.galriro.core.network.response.CheckUpdateResponse;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.network.response.MemoryResponseBody;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.response.UploadCheckResp;
import com.galriro.core.network.response.UploadResponse;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface BaseService {

    @POST("/api/v1/feedback")
    Call<NoneResponseBody> submitSupportAndFeedback(@Body NetworkRequestBody supportAndFeedback);

    @GET("/api/v1/android/upgrade")
    Call<CheckUpdateAppResponse> checkUpdateApp();

    @GET("/api/v1/firmware")
    Call<CheckUpdateFirmResponse> checkUpdateFirm(@Query("roadmap") String roadmap,
                                                  @Query("app_platform") String appPlatform,
                                                  @Query("app_version") String appVersion,
                                                  @Query("firmware_version") String firmwareVersion,
                                                  @Query("locale") String upgradeLanguage);

    @POST("/api/v1/upgrade/brief")
    Call<CheckUpdateResponse> checkUpdate(@Body CheckUpdateRequest updateRequest);

    @GET
    @Streaming
    Call<ResponseBody> downloadMediaFile(@Url String url, @Header("Range") String range);

    /**
     * This is the same request without a Range header, so the whole file is requested.
     */
    @GET
    @Streaming
    Call<ResponseBody> downloadMediaFile(@Url String url);


    /**
     * The file's metadata travels in request headers, and the body carries the content; Retrofit
     * writes the long size header as its decimal text.
     */
    @POST("/v1/resource/upload/")
    Call<UploadResponse> uploadItemsToHover(@Header("name") String name,
                                            @Header("size") long size,
                                            @Header("type") String type,
                                            @Header("replace") String replace,
                                            @Header("hide") String hide,
                                            @Body RequestBody requestBody);


    @GET("/v1/memory")
    Call<MemoryResponseBody> getHoverMemory();

    @GET("/v1/resource/session/")
    Call<List<HoverSession>> getMediasFromHover();

    /**
     * The three filter methods share one path and differ only in which query parameters they add;
     * a parameter a method doesn't declare is not sent.
     */
    @GET("/v1/resource/session/filter")
    Call<List<HoverSession>> getAllNotDownloadSessions(@Query("downloaded") boolean downloaded);

    @GET("/v1/resource/session/filter")
    Call<List<HoverSession>> getNotDownloadSessionsInScene(@Query("scene_id") int sceneId,
                                                           @Query("downloaded") boolean downloaded);

    @GET("/v1/resource/session/filter")
    Call<List<HoverSession>> getSessionsInScene(@Query("scene_id") int sceneId);

    @GET("/v1/resource/session/{session_id}")
    Call<List<HoverSession>> getSpecialSession(@Path("session_id") long sessionId,
                                               @Query("recommended") boolean recommended);

    /**
     * This uses the same path as getSpecialSession but is sent as a PUT, with the downloaded flag
     * as a query parameter.
     */
    @PUT("/v1/resource/session/{session_id}")
    Call<List<HoverSession>> markDownloaded(@Path("session_id") long sessionId,
                                            @Query("downloaded") boolean downloaded);

    @POST("/otapkg/brief")
    Call<UploadCheckResp> uploadCheck(@Body UploadCheckBody uploadCheckBody);

    @POST("/otapkg/clean")
    Call<UploadResponse> uploadCleanPackage();

    /**
     * The uploadid, offset and size values go out as headers next to the body, so one package can
     * be sent in pieces that each state where they start.
     */
    @POST("/otapkg/upload")
    Call<UploadResponse> uploadPackage(@Header("uploadid") String uploadId,
                                       @Header("offset") long offset,
                                       @Header("size") long size,
                                       @Body RequestBody file);

    @POST("/v1/resource/format/")
    Call<NoneResponseBody> formatHover();

    /**
     * The converter configured for this Retrofit instance serializes the whole list as a single
     * request body.
     */
    @POST("/v1/resource/delete/")
    Call<NoneResponseBody> deleteItemsOnHover(@Body List<DeleteRequestBody> body);

}
