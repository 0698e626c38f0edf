/*
 * Asks the update service whether a package exists for the drone's current firmware version, and
 * on an answer with a nonzero size writes its details into the update_data preferences. The
 * request runs asynchronously through Retrofit's enqueue, so update returns at once and the
 * preferences change later, in the callback.
 */
package com.galriro.core.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.core.network.request.CheckUpdateRequest;
import com.galriro.core.network.response.CheckUpdateResponse;
import com.galriro.core.util.CommonUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * For firmware the app can still upgrade (HoverController asks once a connection), briefs the
 * update service with the drone's version and keeps the package it names, from which version
 * and to which, in the "update_data" preferences that the app's firmware update reads.
 */
public class ConfigUpdater {

    public static void update(final Context context) {
        String firmware = HoverController.getInstance(context).getFirmwareVersion();
        BaseApplication.getAppComponent().getUpdateApi().checkUpdate(new CheckUpdateRequest(firmware))
                .enqueue(new Callback<CheckUpdateResponse>() {
                    @Override
                    public void onResponse(Call<CheckUpdateResponse> call, Response<CheckUpdateResponse> response) {
                        CheckUpdateResponse body = response.body();
                        // A null body or a size of 0 means no package, and the stored values are
                        // then left as they were, not cleared.
                        if (body != null && body.getSize() != 0) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("update_data", Context.MODE_PRIVATE).edit();
                            editor.putLong("com.galriro.hover.view.fragments.size", body.getSize());
                            // check_time records when this answer arrived, in epoch milliseconds.
                            editor.putLong("com.galriro.hover.update.check_time", System.currentTimeMillis());
                            editor.putString("com.galriro.hover.view.fragments.file_name", CommonUtils.getLastPathSegment(body.getUrl()));
                            editor.putString("com.galriro.hover.view.fragments.from_version", body.getFromVersion());
                            editor.putString("com.galriro.hover.view.fragments.package_version", body.getVersion());
                            editor.putString("com.galriro.hover.view.fragments.hash", body.getHash());
                            editor.putString("com.galriro.hover.view.fragments.url", body.getUrl());
                            // apply commits all seven keys as one batch in memory and writes them
                            // to disk in the background, so the callback does not block.
                            editor.apply();
                        }
                    }

                    // Network failures are ignored, so the preferences keep whatever an earlier
                    // check stored.
                    @Override
                    public void onFailure(Call<CheckUpdateResponse> call, Throwable t) {
                    }
                });
    }
}
