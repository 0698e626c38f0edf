package com.galriro.core.network.api;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.network.request.DeleteRequestBody;
import com.galriro.core.network.request.UploadCheckBody;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.network.response.MemoryResponseBody;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.response.UploadCheckResp;
import com.galriro.core.network.response.UploadResponse;

import java.util.List;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The drone's HTTP media server (Hosts.droneUrl()). Every path starts with a slash, so it resolves
 * from the host's root.
 */
public interface PlaneApi {

    @GET("/v1/memory")
    Call<MemoryResponseBody> getHoverMemory();

    @POST("/v1/resource/format/")
    Call<NoneResponseBody> formatHover();

    @GET("/v1/resource/session/")
    Call<List<HoverSession>> getMediasFromHover();

    @GET("/v1/resource/session/{session_id}")
    Observable<List<HoverSession>> getSession(@Path("session_id") long sessionId);

    @GET("/v1/resource/session/{session_id}")
    @Headers("has_meta: true")
    Call<List<HoverSession>> getSpecialSessionWithMeta(@Path("session_id") long sessionId);

    @GET("/v1/resource/session/{session_id}")
    @Headers("has_meta: false")
    Call<List<HoverSession>> getSpecialSession(@Path("session_id") long sessionId);

    /** Sets the drone's downloaded flag of one session. */
    @PUT("/v1/resource/session/{session_id}")
    Call<ResponseBody> markDownloaded(@Path("session_id") long sessionId, @Query("downloaded") boolean downloaded);

    /** The drone's record of one media file, by its name. */
    @GET("/v1/resource/media/{name}")
    Observable<DbAlbumMedia> getMediaInfo(@Path("name") String name);

    @POST("/v1/resource/delete/")
    Call<NoneResponseBody> deleteItemsOnHover(@Body List<DeleteRequestBody> deleteRequestBodyList);

    /** Uploads a file to the drone; name, size, type, replace and hide travel as headers. */
    @POST("/v1/resource/upload/")
    Call<UploadResponse> uploadItemsToHover(@Header("name") String name, @Header("size") long size,
                                            @Header("type") String type, @Header("replace") String replace,
                                            @Header("hide") String hide, @Body RequestBody requestBody);

    /** Announces a firmware package; the answer says whether and from where to upload it. */
    @POST("/otapkg/brief")
    Call<UploadCheckResp> uploadCheck(@Body UploadCheckBody uploadCheckBody);

    /** Uploads one chunk of the announced firmware package. */
    @POST("/otapkg/upload")
    Call<UploadResponse> uploadPackage(@Header("uploadid") String uploadId, @Header("offset") long offset,
                                       @Header("size") long size, @Body RequestBody requestBody);

    @POST("/otapkg/clean")
    Call<UploadResponse> uploadCleanPackage();
}
