/*
 * Checks a server for newer firmware and downloads it in the background. checkUpdate sends the
 * request only on Wi-Fi, with a known firmware version, and more than a day after the last check
 * that found an update. A reply with a non-zero size stores the update details in the
 * "update_data" preferences and goes on to autoDownloadFirmware. That method enqueues a Wi-Fi-only
 * DownloadManager job unless one is already recorded or a matching file is already on disk.
 * hasPendingUpdate and shouldShowDoubleAlert later read the same stored data.
 */
package com.galriro.hover.control.support;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.table.DownloadTaskTable;
import com.galriro.core.network.request.CheckUpdateFirmRequest;
import com.galriro.core.network.response.CheckUpdateFirmResponse;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.newui.home.HomeActivity;

import java.io.File;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FirmwareUpdater {

    private static final String TAG = FirmwareUpdater.class.getSimpleName();

    /**
     * Every value goes into the "update_data" file. apply writes in the background, and the values
     * are visible to readers in this process right away.
     */
    public static void saveUpdateData(long size, long checkTime, String fileName, String currentSoft, String latestSoft, String hash, String url) {
        SharedPreferences sharedPreferences = BaseApplication.getAppContext().getSharedPreferences("update_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("com.galriro.hover.view.fragments.size", size);
        editor.putLong("com.galriro.hover.update.check_time", checkTime);
        editor.putString("com.galriro.hover.view.fragments.file_name", fileName);
        editor.putString("com.galriro.hover.view.fragments.from_version", currentSoft);
        editor.putString("com.galriro.hover.view.fragments.package_version", latestSoft);
        editor.putString("com.galriro.hover.view.fragments.hash", hash);
        editor.putString("com.galriro.hover.view.fragments.url", url);
        editor.apply();
    }

    private static void autoDownloadFirmware(Context context, String fileName, String latest, String hash, String url, long size) {
        //判断是否开启了自动下载
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        // This is true when the user has never set the preference.
        boolean autoDownload = appPreferences.getBoolean("key_download_background", true);

        SharedPreferences sharedPreferences = BaseApplication.getAppContext().getSharedPreferences("update_data", Context.MODE_PRIVATE);
        // Holds -1 when no download has been recorded. startDownload writes the id this method
        // checks here.
        long id = sharedPreferences.getLong("com.galriro.hover.view.fragments.download_reference", -1);

        //判断是否已经存在下载任务，再判断本地是否已经有最新版本，如果有直接退出，如果没有，自动下载
        if (autoDownload && !DownloadTaskTable.exists(context, id) && !isLocalFirmwareValid(fileName, latest, hash, size)) {
            startDownload(context, fileName, latest, url);
        }
    }

    //检查服务器最新版本和file的版本是否一致，size和file的大小是否一致，文件的md5和file的md5是否一致，return true：本地已存在
    private static boolean isLocalFirmwareValid(String fileName, String latest, String hash, long size) {
        //读取file和服务器的版本来对比
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        // The local version and file name come from the default preferences, not from the
        // arguments, and fileName is used only in the log. If no file exists, the size is taken as
        // 0 and the size check fails.
        String localFirVersion = appPreferences.getString("key_latest_firmware_version", null);
        String localFirName = appPreferences.getString("key_latest_firmware_file", null);
        File localfirmwareFile = new File(FirmwareUpdateManager.getDownloadDir() + localFirName); //检查本地文件
        long localFileSize = localfirmwareFile.exists() ? localfirmwareFile.length() : 0;
        Log.d(TAG, "checkLocalFirmware server/local:" + latest + " --> " + localFirVersion + ",  " + size + "  -->  " + localFileSize + ",  " + fileName + "  -->  " + localFirName);

        // Example: the server says version "A", a hash, and size 5000. The stored version is "A"
        // and the file holds 5000 bytes, so the MD5 is computed and compared. A null version or
        // hash, or a size of 0 or less, gives false.
        if (latest != null && hash != null && size > 0) {
            if (!latest.equals(localFirVersion) || size != localFileSize) {
                return false;
            }
            // The file is hashed only after the cheaper version and size checks pass.
            String localFileHash = CommonUtils.getFileMd5(FirmwareUpdateManager.getDownloadDir() + localFirName);
            Log.d(TAG, "checkLocalFirmware server/local:" + hash + ", " + localFileHash);

            if (localFileHash.equals(hash)) {
                return true;
            }
        }
        return false;
    }

    private static void startDownload(Context context, String fileName, String latestFirName, String downloadUrl) {
        //删除旧版本的升级包
        File configFile = new File(FirmwareUpdateManager.getDownloadDir() + fileName);
        if (configFile.exists()) {
            configFile.delete();
        }

        //开始下载
        DownloadManager downloadManager = (DownloadManager) BaseApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The download runs only on Wi-Fi and shows no notification.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationUri(Uri.fromFile(new File(FirmwareUpdateManager.getDownloadDir() + fileName)));
        long id = downloadManager.enqueue(request);

        // The task row and the stored id make the next autoDownloadFirmware call skip enqueueing
        // the same download again.
        DownloadTaskTable.insert(context, id, System.currentTimeMillis(), fileName, latestFirName);

        SharedPreferences sharedPreferences = BaseApplication.getAppContext().getSharedPreferences("update_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("com.galriro.hover.view.fragments.download_reference", id);
        editor.apply();
    }

    /**
     * Asks the server only when on Wi-Fi, when the current firmware version is known, and when
     * more than one day (86,400,000 ms) has passed since the last check that found an update.
     */
    public static void checkUpdate(final Context context) {
        long checkTime = System.currentTimeMillis();
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        String firmwareInfo = appPreferences.getString("key_latest_hover_firmware_version", null);
        // This defaults to 0, so the first check always passes the interval test. It is written
        // only when a reply reports an update, and onFailure does nothing, so a failed request is
        // retried on the next call.
        long lastCheckTime = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getLong("last_firmware_upadte_hint_time_new", 0);
        Log.d(TAG, "do CheckUpdate :" + lastCheckTime);

        Log.d(TAG, "check params :" + "app=" + CommonUtils.getAppVersionName(context) + ",firm=" + firmwareInfo);
        // This is a final copy so the anonymous callback can read it.
        final String finalFirmwareVersion = firmwareInfo;

        // wifi、固件版本不为空、检查间隔大于1天
        if (isWifiConnected() && finalFirmwareVersion != null && (checkTime - lastCheckTime) > 86400000L) {
            CheckUpdateFirmRequest updateFirmRequest = new CheckUpdateFirmRequest(context, CommonUtils.getAppVersionName(context), firmwareInfo);

            Call<CheckUpdateFirmResponse> call = RetrofitInstance.checkUpdateFirm(updateFirmRequest);
            call.enqueue(new Callback<CheckUpdateFirmResponse>() {
                @Override
                public void onResponse(Call<CheckUpdateFirmResponse> call, Response<CheckUpdateFirmResponse> response) {
                    Log.d(TAG, "do CheckUpdate response:" + response.code());
                    // A missing body or a size of 0 means no update. Analytics then gets the same
                    // version as both the old and the new version.
                    if (response.body() != null && response.body().getSize() != 0) {
                        CheckUpdateFirmResponse body = response.body();
                        long size = body.getSize();
                        String latest = body.getVersion();
                        String url = body.getUrl();
                        // The local file name is the last path segment of the download URL.
                        String fileName = CommonUtils.getLastPathSegment(url);
                        String hash = body.getHash();
                        // This shadows the outer checkTime with the time the reply arrived.
                        long checkTime = System.currentTimeMillis();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("last_firmware_upadte_hint_time_new", checkTime);
                        editor.apply();
                        saveUpdateData(size, checkTime, fileName, finalFirmwareVersion, latest, hash, url);
                        autoDownloadFirmware(context, fileName, latest, hash, url, size);
                        HoverAnalytics.getInstance(context).onUpgradeVersionComparing(finalFirmwareVersion, latest, 1);
                    } else {
                        HoverAnalytics.getInstance(context).onUpgradeVersionComparing(finalFirmwareVersion, finalFirmwareVersion, 2);
                    }
                }

                @Override
                public void onFailure(Call<CheckUpdateFirmResponse> call, Throwable t) {

                }
            });
        }
    }

    /**
     * True only when the target version differs from the stored current version and the local file
     * passes isLocalFirmwareValid. Example: current "A" and target "B" with a valid file gives
     * true, while current "B" and target "B" gives false without touching the file.
     */
    public static boolean hasPendingUpdate() {
        SharedPreferences sharedPreferences = BaseApplication.getAppContext().getSharedPreferences("update_data", Context.MODE_PRIVATE);
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        //比较本地版本，决定是否更新
        String latestFirmwareVersion = appPreferences.getString("key_latest_hover_firmware_version", null);
        String toFirmwareVersion = sharedPreferences.getString("com.galriro.hover.view.fragments.package_version", null);
        String fileName = sharedPreferences.getString("com.galriro.hover.view.fragments.file_name", null);
        String hash = sharedPreferences.getString("com.galriro.hover.view.fragments.hash", null);
        long size = sharedPreferences.getLong("com.galriro.hover.view.fragments.size", 0L);
        if (latestFirmwareVersion != null && toFirmwareVersion != null && !toFirmwareVersion.equals(latestFirmwareVersion)) {
            return isLocalFirmwareValid(fileName, toFirmwareVersion, hash, size);
        }
        return false;
    }

    /**
     * Example: from "fw-1.4-r1" to "fw-1.5-r2" parses to [1,4] and [1,5], which gives true.
     * Two-part 1.x versions below 1.5 going to 1.5 or later, or to a major version above 1, give
     * true. Any other pair gives false.
     */
    public static boolean shouldShowDoubleAlert() {
        SharedPreferences sharedPreferences = BaseApplication.getAppContext().getSharedPreferences("update_data", Context.MODE_PRIVATE);
        String before = sharedPreferences.getString("com.galriro.hover.view.fragments.from_version", null);
        String latest = sharedPreferences.getString("com.galriro.hover.view.fragments.package_version", null);
        Log.d(TAG, "showDoubleAlert:" + before + " --> " + latest);
        if (!isValidVersion(before) || !isValidVersion(latest))
            return false;

        int[] beforeArray, latestArray;
        beforeArray = parseVersion(before);
        latestArray = parseVersion(latest);

        // Both versions must have exactly two numeric parts before the major and minor rules are
        // checked.
        if (beforeArray == null || latestArray == null || (beforeArray.length != 2 || beforeArray.length != latestArray.length)
                || beforeArray[0] != 1 || beforeArray[1] >= 5 || (latestArray[0] <= 1 && latestArray[1] < 5)) {
            return false;
        }

        return true;
    }

    private static boolean isValidVersion(String v) {
        // The string needs more than 7 characters and at least two '-' signs, because the first
        // and last index must differ. "fw-1.4-r1" passes, and "fw-1.4" fails.
        return !(v == null || v.length() <= 7 || v.indexOf("-") == v.lastIndexOf("-"));
    }

    /**
     * 解析固件号，取首尾 "-" 之间的部分，. 分隔 如  1.5
     */
    private static int[] parseVersion(String v) {
        // Takes the text between the first and last '-' and parses each dot-separated part as an
        // int. "fw-1.4-r1" gives [1,4]. Any part that is not a number, including an empty part
        // from "1..4", makes the result null.
        int[] soft = null;

        try {
            v = v.substring(v.indexOf("-") + 1, v.lastIndexOf("-"));
            Log.d(TAG, "parseSoftVersion:" + v);
            String[] softs = v.split("\\.");

            soft = new int[softs.length];

            for (int i = 0; i < softs.length; i++) {
                Log.d(TAG, "parseSoftVersion:" + softs[i]);
                soft[i] = Integer.parseInt(softs[i]);
            }
        } catch (Exception e) {
            soft = null;
        }

        return soft;
    }

    //wifi是否连接
    private static boolean isWifiConnected() {
        // Gives false when there is no ConnectivityManager, no active network, the network is
        // unavailable, or the active network is not Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        }
        return false;
    }

    //24小时检查一次
    public static boolean shouldCheckUpdate() {
        // Uses the key from HomeActivity, not the key checkUpdate uses, and this method writes
        // nothing. If the key was never stored, the default of 0 makes it return true.
        long interval = System.currentTimeMillis() - Preferences.getLong(BaseApplication.getAppContext(), HomeActivity.Companion.getLastCheckTimeKey(), 0L);
        return interval > 24 * 60 * 60 * 1000L;
    }
}
