/*
 * Static helpers that take the API services from the application component once and forward calls
 * to them, mostly returning unexecuted Calls for the caller to run. markSessionDownloaded differs:
 * it enqueues its request itself and only logs the outcome.
 */
package com.galriro.hover.network;

import android.util.Log;

import okhttp3.ResponseBody;

import com.google.gson.JsonObject;
import com.galriro.core.BaseApplication;
import com.galriro.hover.HoverApplication;
import com.galriro.hover.newui.model.SocialHub;
import com.galriro.hover.util.Logger;
import com.galriro.hover.network.response.HoverSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class RequestManager {

    public final static String TAG = RequestManager.class.getSimpleName();

    /**
     * These are set when the class is first initialized, so BaseApplication's component has to be
     * available before any method here is first used.
     */
    private static HoverApi sHoverApi = BaseApplication.getAppComponent().getHoverApi();
    private static PlaneApi sPlaneApi = BaseApplication.getAppComponent().getPlaneApi();
    private static UpdateApi sUpdateApi = BaseApplication.getAppComponent().getUpdateApi();

    public static Call<ResponseBody> downloadMediaFile(String fileUrl) {
        return sPlaneApi.downloadMediaFile(fileUrl);
    }

    public static Call<ResponseBody> downloadMediaFile(String fileUrl, String range) {
        return sPlaneApi.downloadMediaFile(fileUrl, range);
    }

    public static Call<List<HoverSession>> getNotDownloadSessionInScene(int scenes) {
        // Fixes the downloaded filter to false for the given scene id.
        return sPlaneApi.getNotDownloadSessionsInScene(scenes, false);
    }

    public static Call<List<SocialHub>> getSocialHubData(String latitude, String longitude, String locale) {
        return sHoverApi.getSocialHubs(latitude, longitude, locale);
    }

    public static Call<List<HoverSession>> getSpecialSession(long session_id) {
        return sPlaneApi.getSpecialSession(session_id);
    }

    public static Call<List<HoverSession>> getSpecialSessionWithMeta(long session_id) {
        return sPlaneApi.getSpecialSessionWithMeta(session_id);
    }

    public static void markSessionDownloaded(long session_id) {
        // The caller gets nothing back, so the outcome is visible only through the log lines
        // below.
        sPlaneApi.markDownloaded(session_id, true).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // isSuccessful covers 2xx status codes. Any other status still arrives here and is
                // logged as an error response, while onFailure handles requests that got no usable
                // response.
                if (response.raw().isSuccessful()) {
                    Logger.log(TAG, "markSessionDownloaded onResponse: " + response.raw().message());
                } else {
                    Logger.log(TAG, "markSessionDownloaded onResponse(error): " + response.raw().message());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e(TAG, "markSessionDownloaded onFailure: ", t);
            }
        });
    }
}
