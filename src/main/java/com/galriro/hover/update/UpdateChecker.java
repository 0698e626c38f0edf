package com.galriro.hover.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galriro.core.network.request.CheckUpdateFirmRequest;
import com.galriro.core.network.response.CheckUpdateAppResponse;
import com.galriro.core.network.response.CheckUpdateFirmResponse;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Preferences;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.hover.R;
import com.galriro.hover.view.fragments.DownloadBackgroundFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpdateChecker {
    private static final String TAG = UpdateChecker.class.getSimpleName();

    private AppUpdater updater;
    private Context context;
    private String latestVersion;
    private String latestHash;
    private long latestSize;
    private String downloadUrl;
    private Call<CheckUpdateAppResponse> appCall;
    private Call<CheckUpdateFirmResponse> firmCall;
    private DownloadBackgroundFragment fragment;
    private boolean checked = false;

    /**
     * Constructor
     *
     * @param context Context of caller.
     * @param updater AppUpdater used to call app updater callbacks.
     */
    UpdateChecker(Context context, AppUpdater updater) {
        this.context = context;
        this.updater = updater;
    }

    /**
     * Gets latest version of the app.
     *
     * @return Version string.
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Gets download URL of the latest app version.
     *
     * @return Download URL.
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Gets latest version's hash value so downloaded app can be checked for integrity.
     *
     * @return Hex string of latest version hash value.
     */
    String getLatestHash() {
        return latestHash;
    }

    /**
     * Gets value indicating if the app update is checked, i.e. if this checker object can be used.
     *
     * @return true if app update checked; false otherwise.
     */
    Boolean isChecked() {
        return checked;
    }

    public void cancelRequests() {
        if (appCall != null)
            appCall.cancel();
        if (firmCall != null)
            firmCall.cancel();
    }

    /**
     * Returns if an app update check is due, based on the last check time.
     *
     * @return true if update check is due; false otherwise.
     */
    boolean isCheckDue() {
        long diff = System.currentTimeMillis() -
                Preferences.getLong(context, "last_upadte_hint_time_new",
                        0);

        // One week in milliseconds
        return diff > 604800000L;
    }

    /**
     * Set fragment for callback
     *
     * @param fragment fragment inform UI update
     */
    public void setFragment(DownloadBackgroundFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Check if a new app update is available by communicating with the server.
     */
    void checkAppUpdate() {
        // Cancels any outstanding request
        if (appCall != null)
            appCall.cancel();

        // Constructs a new call using current API endpoint
        appCall = RetrofitInstance.checkUpdateApp();

        // Checks if there is a new app update on server
        appCall.enqueue(new Callback<CheckUpdateAppResponse>() {
            @Override
            public void onResponse(Call<CheckUpdateAppResponse> call, Response
                    <CheckUpdateAppResponse> response) {
                if (response.body() != null && response.body().getSize() !=
                        0) {
                    CheckUpdateAppResponse appResponse = response.body();
                    latestSize = appResponse.getSize();
                    latestVersion = appResponse.getVersion();
                    checked = true;
                    latestVersion = appResponse
                            .getVersion();
                    latestHash = appResponse
                            .getHash();
                    latestSize = appResponse
                            .getSize();
                    downloadUrl = appResponse
                            .getDownload();
                    updater.onAppVersionChecked();
                } else if (fragment != null) {
                    fragment.hideLoadingDialog();
                    Toast.makeText(context, R.string.check_update_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CheckUpdateAppResponse> call, Throwable t) {
                if (fragment != null) {
                    fragment.hideLoadingDialog();
                    Toast.makeText(context, R.string.check_update_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Check if a new firmware is available by communicating with the server.
     */
    void checkFirmwareUpdate() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        final String latestVersion = sp.getString("key_latest_hover_firmware_version", null);
        Log.d(TAG, "checkFirmwareUpdate:" + latestVersion);
        if (latestVersion != null) {
            // Cancels any outstanding request
            if (firmCall != null)
                firmCall.cancel();

            // Constructs a new call using current API endpoint
            firmCall = RetrofitInstance.checkUpdateFirm
                    (new CheckUpdateFirmRequest(context, CommonUtils.getAppVersionName(context),
                            latestVersion));

            // Checks if there is a new firmware on server
            firmCall.enqueue(new Callback<CheckUpdateFirmResponse>() {

                @Override
                public void onResponse(Call<CheckUpdateFirmResponse> call, Response
                        <CheckUpdateFirmResponse> response) {
                    Log.d(TAG, "do CheckUpdate response:" + response.code());
                    if (response.body() != null && response.body().getSize() !=
                            0) {
                        CheckUpdateFirmResponse firmwareResponse = response
                                .body();
                        String json = new Gson().toJson(firmwareResponse);
                        //Store new version info if new version exists
                        String version = firmwareResponse.getVersion();
                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("key_new_version_change_logs", json);
                        editor.putString("key_latest_hover_firmware_version_new",
                                version);
                        editor.apply();
                        Log.d(TAG, "do CheckUpdate version-new:" + version);

                        // analytics
                        HoverAnalytics.getInstance(context)
                                .onUpgradeVersionComparing(latestVersion, version, 1);
                    } else {
                        // analytics
                        HoverAnalytics.getInstance(context)
                                .onUpgradeVersionComparing(latestVersion, latestVersion, 2);
                    }
                    checked = true;
                }

                @Override
                public void onFailure(Call<CheckUpdateFirmResponse> call, Throwable t) {
                    // Don't do anything on network failure
                }
            });
        }
    }
}
