/*
 * Drives a four-step firmware update for a connected hover device: a remote version check, a
 * package download through the system download manager, a wait for the device, then a resumable
 * upload followed by install status reports. The integer updateStatus (1 to 5) ties the steps
 * together; dispatchStatus routes it to the matching initXxxStep, which reports it to the
 * MediaPanelListener. restoreState and saveState persist the check result and status in the
 * "update_data" preferences so the flow can resume after a restart. A single UpdateHandler runs
 * three polling loops (download progress, device connection, remote check) keyed by message codes
 * 0, 1 and 2. Device replies arrive through onMessage as byte frames and drive the upload check,
 * the upload itself and the success or error alerts.
 */
package com.galriro.hover.control.support;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.table.DownloadTaskTable;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.network.request.CheckUpdateFirmRequest;
import com.galriro.core.network.request.UploadCheckBody;
import com.galriro.core.network.response.CheckUpdateFirmResponse;
import com.galriro.core.network.response.UploadCheckResp;
import com.galriro.core.network.response.UploadResponse;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.tutorial.FlagHolder;
import com.galriro.core.util.Preferences;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.network.ProgressFileRequestBody;
import com.galriro.hover.network.ProgressListener;
import com.galriro.hover.view.fragments.UpdateFirmwareFragment;
import com.galriro.hover.view.fragments.UpdateFourthStepFragment;
import com.galriro.hover.view.fragments.UpdateSecondStepFragment;
import com.galriro.hover.view.fragments.UpdateThirdStepFragment;
import com.galriro.hover.view.fragments.callbacks.MediaActionListener;
import com.galriro.hover.view.fragments.callbacks.MediaPanelListener;

import java.io.File;
import java.text.DecimalFormat;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 固件更新主流程
 */
public class FirmwareUpdateManager implements HoverController.HoverResponseListener {
    private static final String TAG = FirmwareUpdateManager.class.getSimpleName();
    private UpdateThirdStepFragment thirdStepFragment;
    private Call<UploadResponse> uploadCall;
    private String packageHash;
    private String packageVersion;
    private String firmwareVersion;
    private long firmwareSize;
    /**
     * Time of the last successful remote check in epoch milliseconds; restoreState trusts cached
     * package data only while it is under 24 hours old, and clearCheckTime resets it to 0 to force
     * that data to expire.
     */
    private long checkTime;
    private String fileName;
    private String downloadUrl;
    /**
     * Set once the first type -128 frame has triggered the precondition check, so later frames of
     * that type do nothing for the life of this manager.
     */
    private boolean hoverVersionNotified;
    /**
     * Set by the first type -121 frame; after that, type 122 frames are logged but their codes no
     * longer raise alerts or finish the install.
     */
    private boolean upgradeCodeReceived;
    private MediaActionListener updateView;
    private UpdateSecondStepFragment secondStepFragment;
    UpdateFirmwareFragment firmwareFragment;
    UpdateFourthStepFragment fourthStepFragment;
    Call<CheckUpdateFirmResponse> checkUpdateCall;
    RequestBody uploadBody;
    /**
     * True once the package has reached the device and upgradeHover has been called;
     * onConnectionChanged uses it to tell a finished upload (go to 5) from an interrupted one
     * (drop back to 3).
     */
    boolean uploadFinished = false;
    /**
     * DownloadManager id of the current package download, or -1 when there is none; it also keys
     * the rows in DownloadTaskTable.
     */
    private long downloadReference = -1;
    /**
     * Step number: 1 check, 2 download, 3 wait for device, 4 upload, 5 finished. It starts at 1,
     * and restoreState, the initXxxStep methods, connection changes and device error codes move
     * it.
     */
    private int updateStatus = 1;
    /**
     * Set by resume when the saved step is 2 but the package file is gone, so the next
     * initSecondStep shows the download-failed state once and clears it.
     */
    private boolean pendingUpload = false;
    /**
     * Stops the remote-check loop (message 2) when true; set by release and after any remote
     * response with a body or none, cleared by attachUpdateView.
     */
    boolean destroyed = false;
    private boolean secondStepShown = false;
    /**
     * True only after verifyLocalFirmware matched a stored file by version, size and MD5;
     * uploadPackage then sends localFileName instead of fileName.
     */
    private boolean localFileReady = false;
    private String localFileName = null;
    private boolean thirdStepShown = false;
    /**
     * Remembers that one bodiless upload-check reply already triggered a server-side clean, so a
     * second bodiless reply in a row ends in the failed state instead of looping.
     */
    private boolean uploadCleanDone = false;
    /**
     * Routes upload progress to the fourth-step fragment when only that one is attached, otherwise
     * to the firmware fragment.
     */
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(long bytesWritten, long contentLength) {
            if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                fourthStepFragment.updateProgress(bytesWritten, contentLength);
            } else {
                firmwareFragment.updateProgress(bytesWritten, contentLength);
            }
        }
    };
    HoverController droneLink;
    Context context;
    Handler handler;
    MediaPanelListener callback;

    /**
     * Gets the shared HoverController with the application context, then restores persisted state;
     * this constructor leaves callback null, so callback-based steps need the other constructor.
     */
    public FirmwareUpdateManager(Context context) {
        this.droneLink = HoverController.getInstance(BaseApplication.getAppContext());
        this.context = context;
        this.handler = new UpdateHandler();
        restoreState();
    }

    /**
     * Same setup as the other constructor but keeps the listener that the initXxxStep methods and
     * alerts report to.
     */
    public FirmwareUpdateManager(Context context, MediaPanelListener callback) {
        this.droneLink = HoverController.getInstance(BaseApplication.getAppContext());
        this.context = context;
        this.callback = callback;
        this.handler = new UpdateHandler();
        restoreState();
    }

    /**
     * Rebuilds updateStatus from persisted data. Within 24 hours of the last check the cached
     * package data is reloaded; otherwise it is cleared and only the last known device version is
     * kept.
     */
    private void restoreState() {
        SharedPreferences preferences = context.getSharedPreferences("update_data", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        checkTime = preferences.getLong("com.galriro.hover.update.check_time", 0);
        long updateHintTime = Preferences.getLong(context, "last_firmware_upload_hint_time_new", 0);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. A checkTime of 0 always fails this test.
        if (now - checkTime < 86400000L) {
            firmwareVersion = preferences.getString("com.galriro.hover.view.fragments.from_version", null);
            firmwareSize = preferences.getLong("com.galriro.hover.view.fragments.size", 0);
            fileName = preferences.getString("com.galriro.hover.view.fragments.file_name", null);
            packageVersion = preferences.getString("com.galriro.hover.view.fragments.package_version", null);
            packageHash = preferences.getString("com.galriro.hover.view.fragments.hash", null);
            downloadReference = preferences.getLong("com.galriro.hover.view.fragments.download_reference", -1);
            downloadUrl = preferences.getString("com.galriro.hover.view.fragments.url", null);
            String version = droneLink.getFirmwareVersion();
            // With the device connected, a version different from the cached one means the cached
            // package is for another version, so the flow restarts at step 1 with the live
            // version.
            if (droneLink.isConnected() && version != null) {
                if (!version.equals(firmwareVersion)) {
                    firmwareVersion = version;
                    updateStatus = 1;
                } else {
                    // Step 3 is restored only if a matching local file exists and the package is
                    // newer than the device firmware; otherwise step 1.
                    if (verifyLocalFirmware() && VersionUtils.isGreaterVersion(packageVersion, firmwareVersion)) {
                        updateStatus = 3;
                    } else {
                        updateStatus = 1;
                    }
                }
            } else {
                // Offline, the saved step is kept only if it is 2, 3 or 4; a 1 or 5 leaves the
                // default 1, but a live download record still forces step 2.
                int currentStatus = preferences.getInt("com.galriro.hover.view.fragments.current_status", 1);
                if (currentStatus > 1 && currentStatus < 5) {
                    updateStatus = currentStatus;
                }
                if (DownloadTaskTable.exists(context, downloadReference)) {
                    updateStatus = 2;
                }
                // fall back to last known version
                if (firmwareVersion == null) {
                    // No cached version, so the last version stored in the default preferences is
                    // used; it can still be null, which initFirstStep treats as never connected.
                    SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
                    firmwareVersion = defaultSp.getString("key_latest_hover_firmware_version", null);
                }
            }
        } else {
            SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
            firmwareVersion = defaultSp.getString("key_latest_hover_firmware_version", null);

            // Expired cache: drop all package and download fields so no stale download id or hash
            // is reused.
            clearLocalState();
        }

        // 300000 ms is five minutes. An upload hint written less than five minutes ago forces step
        // 4 whatever the earlier branches chose; showRetryableError resets that time to 0 to
        // prevent this.
        if (now - updateHintTime < 300000L) {
            updateStatus = 4;
        }

        // Any step past 1 needs the package on disk. Without it the flow restarts at step 1, and a
        // leftover download is cancelled and its table row deleted so a new one can start.
        if (updateStatus != 1 && !hasDownloadedPackage()) {
            updateStatus = 1;
            if (hasDownloadRecord()) {
                CommonUtils.cancelDownload(context, downloadReference);
                DownloadTaskTable.deleteByReference(context, downloadReference);
            }
        }
    }

    /**
     * Resets the package description and download id but not firmwareVersion, checkTime or
     * updateStatus.
     */
    private void clearLocalState() {
        firmwareSize = 0;
        fileName = null;
        packageVersion = null;
        packageHash = null;
        downloadReference = -1;
        downloadUrl = null;
    }

    /**
     * Writes every field that restoreState reads back, under the same keys. Callers must call it
     * before the manager is dropped, because nothing else persists the check result except
     * clearCheckTime for the timestamp.
     */
    public void saveState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("update_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("com.galriro.hover.view.fragments.size", firmwareSize);
        edit.putLong("com.galriro.hover.update.check_time", checkTime);
        edit.putString("com.galriro.hover.view.fragments.file_name", fileName);
        edit.putString("com.galriro.hover.view.fragments.from_version", firmwareVersion);
        edit.putString("com.galriro.hover.view.fragments.package_version", packageVersion);
        edit.putLong("com.galriro.hover.view.fragments.download_reference", downloadReference);
        edit.putString("com.galriro.hover.view.fragments.hash", packageHash);
        edit.putInt("com.galriro.hover.view.fragments.current_status", updateStatus);
        edit.putString("com.galriro.hover.view.fragments.url", downloadUrl);
        edit.apply();
    }

    /**
     * Call when the screen returns. It flags a vanished download for initSecondStep and registers
     * this object for device events; release undoes the registration.
     */
    public void resume() {
        pendingUpload = false;
        // Step 2 with no file on disk: the download is logged as failed (code 2), any record is
        // cancelled, and pendingUpload makes the next second-step display show the failure.
        if (updateStatus == 2 && !hasDownloadedPackage()) {
            HoverAnalytics.getInstance(context).onUpgradePackageDownload(firmwareVersion, packageVersion, 2);
            pendingUpload = true;
            if (hasDownloadRecord()) {
                CommonUtils.cancelDownload(context, downloadReference);
                DownloadTaskTable.deleteByReference(context, downloadReference);
            }
        }
        droneLink.setResponseListener(this);
    }

    /**
     * Unregisters device events and stops the remote-check loop. Progress polls 0 and 1 are
     * stopped separately by detachSecondStep and detachThirdStep.
     */
    public void release() {
        droneLink.removeResponseListener(this);
        destroyed = true;
        handler.removeMessages(2);
    }

    @Override
    public void onConnectionChanged(boolean hasConnection) {
        // Only losing the connection matters, and only during step 4.
        if (!hasConnection) {
            Log.d(TAG, "onConnect:" + hasConnection);
            if (updateStatus == 4) {
                // The upload had finished, so the device going away is taken as the install taking
                // over: the active fragment is released on the handler thread and the step becomes
                // 5.
                if (uploadFinished) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadFinished = false;
                            if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                                fourthStepFragment.release();
                            } else {
                                firmwareFragment.release();
                            }
                            updateStatus = 5;
                        }
                    });
                } else {
                    // The upload had not finished, so the flow steps back to waiting for the
                    // device; no fragment is touched here.
                    updateStatus = 3;
                }
            }
        }
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public long getFirmwareSize() {
        return firmwareSize;
    }

    /**
     * Shows the UI for the current step. Step 5 and any other value do nothing, so a finished
     * update is not shown again from here.
     */
    public void dispatchStatus() {
        Log.d(TAG, "updateStatus:" + updateStatus);
        switch (updateStatus) {
            case 1:
                Log.d(TAG, "First Init");
                initFirstStep();
                break;
            case 2:
                Log.d(TAG, "Second Init");
                initSecondStep();
                break;
            case 3:
                Log.d(TAG, "Third Init");
                initThirdStep();
                break;
            case 4:
                Log.d(TAG, "Fourth Init");
                // Step 4 needs a live device; without one the third step is shown instead, and
                // initThirdStep moves updateStatus to 3.
                if (HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
                    initFourthStep();
                } else {
                    initThirdStep();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resets to step 1. A null firmwareVersion means no device version was ever recorded, so the
     * never-connected screen is shown instead of the check screen.
     */
    public void initFirstStep() {
        updateStatus = 1;
        if (firmwareVersion == null) {
            callback.onNeverConnected();
        } else {
            callback.onFirstStep();
        }
    }

    public void initSecondStep() {
        updateStatus = 2;
        callback.onSecondStep();
        // pendingUpload is consumed once here; if the fragment is not attached yet the notice is
        // dropped, not deferred.
        if (pendingUpload) {
            if (secondStepFragment != null) {
                secondStepFragment.showDownloadFailed();
            }
            pendingUpload = false;
        }
    }


    public void initThirdStep() {
        updateStatus = 3;
        callback.onThirdStep();
    }

    /**
     * Clears uploadFinished so a disconnect during this new upload attempt falls back to step 3
     * rather than being taken as a finished install.
     */
    public void initFourthStep() {
        Log.d(TAG, "initFourthStep: ");
        updateStatus = 4;
        callback.onFourthStep();
        uploadFinished = false;
    }

    /**
     * Runs on the handler thread after the device reports success (code 10 on type 122 or code 0
     * on type -121). Without a callback, the step is not set to 5.
     */
    private void notifyReadyToInstall() {
        if (callback != null) {
            updateStatus = 5;
            callback.onUpdateSuccessful();
        }
    }

    /**
     * Starts the remote check loop for a new view: clearing destroyed lets message 2 repeat every
     * second until a reply arrives or release is called.
     */
    public void attachUpdateView(MediaActionListener updateView) {
        Log.d(TAG, "checkUpdate");
        destroyed = false;
        this.updateView = updateView;
        // The no-internet state is set when there is no internet connection before the remote
        // check starts.
        this.updateView.showNoInternet(!CommonUtils.isInternetConnected(context));
        // The first check runs on the handler as message 2, which schedules itself again after
        // each call.
        handler.sendEmptyMessage(2);
    }

    /**
     * Asks the server for a package for the current app and device version. The loop calls this
     * every second, so it returns early while a request is still in flight.
     */
    private void checkUpdateRemote() {
        Log.d(TAG, "do CheckUpdate :" + firmwareVersion);
        // At most one check request is outstanding; the field is reset in both callbacks.
        if (checkUpdateCall != null) {
            return;
        }
        checkUpdateCall = RetrofitInstance.checkUpdateFirm(new CheckUpdateFirmRequest(context, CommonUtils.getAppVersionName(context), firmwareVersion));
        checkUpdateCall.enqueue(new Callback<CheckUpdateFirmResponse>() {
            @Override
            public void onResponse(Call<CheckUpdateFirmResponse> call, Response<CheckUpdateFirmResponse> response) {
                Log.d(TAG, "do CheckUpdate :" + response);
                checkUpdateCall = null;
                // A missing body or a size of 0 means no newer package; this is logged as
                // comparison result 2.
                if (response.body() == null || response.body().getSize() == 0) {
                    updateView.showAlreadyLatest(true);
                    HoverAnalytics.getInstance(context).onUpgradeVersionComparing(firmwareVersion, packageVersion, 2);
                } else {
                    CheckUpdateFirmResponse body = response.body();
                    updateView.showAlreadyLatest(false);
                    firmwareSize = body.getSize();
                    packageVersion = body.getVersion();
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    // Size shown in MB with one decimal, e.g. 52428800 bytes gives 52428800 / 1024
                    // / 1024 = 50.0, shown as "50.0MB".
                    updateView.showVersionInfo(firmwareVersion, packageVersion, decimalFormat.format(firmwareSize / 1024.0 / 1024.0) + "MB");
                    downloadUrl = body.getUrl();
                    // The local file name is the last path segment of the download URL;
                    // hasDownloadedPackage, enqueueDownload and uploadPackage all build paths from
                    // it.
                    fileName = CommonUtils.getLastPathSegment(downloadUrl);
                    packageHash = body.getHash();
                    // checkTime is updated only when a package was offered, which starts the
                    // 24-hour cache window used by restoreState.
                    checkTime = System.currentTimeMillis();
                    HoverAnalytics.getInstance(context).onUpgradeVersionComparing(firmwareVersion, packageVersion, 1);
                }
                // Any response, with a package or not, stops the loop; only onFailure leaves it
                // running so the check is retried a second later.
                destroyed = true;
            }

            @Override
            public void onFailure(Call<CheckUpdateFirmResponse> call, Throwable t) {
                checkUpdateCall = null;
                // A failed request only shows the no-internet state; the loop is still running and
                // will try again.
                updateView.showNoInternet(true);
            }
        });
    }

    /**
     * Marks the download screen visible and starts the 800 ms progress poll (message 0), which
     * runs until detach or 100%.
     */
    public void attachSecondStep(UpdateSecondStepFragment updateSecondStepFragment) {
        secondStepFragment = updateSecondStepFragment;
        secondStepShown = true;
        handler.sendEmptyMessage(0);
    }

    public void detachSecondStep() {
        secondStepShown = false;
        handler.removeMessages(0);
    }

    /**
     * In debug mode this always reports a package, which lets the later steps run without a real
     * download.
     */
    private boolean hasDownloadedPackage() {
        return FlagHolder.debugEnabled ||
                new File(getDownloadDir() + fileName).exists();
    }

    /**
     * Checks whether the file recorded in the default preferences is the offered package. It needs
     * a known version, hash and positive size, then the same version and byte length, and finally
     * an MD5 equal to the server hash. Only a full match sets localFileReady and localFileName.
     */
    private boolean verifyLocalFirmware() {
        localFileReady = false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String localVersion = sharedPrefs.getString("key_latest_firmware_version", null);
        String localPath = sharedPrefs.getString("key_latest_firmware_file", null);
        File localFile = new File(getDownloadDir() + localPath);
        long localSize = localFile.exists() ? localFile.length() : 0;
        Log.d(TAG, "checkLocalFirmware server/local:"
                + packageVersion + " --> " + localVersion + ",  "
                + firmwareSize + "  -->  " + localSize + ",  "
                + fileName + "  -->  " + localPath);
        // Without the server's version, hash and size, nothing can be matched, so this returns
        // false.
        if (!(packageVersion != null
                && packageHash != null
                && firmwareSize > 0)) {
            return false;
        }
        // Version and length are compared first so the MD5 of a large file is computed only when
        // the cheap checks pass.
        if (packageVersion.equals(localVersion)
                && firmwareSize == localSize) {
            String md5 = CommonUtils.getFileMd5(getDownloadDir() + localPath);
            Log.d(TAG, "checkLocalFirmware server/local:" + packageHash + ", " + md5);
            if (md5.equals(packageHash)) {
                localFileReady = true;
                localFileName = localPath;
                return true;
            }
        }
        return false;
    }

    /**
     * Package directory, with a trailing slash so file names can be appended directly. It is the
     * app's external Downloads folder, the same folder passed to enqueueDownload.
     */
    public static String getDownloadDir() {
        String downloadDir = BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
        return downloadDir;
    }

    public boolean isLocalFileReady() {
        return localFileReady;
    }

    /**
     * Reuses a verified local file instead of downloading; otherwise starts a download, asking
     * first on a mobile connection.
     */
    public void startDownload() {
        verifyLocalFirmware();
        if (!localFileReady) {
            // ask before downloading over a mobile connection
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                confirmCellularDownload();
            } else {
                beginDownload();
            }
        } else {
            // Local file matched: step 2 is shown but no download is queued.
            initSecondStep();
        }
    }

    /**
     * Confirm dialog for mobile data; confirming starts the download, cancelling leaves the
     * current step unchanged.
     */
    public void confirmCellularDownload() {
        new AlertHelper().showConfirmDialog(context,
                context.getString(R.string.setting_alert_msg_cellar_download),
                null,
                null,
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        beginDownload();
                    }

                    @Override
                    public void onCancel() { }
                });
    }

    /**
     * Shows step 2 before queuing, so the progress screen can attach and poll the new download id.
     */
    private void beginDownload() {
        initSecondStep();
        enqueueDownload();
    }

    /**
     * Replaces any earlier download: cancels its system download and table row, deletes an
     * existing file with the same name, then queues the new URL and records it.
     */
    public void enqueueDownload() {
        if (hasDownloadRecord()) {
            CommonUtils.cancelDownload(context, downloadReference);
            DownloadTaskTable.deleteByReference(context, downloadReference);
        }
        // Removing the old file makes the new download write to the plain fileName that the
        // existence checks and the upload look for.
        File file = new File(getDownloadDir() + fileName);
        if (file.exists()) {
            file.delete();
        }
        downloadReference = CommonUtils.enqueueDownload(context, downloadUrl, Environment.DIRECTORY_DOWNLOADS, fileName);
        // A table row is added only when there is a URL, so an empty URL leaves no record for
        // hasDownloadRecord to find.
        if (!TextUtils.isEmpty(downloadUrl)) {
            DownloadTaskTable.insert(context, downloadReference, System.currentTimeMillis(), fileName, packageVersion);
        }
    }

    /**
     * Reads the status of downloadReference from DownloadManager and closes the cursor.
     */
    public boolean isDownloadComplete() {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Finished means successful or failed, so this is false for a missing, pending, running or
        // paused download.
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadReference))) {
            return cursor.moveToNext() && (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    & (DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)) != 0;
        }
    }

    /**
     * True when DownloadTaskTable has a row for the current download id; with id -1 this depends
     * on the table holding such a row.
     */
    private boolean hasDownloadRecord() {
        return DownloadTaskTable.findByReference(context, downloadReference) != null;
    }

    /**
     * Marks the wait-for-device screen visible and starts its 800 ms poll (message 1).
     */
    public void attachThirdStep(UpdateThirdStepFragment updateThirdStepFragment) {
        thirdStepShown = true;
        thirdStepFragment = updateThirdStepFragment;
        handler.sendEmptyMessage(1);
    }

    /**
     * Stops the device poll; thirdStepShown = false also makes a message already being handled
     * skip its work.
     */
    public void detachThirdStep() {
        thirdStepShown = false;
        handler.removeMessages(1);
    }

    /**
     * Attaches the full firmware screen and puts the device into upgrade mode; the type 125 reply
     * in onMessage then starts checkUploadReady.
     */
    public void attachFirmwareFragment(UpdateFirmwareFragment fragment) {
        firmwareFragment = fragment;
        droneLink.setUpgradeMode(true);
        AnalyticsEvents.logUpdateFirmwareWay(true);
    }

    /**
     * Attaches the fourth-step screen and requests upgrade mode, logged as the other update path.
     */
    public void attachFourthStep(UpdateFourthStepFragment fragment) {
        fourthStepFragment = fragment;
        droneLink.setUpgradeMode(true);
        AnalyticsEvents.logUpdateFirmwareWay(false);
    }

    /**
     * 检查上传条件
     */
    private void checkUploadReady() {
        // Fields missing in memory are reloaded from the persisted values before the device is
        // asked about the package.
        SharedPreferences sharedPreferences = context.getSharedPreferences("update_data", Context.MODE_PRIVATE);
        // fall back to values restored from local storage
        if (firmwareSize == 0) {
            firmwareSize = sharedPreferences.getLong("com.galriro.hover.view.fragments.size", 0);
        }
        if (fileName == null) {
            fileName = sharedPreferences.getString("com.galriro.hover.view.fragments.file_name", null);
        }
        if (packageVersion == null) {
            packageVersion = sharedPreferences.getString("com.galriro.hover.view.fragments.package_version", null);
        }
        if (packageHash == null) {
            packageHash = sharedPreferences.getString("com.galriro.hover.view.fragments.hash", null);
        }
        // Asks the device, by version, hash, name and size, what it already holds; the reply's
        // state picks among a fresh upload, a resumed upload, an install or an error.
        Call<UploadCheckResp> call = RetrofitInstance.checkUpload(new UploadCheckBody(packageVersion, packageHash, fileName, firmwareSize));
        Log.d(TAG, "hash:" + packageHash);
        Log.d(TAG, "md5:" + CommonUtils.getFileMd5(getDownloadDir() + fileName));
        call.enqueue(new Callback<UploadCheckResp>() {
            @Override
            public void onResponse(Call<UploadCheckResp> call, Response<UploadCheckResp> response) {
                UploadCheckResp body = response.body();
                // A response without a body cleans the server-side package and then runs this
                // check again from cancelUploadClean(); a second one in a row shows the failed state.
                if (body == null) {
                    // Every non-null body resets uploadCleanDone, so only two bodiless replies in
                    // a row end in failure.
                    if (!uploadCleanDone) {
                        uploadCleanDone = true;
                        cancelUploadClean();
                    } else {
                        uploadCleanDone = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateFailed();
                            }});
                    }
                } else {
                    uploadCleanDone = false;
                    int readyState = body.getState();
                    HoverAnalytics.getInstance(context).onUpgradePackageOtaComparing(firmwareVersion, packageVersion, readyState);
                    Log.d(TAG, "readyToUpload onResponse state: " + readyState);
                    // Start offset for the upload; it stays 0 unless the device reports a range.
                    long uploadPosition = 0;
                    switch (readyState) {
                        // State 8000 only shows a low-memory dialog on the fourth-step screen; the
                        // firmware screen gets nothing here.
                        case 8000:
                            if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                                fourthStepFragment.showLowMemoryDialog();
                            }
                            break;

                        // States 8004 and 8005 upload the whole file from offset 0, but only when
                        // the reply carries an upload id.
                        case 8004:
                        case 8005:
                            if (!TextUtils.isEmpty(body.getUploadId())) {
                                uploadPackage(body.getUploadId(),
                                        uploadPosition,
                                        firmwareSize - uploadPosition);
                            }
                            break;

                        // State 0 means the device already holds the whole package, so no bytes
                        // are sent.
                        case 0:
                            Log.d(TAG, "state == 0, upload finished");
                            // double check version
                            if (VersionUtils.isAtLeastVersion(droneLink.getFirmwareVersion(), packageVersion)) {
                                // The device already runs this version or a newer one, so the
                                // install is skipped and the flow returns to step 1.
                                if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                                    fourthStepFragment.showErrorMessage(R.string.setting_update_firmware_failed_already_latest);
                                } else {
                                    firmwareFragment.showAlert(R.string.setting_update_firmware_failed_already_latest);
                                }
                                updateStatus = 1;

                            } else {
                                if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                                    fourthStepFragment.showUploadHint();
                                } else {
                                    firmwareFragment.showUploadHint();
                                }
                                // Same follow-up as a successful upload: record the hint time for
                                // restoreState's five-minute rule and start the install.
                                uploadFinished = true;
                                Preferences.setLong(context, "last_firmware_upload_hint_time_new", System.currentTimeMillis());
                                droneLink.upgradeHover();
                            }
                            // Expires the cached check in both cases so the next start checks the
                            // server again.
                            clearCheckTime();
                            break;

                        // States 1 and 2 resume a partial upload from the start of the reported
                        // range.
                        case 1:
                        case 2:
                            // get from server
                            String range = body.getRange();
                            String uploadId = body.getUploadId();
                            Log.d(TAG, "range:" + range +" uploadId:"+uploadId);
                            // The start is the text before the first "-": for range "1048576-" and
                            // size 5242880 the upload starts at 1048576 with length 4194304. A
                            // range without "-" restarts from 0.
                            if (range.contains("-"))
                                uploadPosition = Long.parseLong(range.substring(0, range.indexOf("-")));
                            uploadPackage(uploadId, uploadPosition, firmwareSize - uploadPosition);
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadCheckResp> call, Throwable t) {
                Log.d(TAG, "readyToUpload onFailure. ");
                Toast.makeText(context, R.string.setting_update_firmware_connect_hover, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the package from uploadPosition for length bytes, with progress reported through
     * progressListener.
     */
    private void uploadPackage(String uploadId, long uploadPosition, long length) {
        File file = new File(getDownloadDir() + fileName);
        // A verified local file takes precedence over the downloaded file name.
        if (localFileReady) {
            file = new File(getDownloadDir() + localFileName);
        }
        Log.d(TAG, "uploadPackage file:" + file);
        // The request body is given the start offset so it can begin reading there rather than at
        // byte 0.
        uploadBody = new ProgressFileRequestBody(file, progressListener, context, uploadPosition);
        uploadCall = RetrofitInstance.uploadPackage(uploadId, uploadPosition, length, uploadBody);
        uploadCall.enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                // A non-2xx reply counts as a failed upload like a transport error.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Upload Failed:" + response.code());
                    onUploadFailed();
                    return;
                }
                Log.d(TAG, "Upload Successfully:" + response);
                // Success marks the upload finished, records the hint time, starts the install and
                // expires the cached check.
                uploadFinished = true;
                Preferences.setLong(context, "last_firmware_upload_hint_time_new", System.currentTimeMillis());
                droneLink.upgradeHover();
                clearCheckTime();
                HoverAnalytics.getInstance(context).onUpgradePackageUpload(firmwareVersion, packageVersion,
                        1, droneLink.getBatteryValue(), droneLink.getSystemModelCode());
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                Log.e(TAG, "Upload Failed:" + t.getMessage());
                Log.e(TAG, "Upload Failed:" + call.toString());
                onUploadFailed();
            }
        });
    }

    /**
     * Reports the failed upload and shows the failed state, whether the server answered with an
     * error or the request failed.
     */
    private void onUploadFailed() {
        // Logs the upload with result code 2, then switches the UI to the failed state on the
        // handler thread.
        HoverAnalytics.getInstance(context).onUpgradePackageUpload(firmwareVersion, packageVersion,
                2, droneLink.getBatteryValue(), droneLink.getSystemModelCode());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showUpdateFailed();
            }});
    }

    /**
     * Asks the server to clean its partial package, then reruns checkUploadReady whatever the
     * status code; only a transport failure shows the failed state.
     */
    public void cancelUploadClean() {
        // This replaces uploadCall, so cancelUpload now cancels the clean request instead of an
        // earlier upload.
        uploadCall = RetrofitInstance.uploadCleanPackage();
        uploadCall.enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                Log.d(TAG, "uploadCleanPackage Successfully:" + response.code());
                checkUploadReady();
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                Log.e(TAG, "uploadCleanPackage:" + t.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateFailed();
                    }});
            }
        });
    }

    /**
     * Handles a device frame: byte 2 is the type and byte 3 usually the status or code. Returns
     * true for types 125, 126, 119, -128 and 120, and false for 122, -121 and every other type.
     */
    @Override
    public boolean onMessage(byte[] bytes) {
        boolean result = true;
        byte type = bytes[2];
        if (125 == type) {
            // Status 0 means the request was accepted, so the upload check begins; any other
            // status shows the failed state.
            if (bytes[3] == 0x00) {
                Log.d(TAG, " TYPE_SET_UPGRADE_MODE success, doUploadPackage");
                checkUploadReady();

            } else {
                Log.e(TAG, " TYPE_SET_UPGRADE_MODE failed");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateFailed();
                    }});
            }
        } else if (126 == type) {
            Log.d(TAG, "TYPE_UPGRADE_CE:" + CommonUtils.bytesToHex(bytes));
            // Only a failure changes state: uploadFinished is cleared so a later disconnect is not
            // taken as a finished install.
            if (bytes[3] == 0x00) {
                Log.d(TAG, "TYPE_UPGRADE_CE Successfully");
            } else {
                Log.e(TAG, "TYPE_UPGRADE_CE failed");
                uploadFinished = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateFailed();
                    }});
            }
        } else if (119 == type) {
            // accepted without further action
        } else if (122 == type) {
            Log.d(TAG, "TYPE_MESSAGE_COME:" + CommonUtils.bytesToHex(bytes));
            // Frames shorter than 9 bytes or arriving after a type -121 frame are ignored apart
            // from the log.
            if (!upgradeCodeReceived && bytes.length >= 9) {
                // The code is read as an int starting at byte 3; the alert text is "0" followed by
                // it, e.g. code 16 gives "016".
                int code = CommonUtils.getIntAt(bytes, 3);
                String text = "0" + String.valueOf(code);
                int id = 0;
                switch (code) {
                    // Code 10 means the install succeeded; no alert is shown, and the success
                    // callback runs on the handler thread.
                    case 10:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyReadyToInstall();
                            }
                        });
                        break;

                    case 11:
                        id = R.string.notice_upgrade_unknown;
                        break;

                    case 12:
                    case 29:
                        id = R.string.notice_upgrade_low_battery;
                        break;

                    case 13:
                        id = R.string.notice_upgrade_no_package;
                        break;

                    case 14:
                    case 15:
                    case 17:
                        id = R.string.notice_upgrade_unpack;
                        break;

                    case 16:
                    case 18:
                    case 19:
                    case 24:
                    case 27:
                    case 28:
                    case 31:
                        // These codes mark the package as unusable: the downloaded file is deleted
                        // and the flow restarts at step 1 so a new package is fetched.
                        File file = new File(getDownloadDir() + fileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        updateStatus = 1;
                        id = R.string.notice_upgrade_low_version;
                        break;

                    case 20:
                    case 21:
                        id = R.string.setting_update_firmware_failed_package_not_match;
                        break;

                    case 22:
                        id = R.string.notice_upgrade_package_type;
                        break;

                    case 23:
                    case 25:
                    case 30:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 42:
                        id = R.string.setting_update_firmware_failed_retry_and_service;
                        break;

                    case 26:
                        id = R.string.notice_upgrade_no_space;
                        break;

                    case 34:
                        id = R.string.firmware_upgrade_error_need_restart;
                        break;

                    case 41:
                        id = R.string.firmware_upgrade_error_high_temperature;
                        break;
                }
                if (id != 0) {
                    // The codes that deleted the package get a retryable alert; every other known
                    // code gets a persistent failure. Unknown codes leave id at 0 and show
                    // nothing.
                    if (code == 16
                            || code == 18
                            || code == 19
                            || code == 24
                            || code == 27
                            || code == 28
                            || code == 31) {
                        showRetryableError(id, text);
                    } else {
                        showFailure(id, text);
                    }
                }
            }
            result = false;
        } else if (-121 == type) {
            // From now on type 122 codes are ignored, so each outcome is reported by one frame
            // type only.
            upgradeCodeReceived = true;
            Log.d(TAG, "onNotify: TYPE_UPGRADE_CODE=" + CommonUtils.bytesToHex(bytes));
            if (bytes.length >= 6) {
                // The code is a single signed byte; the alert text is "U-0" followed by it, e.g.
                // code 4 gives "U-04".
                byte code = bytes[3];
                String text = "U-0" + String.valueOf(code);
                int id = 0;
                switch (code) {
                    // Code 0 is success and finishes the flow like code 10 of type 122.
                    case 0:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyReadyToInstall();
                            }
                        });
                        break;

                    case 3:
                    case 14:
                    case 15:
                        id = R.string.notice_upgrade_unpack;
                        break;

                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 16:
                        // As with type 122, these codes delete the package and reset to step 1
                        // before a retryable alert.
                        File file = new File(getDownloadDir() + fileName);
                        if (file.exists()) {
                            file.delete();
                        }
                        updateStatus = 1;
                        id = R.string.notice_upgrade_low_version;
                        break;

                    case 7:
                        id = R.string.notice_upgrade_no_space;
                        break;

                    case 10:
                    case 12:
                        id = R.string.notice_upgrade_low_battery;
                        break;

                    case 11:
                        id = R.string.notice_upgrade_unknown;
                        break;

                    case 13:
                        id = R.string.notice_upgrade_no_package;
                        break;

                    case 17:
                        id = R.string.notice_upgrade_package_type;
                        break;

                    case 18:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 26:
                        id = R.string.setting_update_firmware_failed_retry_and_service;
                        break;

                    case 19:
                        id = R.string.firmware_upgrade_error_need_restart;
                        break;

                    case 25:
                        id = R.string.firmware_upgrade_error_high_temperature;
                        break;
                }
                if (id != 0) {
                    if (code == 16
                            || code == 4
                            || code == 5
                            || code == 6
                            || code == 8
                            || code == 9) {
                        showRetryableError(id, text);
                    } else {
                        showFailure(id, text);
                    }
                }
            }
            result = false;
        } else if (-128 == type) {
            // A version report starts the preconditions check only when updates are enabled, a
            // package is pending, battery is above 50 and this has not happened before.
            Log.d(TAG, "onNotify: TYPE_GET_HOVER_VERSION=" + CommonUtils.bytesToHex(bytes));
            if (FirmwareUpdater.shouldCheckUpdate()
                    && droneLink.getBatteryValue() > 50
                    && FirmwareUpdater.hasPendingUpdate()
                    && !hoverVersionNotified) {
                // Set before posting so a second frame arriving before the runnable runs cannot
                // post again.
                hoverVersionNotified = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                            fourthStepFragment.checkPrerequisites();
                        } else if (!isFirmwareFragmentMissing()) {
                            firmwareFragment.checkPrecondition();
                        }
                    }
                });
            }

        } else if (120 == type) {
            // Status 3 and status 5 both cancel the upload in progress and show their own alert on
            // whichever screen is attached.
            if (bytes[3] == 0x03) {
                cancelUpload();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                            fourthStepFragment.showErrorMessage(R.string.alert_system_mode_not_ready_usb);
                        } else if (!isFirmwareFragmentMissing()) {
                            firmwareFragment.showAlert(R.string.alert_system_mode_not_ready_usb);
                        }
                    }
                });
            }
            if (bytes[3] == 0x05) {
                cancelUpload();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
                            fourthStepFragment.showErrorMessage(R.string.alert_feature_enable_only_flying);
                        } else if (!isFirmwareFragmentMissing()) {
                            firmwareFragment.showAlert(R.string.alert_feature_enable_only_flying);
                        }
                    }
                });
            }
            // Returns here so type 120 always answers true.
            return result;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Shows an alert that lets the user retry. The upload hint time is reset to 0 so restoreState
     * will not force step 4 on the next start.
     */
    private void showRetryableError(int id, final String text) {
        Preferences.setLong(context, "last_firmware_upload_hint_time_new", 0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without the firmware fragment the alert goes to the listener, flagged true; with
                // it, the fragment shows a dismissable alert.
                if (isFirmwareFragmentMissing() && !isCallbackMissing()) {
                    callback.onShowAlert(text, id, true);
                } else if (!isFirmwareFragmentMissing()) {
                    firmwareFragment.showDismissableAlert(text, id);
                }
            }
        });
    }

    /**
     * Shows a final error: the alert is flagged false on the listener, and the step view is
     * switched to its failed layout.
     */
    private void showFailure(int id, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFirmwareFragmentMissing() && !isCallbackMissing()) {
                    callback.onShowAlert(text, id, false);
                    // Without a fourth-step fragment only the alert is shown.
                    if (!isFourthFragmentMissing())
                    fourthStepFragment.setStepVisibility(false, true, false);
                } else {
                    firmwareFragment.showPersistentAlert(text, id);
                    firmwareFragment.updateStepVisibility(false, true, false);
                }
            }
        });
    }

    /**
     * Sets checkTime to 0 and stores it at once, so the cached package data counts as expired on
     * the next restoreState without waiting for saveState.
     */
    private void clearCheckTime() {
        checkTime = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("update_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("com.galriro.hover.update.check_time", checkTime);
        edit.apply();
    }

    /**
     * Cancels whatever uploadCall holds, the package upload or the server clean request; nothing
     * happens if neither was started.
     */
    public void cancelUpload() {
        if (uploadCall != null) {
            uploadCall.cancel();
        }
    }

    private boolean isCallbackMissing() {
        return callback == null;
    }

    private boolean isFirmwareFragmentMissing() {
        return firmwareFragment == null;
    }

    private boolean isFourthFragmentMissing() {
        return fourthStepFragment == null;
    }

    /**
     * Switches the attached screen to its failed layout with the same visibility flags (false,
     * true, false) used by showFailure.
     */
    private void showUpdateFailed() {
        // Same routing as everywhere else: the fourth-step fragment only when it is attached and
        // the firmware fragment is not.
        if (isFirmwareFragmentMissing() && !isFourthFragmentMissing()) {
            fourthStepFragment.setStepVisibility(false, true, false);
        } else {
            firmwareFragment.updateStepVisibility(false, true, false);
        }
    }

    /**
     * Runs the three polling loops on the thread that created the manager; each message
     * reschedules itself until its visible flag or destroyed stops it.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (secondStepShown) {
                        // Message 0 reads the percentage for downloadReference from
                        // DownloadManager every 800 ms.
                        int percent = CommonUtils.getDownloadProgress((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE), downloadReference);
                        if (secondStepFragment != null) {
                            secondStepFragment.updateProgress(percent);
                        }

                        // At 100% the poll stops and the download is logged as done (code 1); any
                        // other value, including a failed download, keeps polling.
                        if (percent == 100) {
                            detachSecondStep();
                            HoverAnalytics.getInstance(context).onUpgradePackageDownload(firmwareVersion, packageVersion, 1);
                        } else {
                            sendEmptyMessageDelayed(0, 800L);
                        }
                    }
                    break;
                case 1:
                    if (thirdStepShown) {
                        // Message 1 asks the connected device for its version and compares the
                        // stored one to the last known version.
                        if (droneLink.isConnected()) {
                            droneLink.getHoverVersion();
                            String version = droneLink.getFirmwareVersion();
                            if (version != null) {
                                // Same version: the device is ready for the update. A different
                                // version sends the flow back to step 1 while the poll keeps
                                // running.
                                if (version.equals(firmwareVersion)) {
                                    thirdStepFragment.showUpdateState();
                                } else {
                                    Log.e(TAG, "firmwareVersion: " + firmwareVersion + "  ->  " + version);
                                    initFirstStep();
                                }
                            }
                        } else {
                            // Without a connection the screen shows the connect prompt and the
                            // poll keeps waiting.
                            thirdStepFragment.showConnectState();
                        }
                        sendEmptyMessageDelayed(1, 800L);
                    }
                    break;
                case 2:
                    // Message 2 repeats the remote check every second until a reply sets destroyed
                    // or release is called.
                    if (!destroyed) {
                        checkUpdateRemote();
                        sendEmptyMessageDelayed(2, 1000L);
                    }
                    break;
            }
        }
    }
}
