/*
 * Declares the plane-side HTTP endpoints as Retrofit methods: memory and format calls, session
 * listing and filtering, marking sessions downloaded, streaming media downloads, deletion, and
 * package and item uploads. Each method returns a Call that sends nothing until it is executed or
 * enqueued. Bodies and responses are converted by whatever converter the backing Retrofit was
 * built with.
 */
package com.galriro.hover.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.google.gson.JsonObject;
import com.galriro.hover.network.request.DeleteRequestBody;
import com.galriro.hover.network.request.UploadCheckBody;
import com.galriro.hover.network.response.HoverSession;
import com.galriro.hover.network.response.MemoryResponseBody;
import com.galriro.hover.network.response.NoneResponseBody;
import com.galriro.hover.network.response.UploadCheckResp;
import com.galriro.hover.network.response.UploadResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import retrofit2.Call;

import java.util.List;

public interface PlaneApi {

    /**
     * Paths start with a slash, so Retrofit resolves them against the host of the base URL and
     * drops any path segment the base URL carries.
     */
    @GET("/v1/memory")
    Call<MemoryResponseBody> getHoverMemory();

    @POST("/v1/resource/format/")
    Call<NoneResponseBody> formatHover();

    @GET("/v1/resource/session/")
    Call<List<HoverSession>> getMediasFromHover();

    /**
     * This method and the next two share one endpoint and differ only in the query parameters
     * sent. For example, sceneId 3 with filter false yields ?scene_id=3&downloaded=false.
     */
    @GET("/v1/resource/session/filter")
    Call<List<HoverSession>> getSessionsInScene(@Query("scene_id") int sceneId);

    @GET("/v1/resource/session/filter")
    Call<List<HoverSession>> getAllNotDownloadSessions(@Query("downloaded") boolean filter);

    @GET("/v1/resource/session/filter")
    Call<List<HoverSession>> getNotDownloadSessionsInScene(@Query("scene_id") int sceneId, @Query("downloaded") boolean filter);

    /**
     * The id is substituted into the path, so marking session 42 issues PUT
     * /v1/resource/session/42?downloaded=true.
     */
    @PUT("/v1/resource/session/{session_id}")
    Call<JsonObject> markDownloaded(@Path("session_id") long session_id, @Query("downloaded") boolean downloaded);

    /**
     * Uses the same path as getSpecialSession; only the has_meta header value tells the two
     * requests apart.
     */
    @GET("/v1/resource/session/{session_id}")
    @Headers("has_meta: true")
    Call<List<HoverSession>> getSpecialSessionWithMeta(@Path("session_id") long session_id);

    @GET("/v1/resource/session/{session_id}")
    @Headers("has_meta: false")
    Call<List<HoverSession>> getSpecialSession(@Path("session_id") long session_id);

    @Streaming
    @GET
    Call<ResponseBody> downloadMediaFile(@Url String url);

    /**
     * The Range header uses HTTP byte-range syntax; for example, "bytes=1024-" requests everything
     * from offset 1024 onward, which lets a partial download resume.
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadMediaFile(@Url String url, @Header("Range") String range);

    /**
     * The whole list is serialized as one request body by the Retrofit converter.
     */
    @POST("/v1/resource/delete/")
    Call<NoneResponseBody> deleteItemsOnHover(@Body List<DeleteRequestBody> deleteRequestBodyList);

    @POST("/otapkg/clean")
    Call<UploadResponse> uploadCleanPackage();

    @POST("/otapkg/brief")
    Call<UploadCheckResp> uploadCheck(@Body UploadCheckBody uploadCheckBody);

    /**
     * Offset and size travel as request headers rather than query parameters, with the long values
     * written as decimal strings.
     */
    @POST("/otapkg/upload")
    Call<UploadResponse> uploadPackage(@Header("uploadid") String uploadid, @Header("offset") long offset,
                                       @Header("size") long size, @Body RequestBody requestBody);

    @POST("/v1/resource/upload/")
    Call<UploadResponse> uploadItemsToHover(@Header("name") String name, @Header("size") long size,
                                            @Header("type") String type, @Header("replace") String replace,
                                            @Header("hide") String hide, @Body RequestBody requestBody);
}
