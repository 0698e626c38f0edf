/*
 * Retrofit calls for session data: every session, the sessions not yet downloaded, and one session
 * looked up by the id placed in the path.
 */
package com.galriro.hover.network;

import com.galriro.hover.newui.model.Session;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.Call;

import java.util.ArrayList;

public interface MediaApi {

    /**
     * 获取所有session的信息
     */
    @GET("/session/")
    Call<ArrayList<Session>> getAllSessions();

    /**
     * Retrofit appends the query arguments after the fixed filter, as in
     * ?is_downloaded=0&scene=a&skip=0&take=10.
     */
    @GET("/session/?is_downloaded=0")
    Call<ArrayList<Session>> getNotDownloadSessions(@Query("scene") String scene, @Query("skip") String skip, @Query("take") String take);

    /**
     * 获取某个session的信息
     */
    @GET("/session/{session_id}")
    Call<ArrayList<Session>> getSpecialSession(@Path("session_id") String sessionId);


}
