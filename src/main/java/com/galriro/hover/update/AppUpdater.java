/*
 * Drives the in-app update flow: an UpdateChecker queries the server and calls back
 * onAppVersionChecked, which compares the reported version with the installed one and, if it is
 * newer, offers a dialog with later and now buttons. Choosing to update enqueues a DownloadManager
 * download and shows either a full-screen progress dialog, when a DownloadBackgroundFragment was
 * supplied, or a progress alert. UpdateProgressHandler polls progress every 300 ms until it
 * reaches 100, then verifies the file's MD5 against the checker's hash on a worker thread and
 * posts an install prompt. The checker, download id, file name and dialog fields are shared across
 * these steps, so a download needs a prior successful check on the same instance.
 */
package com.galriro.hover.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;
import com.galriro.hover.view.fragments.DownloadBackgroundFragment;

import java.io.File;
import java.io.IOException;

/**
 * Checks for updates and starts download if a update is available.
 * Prompts to install new update.
 */

public class AppUpdater {
    private static final String TAG = AppUpdater.class.getSimpleName();

    /**
     * Null unless checkUpdate has run on this instance; when set, the update uses the full-screen
     * dialog and the no-new-version alert is shown.
     */
    private DownloadBackgroundFragment backgroundFragment;
    /**
     * Created lazily by showFullScreenDownload and reused for later downloads.
     */
    private ProgressFullScreenDialogFragment fullScreenDialog;
    /**
     * Progress alert for the path without a fragment; replaced on each showDownloadDialog call.
     */
    private AlertHelper progressDialog;
    private String downloadUrl = "";
    /**
     * The same name is used to enqueue the download and to find the file for deletion, hashing and
     * install, so all those steps refer to one file.
     */
    private String apkFileName = "HoverCamera.apk";
    private String latestVersion = "";
    private Context context;
    /**
     * Created on the constructing thread, so the instance must be built on a thread with a Looper;
     * promptInstall posts through it.
     */
    private Handler handler = new Handler();
    private UpdateChecker checker;
    /**
     * True between startDownload and onDownloadComplete; the poller only updates dialogs while it
     * is set.
     */
    private boolean downloading = false;
    /**
     * Set when the handler processes message 1; promptInstall does nothing until then.
     */
    private boolean downloadCompleted = false;
    /**
     * Id returned by the enqueue; polling, syncing and cancelling all look the download up by it.
     */
    private long downloadId;
    /**
     * Message 0 polls progress, 1 finishes the download, 2 is sent after a cancel and does
     * nothing.
     */
    private UpdateProgressHandler progressHandler = new UpdateProgressHandler();

    /**
     * Constructor.
     *
     * @param context Context of caller.
     */
    public AppUpdater(Context context) {
        this.context = context;
    }

    /**
     * Checks for internet connectivity.
     *
     * @return true if connectivity exists; false otherwise.
     */
    private static boolean isNetworkAvailable() {
        try {
            // Uses the application context rather than the caller's; any exception is treated as
            // no network.
            ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    /**
     * Compare to version strings.
     *
     * @param version1 A version string.
     * @param version2 A version string.
     * @return positive value if version1 > version2; 0 if version1 = version2; negative value if
     * version1 < version2.
     */
    static int compareVersions(String version1, String version2) {
        int comparisonResult = 0;

        // Null or identical inputs compare as equal.
        if (version1 == null || version2 == null || version1.equals(version2)) return 0;
        // Strings without a dot are treated as equal rather than parsed.
        if (!version1.contains(".") || !version2.contains(".")) return 0;

        String[] version1Splits = version1.split("[/.|_]");
        if (version1Splits.length < 3) return 0;
        int version1Start = Integer.parseInt(version1Splits[0]);
        int version1Middle = Integer.parseInt(version1Splits[1]);
        int version1End = Integer.parseInt(version1Splits[2]);

        String[] version2Splits = version2.split("[/.|_]");
        if (version2Splits.length < 3) return 0;
        int version2Start = Integer.parseInt(version2Splits[0]);
        int version2Middle = Integer.parseInt(version2Splits[1]);
        int version2End = Integer.parseInt(version2Splits[2]);

        // The first differing part decides; for "1.10.2" against "1.9.5" the middle parts give 10
        // - 9 = 1, so version1 is newer even though it sorts lower as text.
        if (version1Start != version2Start) {
            comparisonResult = version1Start - version2Start;
        } else if (version1Middle != version2Middle) {
            comparisonResult = version1Middle - version2Middle;
        } else {
            comparisonResult = version1End - version2End;
        }

        return comparisonResult;
    }

    /**
     * Automatically checks for any new app update and firmware update.
     */
    public void autoCheckUpdate() {
        // Does nothing when offline; no message is shown on this path.
        if (isNetworkAvailable())
            checkUpdateInBackground();
    }

    /**
     * Checks for update and displays info to user.
     *
     * @param background Fragment for displaying info to user.
     */
    public void checkUpdate(DownloadBackgroundFragment background) {
        // The fragment must be non-null, since the offline branch calls it directly.
        this.backgroundFragment = background;

        if (AppUpdater.isNetworkAvailable()) {
            // A fresh checker replaces any earlier one, so cancelUpdateCheck and the later hash
            // check use this one.
            checker = new UpdateChecker(context, this);
            checker.setFragment(backgroundFragment);
            checker.checkAppUpdate();
        } else {
            backgroundFragment.hideLoadingDialog();
            Toast.makeText(context, R.string.network_fault, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels only the requests of the most recent checker; does nothing before any check.
     */
    public void cancelUpdateCheck() {
        if (checker != null)
            checker.cancelRequests();
    }

    /**
     * Starts download of the new app.
     */
    void startDownload() {
        // Set before the first poll so the progress handler updates the dialogs.
        downloading = true;
        // Starts download
        downloadId = CommonUtils.enqueueDownload(context, downloadUrl,
                Environment.DIRECTORY_DOWNLOADS, apkFileName);
        Log.d(TAG, "startDownloadProgress:" + downloadUrl);
        // Starts the 300 ms polling loop in UpdateProgressHandler.
        progressHandler.sendEmptyMessage(0);
    }

    void onDownloadComplete() {
        // Cleared first so any poll still queued no longer writes progress.
        downloading = false;

        if (progressDialog != null) {
            progressDialog.setTitle(context.getResources().
                    getString(R.string.setting_update_firmware_download_completed));
            // Prevents the back key or an outside touch from dismissing it; the handler dismisses
            // it when message 1 runs.
            progressDialog.setCancelable(false);
        }

        if (fullScreenDialog != null) {
            fullScreenDialog.animateComplete(new ProgressFullScreenDialogFragment.CompleteListener() {
                @Override
                public void onComplete() {
                    fullScreenDialog.dismiss();
                }
            });
        }

        // Drops pending polls before queuing the completion step, so no poll runs after
        // completion.
        progressHandler.removeMessages(0);
        progressHandler.sendEmptyMessage(1);
    }

    /**
     * Checks for any new app update and firmware update in the background.
     */
    private void checkUpdateInBackground() {
        // The app check runs only when isCheckDue finds more than a week since the stored hint
        // time; the firmware check runs only when hasNewHoverFirmware returns false.
        checker = new UpdateChecker(context, this);
        // Checks for app update
        if (checker.isCheckDue())
            checker.checkAppUpdate();
        // Checks for firmware update
        if (!CommonUtils.hasNewHoverFirmware(context)) checker.checkFirmwareUpdate();
    }

    /**
     * Called by the checker after a response with a nonzero size; isChecked guards against a
     * checker that holds no results.
     */
    void onAppVersionChecked() {
        if (checker.isChecked()) {
            latestVersion = checker.getLatestVersion();
            downloadUrl = checker.getDownloadUrl();
            // If the installed name is empty or has no dot, compareVersions returns 0 and the else
            // branch reports no new version.
            String appVersion = AppVersion.getAppVersionName(context);
            SharedPreferences.Editor filed = PreferenceManager.getDefaultSharedPreferences(context)
                    .edit();
            if (compareVersions(latestVersion, appVersion) > 0) {
                SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context)
                        .edit();
                // Records under key_app_new_version whether a newer version exists; the else
                // branch writes false.
                sp.putBoolean("key_app_new_version", true);
                sp.apply();

                // Deletes any old apk
                File oldApk = new File(CommonUtils.getDownloadPath(context, apkFileName));
                // Removing a stale file means the later size and hash checks only see the new
                // download.
                if (oldApk.exists()) oldApk.delete();

                if (backgroundFragment != null) {
                    backgroundFragment.hideLoadingDialog();
                }
                // The update dialog appears on automatic checks too, while the no-new-version
                // alert below needs a fragment.
                showUpdateDialog();
            } else {
                filed.putBoolean("key_app_new_version", false);
                filed.apply();
                // There is no new app
                if (backgroundFragment != null) {
                    backgroundFragment.hideLoadingDialog();
                    showNoNewVersion();
                }
            }
        }
    }

    void showUpdateDialog() {
        AlertHelper alertHelper = new AlertHelper();
        // The onConfirm path postpones the update and the onCancel path starts the download, as
        // their bodies show.
        alertHelper.showConfirmDialog(context,
                context.getString(R.string.alert_app_update),
                context.getString(R.string.alert_button_update_later),
                context.getString(R.string.alert_button_update_now),
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Remembers when the update was postponed
                        Preferences.setLong(context, "last_upadte_hint_time_new",
                                System.currentTimeMillis());
                        AnalyticsEvents.logUpdateAppConfirm(false);
                    }

                    // Resetting the hint time to 0 makes isCheckDue see a huge gap, so the next
                    // automatic check runs at once.
                    @Override
                    public void onCancel() {
                        // Initiates app download
                        if (AppUpdater.this.backgroundFragment != null)
                            showFullScreenDownload();
                        else
                            showDownloadDialog();
                        // Resets the hint timer for new update dialog  by clearing the hint time
                        Preferences.setLong(context, "last_upadte_hint_time_new", 0);
                        AnalyticsEvents.logUpdateAppConfirm(true);
                    }
                });
    }

    void showNoNewVersion() {
        AlertHelper alertHelper = new AlertHelper();
        alertHelper.showAlert(context, context.getString(R.string.setting_app_no_new_version), true);
    }

    void showFullScreenDownload() {
        // Its cancel callback stops the download and deletes the partial file.
        if (fullScreenDialog == null) {
            fullScreenDialog = ProgressFullScreenDialogFragment
                    .newInstance(context.getResources()
                            .getString(R.string.sc_vc_preparing_title), "", false);
            fullScreenDialog.setCancelCallback(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelDownload();
                }
            });
        }

        // Requires context to be a FragmentActivity, since the cast fails otherwise.
        fullScreenDialog.showBlurred((FragmentActivity) context);
        startDownload();
    }

    /**
     * Displays a dialog for app update download and initiates the download.
     */
    void showDownloadDialog() {
        // Starts at 0%; the handler replaces the progress and the percentage message while
        // downloading.
        progressDialog = new AlertHelper();
        progressDialog
                .showTitledConfirmDialog(context,
                        context.getResources().
                                getString(R.string.setting_update_firmware_downloading),
                        "0%",
                        context.getString(R.string.btn_cancel), null,
                        new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                cancelDownload();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on the release of the back key, so one press is not handled twice for
                // down and up; other keys fall through.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                progressDialog.dismiss();
                cancelDownload();
                // Returns true to consume the key after dismissing and cancelling.
                return true;
            }
        });
        startDownload();
    }

    /**
     * Deleting the file after the cancel keeps a partial apk from being hashed or installed later;
     * message 2 is sent only when a file was there.
     */
    private void cancelDownload() {
        // Cancels download
        CommonUtils.cancelDownload(context, downloadId);
        // Makes sure the half downloaded apk is deleted
        File oldApk = new
                File(CommonUtils.getDownloadPath(context, apkFileName));
        if (oldApk.exists()) {
            oldApk.delete();
            progressHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Displays a dialog for user to confirm app update install.
     */
    void promptInstall() {
        if (downloadCompleted) {
            // Posted to handler because the caller is the worker thread started for message 1, and
            // the dialog must be shown on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertHelper().showConfirmDialog(context, context.getString(R.string.update_new_app),
                            context.getString(R.string.setting_update_firmware_abort),
                            context.getString(R.string.update_confirm), new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void onConfirm() {

                                }

                                @Override
                                public void onCancel() {
                                    // Installing is wired to the onCancel path; onConfirm leaves
                                    // the file in place.
                                    installApk();
                                }
                            });
                }
            });
        }
    }

    /**
     * Installs the downloaded apk.
     */
    void installApk() {
        File downloadedApk = new
                File(CommonUtils.getDownloadPath(context, apkFileName));
        // Rechecks existence, nonzero length and MD5 before installing, since the file may have
        // changed after the prompt appeared.
        if (downloadedApk.exists() && downloadedApk.length() > 0 &&
                isDownloadedApkLatest()) {
            String fileMod = "chmod 755 "
                    + CommonUtils.getDownloadPath(context, apkFileName);
            try {
                // Grants read and execute to all users on the file; failures are only logged and
                // the install still proceeds.
                Runtime.getRuntime().exec(fileMod);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Before Android N a file Uri is passed directly; from N on, file Uris cannot be
            // exposed to other apps, so a FileProvider content Uri with a read grant is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setDataAndType(Uri.fromFile(
                        new File(CommonUtils.getDownloadPath(context, apkFileName))
                ), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // The authority must match a provider declared for the app, or getUriForFile
                // throws.
                Uri apkUri = FileProvider.getUriForFile(context, "com.galriro.hover.fileprovider",
                        downloadedApk);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri,
                        "application/vnd.android.package-archive");
            }


            // Launches the installer, then ends this app's own process at once.
            context.startActivity(intent);

            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // Shown when the file is missing, empty or fails the hash check.
            CommonUtils.showCenteredToast(context, R
                    .string.alert_no_package);
        }
    }

    // Compares checksum of the downloaded app with that of the latest version
    private Boolean isDownloadedApkLatest() {
        // Needs a checker that has received a response; compares the server hash with the file's
        // MD5 as strings, so both must use the same hex format.
        return checker.getLatestHash().equals(CommonUtils.getFileMd5(
                CommonUtils.getDownloadPath(context, apkFileName)));
    }

    class UpdateProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int progress;
            switch (msg.what) {
                // Checks download progress every 300 ms until it completes
                case 0:
                    progress = CommonUtils.getDownloadProgress((DownloadManager) context.getSystemService(
                            Context.DOWNLOAD_SERVICE), downloadId);
                    if (progressDialog != null && downloading) {
                        progressDialog
                                .setProgress(progress);
                        progressDialog
                                .setMessage(progress + "%");

                    }

                    if (fullScreenDialog != null && downloading) {
                        fullScreenDialog.setProgress(progress);
                    }

                    // Completion is detected only by reaching exactly 100; any other value
                    // reschedules the poll.
                    if (progress == 100) {
                        // complete
                        DownloadManager manager = (DownloadManager) context.getSystemService(
                                Context.DOWNLOAD_SERVICE);
                        // Syncing the descriptor flushes the file to storage before it is hashed;
                        // try-with-resources closes it and IO errors are only logged.
                        try (ParcelFileDescriptor downloadedFile = manager.openDownloadedFile(downloadId)) {
                            downloadedFile.getFileDescriptor().sync();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        onDownloadComplete();
                    } else {
                        sendEmptyMessageDelayed(0, 300);
                    }
                    break;
                case 1:
                    // Set before the worker starts so promptInstall, called from it, proceeds.
                    downloadCompleted = true;
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Waits one second, then verifies on the worker thread; if the file
                            // fails the check, nothing is shown.
                            SystemClock.sleep(1000);
                            // Makes sure the downloaded apk is correct
                            File newApk = new File(CommonUtils.getDownloadPath(context, apkFileName));
                            if (newApk.exists() && newApk.length() > 0 &&
                                    isDownloadedApkLatest())
                                promptInstall();
                        }
                    }).start();
                    break;
                case 2:
                    break;
            }
        }
    }
}
