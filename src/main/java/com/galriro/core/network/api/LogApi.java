package com.galriro.core.network.api;

import com.galriro.core.network.response.HoverLogResponse;
import com.galriro.core.network.response.HoverLogSizeResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The drone's log server (Hosts.droneLogUrl()). Every call returns a plain Call.
 */
public interface LogApi {

    /** The drone's logs, optionally zipped and with pictures. */
    @GET("/v1/log")
    Call<List<HoverLogResponse>> getHoverLog(@Query("zip") boolean zip, @Query("need_pic") boolean needPic);

    /** The total size of the drone's logs. */
    @GET("/v1/log/size")
    Call<HoverLogSizeResponse> getHoverLogSize();
}
