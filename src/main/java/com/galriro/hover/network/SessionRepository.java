/*
 * Wraps session and media calls to the plane API in static methods. The fetch methods return Calls
 * or Observables that have not run yet, for the caller to execute. markSessionDownloaded sends its
 * own request and records the result locally through MediaManager and an app event.
 */
package com.galriro.hover.network;

import android.util.Log;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.util.Logger;
import com.galriro.core.network.api.HoverApi;
import com.galriro.core.network.api.PlaneApi;
import com.galriro.core.network.api.UpdateApi;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.BaseApplication;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.KeyValue;
import com.galriro.hover.media.MediaManager;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SessionRepository {

    public static final String TAG = SessionRepository.class.getSimpleName();

    /**
     * These fields are set when the class is first loaded, so the application component must
     * already exist by that point.
     */
    private static HoverApi hoverApi = BaseApplication.getAppComponent().getHoverApi();
    private static PlaneApi planeApi = BaseApplication.getAppComponent().getPlaneApi();
    private static UpdateApi updateApi = BaseApplication.getAppComponent().getUpdateApi();

    public static Call<List<HoverSession>> fetchSpecialSession(long sessionId) {
        return planeApi.getSpecialSession(sessionId);
    }

    public static Call<List<HoverSession>> fetchSpecialSessionWithMeta(long sessionId) {
        return planeApi.getSpecialSessionWithMeta(sessionId);
    }

    public static Observable<List<HoverSession>> fetchSession(long sessionId) {
        return planeApi.getSession(sessionId);
    }

    public static void markSessionDownloaded(final long sessionId) {
        // A session that is already marked locally is not sent again, so repeated calls don't
        // reach the server.
        if (MediaManager.isSessionMarked(sessionId)) {
            Log.d(TAG, "markSessionDownloaded: " + sessionId + " was marked");
        } else {
            final Call<ResponseBody> call = planeApi.markDownloaded(sessionId, true);
            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Any HTTP response marks the session locally, including an error code, and
                    // publishes it under the add_new_session key.
                    MediaManager.markSession(sessionId);
                    AppEvents.publishKeyValue(new KeyValue("add_new_session", sessionId));
                    if (response.isSuccessful()) {
                        Logger.log(TAG, "markSessionDownloaded onResponse: " + sessionId + "-" + response.code());
                    } else {
                        Logger.log(TAG, "markSessionDownloaded onResponse(error): " + sessionId + "-" + response.code());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Nothing is marked on a network failure, so the next markSessionDownloaded
                    // call for this session sends the request again.
                    Log.e(TAG, "markSessionDownloaded onFailure: " + sessionId, t);
                }
            });
        }
    }

    public static Observable<DbAlbumMedia> fetchMediaInfo(String fileName) {
        return planeApi.getMediaInfo(fileName);
    }
}
