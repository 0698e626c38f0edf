/*
 * Coordinates the send-log screens: it moves the host between steps, uploads packed logs to object
 * storage, and downloads the drone's log files on a single worker thread, resuming from the bytes
 * already on disk. The state field is shared between the UI thread, the download thread and the
 * upload callbacks, so it is volatile, and UI work from the other threads is posted through
 * runOnUiThread. start() must run before any download or upload because it creates the executor
 * and the storage client. resume() rebuilds the state from the files on disk, stop() pauses and
 * cancels, and destroy() also shuts the executor down.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.core.config.Hosts;
import com.galriro.core.network.response.HoverLogFile;
import com.galriro.core.network.response.HoverLogModule;
import com.galriro.core.network.response.HoverLogResponse;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.Preferences;
import com.galriro.hover.R;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.view.fragments.callbacks.DialogActionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the send-log steps for SendLogManagerFragment: step 1 uploads the app's packed logs, step 2
 * downloads the drone's logs through LogApi, step 3 uploads them and step 4 reports success. The
 * host's DialogActionListener shows the steps.
 * The drone's log goes through states 20 (none yet), 21 (part downloaded), 22 (downloading),
 * 23 (downloaded) and 24 (uploading). Uploads go to the log bucket of the object storage.
 */
public class SendLogController {

    private static final String TAG = SendLogController.class.getSimpleName();

    /** The folder the drone's log files are downloaded into, each under its own name. */
    public static final String HOVER_LOG_PATH = new File(BaseApplication.getAppContext().getFilesDir(), "hoverLog").getPath();

    /** The downloaded drone logs packed into one file for the upload. */
    public static final String logFilePath = new File(BaseApplication.getAppContext().getFilesDir(), "hoverLogToSend.zip").getPath();

    private final Activity activity;
    /**
     * Receives the step changes sent by goToStep.
     */
    private final DialogActionListener steps;
    /**
     * A single thread, so download jobs run one at a time in order. It is created in start and
     * shut down in destroy.
     */
    private ExecutorService downloader;
    private OSSClient ossClient;
    /**
     * The upload in progress, or null when there is none. The app-log and drone-log uploads share
     * this field, so cancelUpload stops whichever one is running.
     */
    private OSSAsyncTask uploadTask;
    /**
     * Written on the UI thread and read by the download loop on the executor. Setting it makes the
     * loop stop before its next read.
     */
    private volatile boolean downloadStopped;
    /**
     * Written from the executor and from upload callbacks as well as the UI thread.
     */
    private volatile int state = 20;

    public SendLogController(Activity activity, DialogActionListener steps) {
        this.activity = activity;
        this.steps = steps;
    }

    public void start() {
        // startDownload, sendAppLog and uploadLogFile use the executor and client made here, so
        // start must be called first.
        downloader = Executors.newSingleThreadExecutor();
        ClientConfiguration conf = new ClientConfiguration();
        // Each connection and socket read may take up to 15 s, and a failed request is retried up
        // to twice.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxErrorRetry(2);
        ossClient = new OSSClient(activity, Hosts.ossEndpoint("http://oss-cn-shanghai.aliyuncs.com"),
                new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET"), conf);
    }

    /**
     * Takes the state from the files left by an earlier download, unless a transfer is running.
     */
    public void resume() {
        // 22 and 24 mean a transfer started by this controller is still running, so the state is
        // left alone.
        if (state != 22 && state != 24) {
            // State 23 needs both the stored finish flag and the packed zip on disk.
            if (Preferences.getBoolean(activity, "key_is_finish_download", false) && new File(logFilePath).exists()) {
                state = 23;
            } else {
                // Any bytes left in the download folder give 21, so the next startDownload
                // continues from them.
                state = getDownloadedBytes() > 0 ? 21 : 20;
            }
        }
    }

    /** Leaving the screen pauses the download and cancels the upload. */
    public void stop() {
        pauseDownload();
        cancelUpload();
    }

    public void destroy() {
        stop();
        if (downloader != null) {
            // Interrupts a download that is still running. stop() has already set downloadStopped,
            // so the loop ends without showing the retry dialog.
            downloader.shutdownNow();
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void goToStep(final int step) {
        // Callers include upload callbacks, so the step change is posted to the UI thread. Step
        // numbers other than 1 to 4 do nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (step) {
                    case 1:
                        steps.onFirstStep();
                        break;
                    case 2:
                        steps.onSecondStep();
                        break;
                    case 3:
                        steps.onThirdStep();
                        break;
                    case 4:
                        steps.onLogSent();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void showNetworkError() {
        // The callback is empty, so the dialog only informs the user.
        DialogUtils.showMessageDialog(activity, activity.getString(R.string.network_fault), new DialogUtils.SimpleCallback() {
            @Override
            public void onAction() {
            }
        });
    }

    /** Uploads the app's packed logs; success shows step 4, failure offers to send again. */
    public void sendAppLog(final String path, final SendLogFirstFragment fragment) {
        // The kind becomes part of the object name: "crash" while LogWriter holds a pending crash,
        // otherwise "log".
        String kind = LogWriter.getInstance(BaseApplication.getAppContext()).hasPendingCrash() ? "crash" : "log";
        uploadTask = upload(path, kind, new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (totalSize > 0) {
                    // Percent sent: 512 of 2048 bytes gives 25. The totalSize check avoids
                    // dividing by zero.
                    fragment.updateProgress((int) (currentSize * 100 / totalSize));
                }
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                uploadTask = null;
                LogWriter.getInstance(BaseApplication.getAppContext()).saveState();
                // Stores the send time as text in the default shared preferences.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_log_last_send_time",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).apply();
                goToStep(4);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                uploadTask = null;
                // Logs whichever of the two exceptions is set.
                Log.e(TAG, "app log upload failed", clientException != null ? clientException : serviceException);
                // Confirming runs the same upload again with the same path and fragment;
                // cancelling returns to step 1.
                showResendDialog(new Runnable() {
                    @Override
                    public void run() {
                        sendAppLog(path, fragment);
                    }
                });
            }
        });
    }

    public boolean isDownloading() {
        return state == 22;
    }

    /** The drone's logs can only be fetched over its Wi-Fi; otherwise the user is sent there. */
    public boolean canDownload() {
        // With the drone connected it returns true at once. Otherwise it shows a dialog and
        // returns false, so the caller does not start a download.
        if (HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
            return true;
        }
        DialogUtils.showConfirmDialog(activity, activity.getString(R.string.connect_to_hover_alert),
                activity.getString(R.string.cancel), activity.getString(R.string.connect), new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                        // Only this callback acts: it opens the system Wi-Fi settings. onConfirm
                        // does nothing.
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
        return false;
    }

    /**
     * Downloads every file the drone lists, going on from the bytes already in HOVER_LOG_PATH, and
     * packs them into logFilePath. Progress, the end and a failure are shown on the fragment.
     */
    public void startDownload(final SendLogSecondFragment fragment) {
        // State and fragment change before the job is queued, so isDownloading is true at once and
        // pauseDownload can stop a job that has not started yet.
        state = 22;
        // Clears a stop left by an earlier pause so that this run can go on.
        downloadStopped = false;
        fragment.updateState(22);
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<HoverLogFile> files = new ArrayList<>();
                    long total = 0;
                    // Gathers every file from every module of every returned log, skipping modules
                    // with no file list. The summed sizes are the denominator for the progress
                    // percentage.
                    for (HoverLogResponse log : RetrofitInstance.getHoverLog(true, false).execute().body()) {
                        for (HoverLogModule module : log.getModules()) {
                            if (module.getFiles() != null) {
                                files.addAll(module.getFiles());
                                for (HoverLogFile file : module.getFiles()) {
                                    total += file.getSize();
                                }
                            }
                        }
                    }
                    File folder = new File(HOVER_LOG_PATH);
                    folder.mkdirs();
                    OkHttpClient client = new OkHttpClient();
                    for (HoverLogFile file : files) {
                        File local = new File(folder, file.getName());
                        // A local file already as long as the listed size is skipped. A shorter
                        // one continues from its length: a listed size of 10,000 bytes with 4,000
                        // on disk asks for bytes=4000-.
                        if (local.length() < file.getSize()) {
                            download(client, file.getUrl(), local, total, fragment);
                        }
                        // Checked after each file, so a pause ends the job before packing.
                        // pauseDownload has already set the state.
                        if (downloadStopped) {
                            return;
                        }
                    }
                    // The zip is built only after every file is complete, and it is rewritten from
                    // the start each time.
                    pack(folder, new File(logFilePath));
                    state = 23;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.updateState(23);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "drone log download failed", e);
                    // A failure after a stop, for example from shutdownNow, is only logged.
                    // Otherwise the state is taken from the bytes on disk and the fragment offers
                    // a retry.
                    if (!downloadStopped) {
                        state = getDownloadedBytes() > 0 ? 21 : 20;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.showRetryDialog();
                            }
                        });
                    }
                }
            }
        });
    }

    private void download(OkHttpClient client, String url, File local, long total, final SendLogSecondFragment fragment) throws IOException {
        // Asks for the file from its current local length. A new file has length 0, so the whole
        // file is requested.
        Request request = new Request.Builder().url(url).header("Range", "bytes=" + local.length() + "-").build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // A 206 response carries only the requested tail, so it is appended. Any other success
            // code sends the whole file, which overwrites the local copy from the start.
            boolean append = response.code() == 206;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(local, append)) {
                byte[] buffer = new byte[8192];
                int read;
                // The stop flag is checked before each read, so a pause leaves a partial file that
                // the next run continues.
                while (!downloadStopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Progress counts all bytes in the folder against the total, for example 3 MB
                    // of 12 MB gives 25. It is capped at 99, and completion is shown only through
                    // updateState(23).
                    final int progress = total > 0 ? (int) (getDownloadedBytes() * 100 / total) : 0;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Updates posted after a pause arrive with the state no longer 22 and
                            // are dropped.
                            if (state == 22) {
                                fragment.updateProgress(Math.min(progress, 99));
                            }
                        }
                    });
                }
            }
        }
    }

    private static void pack(File folder, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One flat entry per file in the folder. The zip is written outside that folder, so it
            // never packs itself.
            for (File file : folder.listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
    }

    /** Stops a running download; what has arrived stays for the next start. */
    public void pauseDownload() {
        // Only a running download is stopped; the flag ends its loop and the state is set from the
        // bytes kept on disk.
        if (state == 22) {
            downloadStopped = true;
            state = getDownloadedBytes() > 0 ? 21 : 20;
        }
    }

    /** Stops the download and deletes what it fetched. */
    public void clearDownload() {
        // The flag is set first so a running loop stops. Then the downloaded files and the zip are
        // deleted and the state goes back to 20.
        downloadStopped = true;
        File[] files = new File(HOVER_LOG_PATH).listFiles();
        // listFiles returns null when the folder does not exist, which is treated as an empty
        // folder.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        new File(logFilePath).delete();
        state = 20;
    }

    public long getDownloadedBytes() {
        long bytes = 0;
        File[] files = new File(HOVER_LOG_PATH).listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Sums the size of every file in the folder. The download loop calls this once per
            // chunk.
            bytes += file.length();
        }
        return bytes;
    }

    /** Uploads the drone's packed logs; success shows step 4, failure offers to send again. */
    public void uploadLogFile(final String path, final SendLogThirdFragment fragment) {
        // Both outcomes set the state back to 23, since the zip is still on disk.
        state = 24;
        uploadTask = upload(path, "hover", new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (totalSize > 0) {
                    fragment.updateProgress((int) (currentSize * 100 / totalSize));
                }
            }
        }, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                uploadTask = null;
                state = 23;
                goToStep(4);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                uploadTask = null;
                // On failure the state goes back to 23 and the fragment is refreshed before the
                // resend dialog appears.
                state = 23;
                Log.e(TAG, "drone log upload failed", clientException != null ? clientException : serviceException);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateState(23);
                    }
                });
                showResendDialog(new Runnable() {
                    @Override
                    public void run() {
                        uploadLogFile(path, fragment);
                    }
                });
            }
        });
    }

    /**
     * While the phone is on the drone's Wi-Fi, or on no network, the upload cannot reach the
     * storage: the user is sent to the Wi-Fi settings to join one with internet.
     */
    public void confirmUpload() {
        // Unlike canDownload, this dialog is always shown. Only onCancel acts, opening the Wi-Fi
        // settings.
        DialogUtils.showConfirmDialog(activity, activity.getString(R.string.upload_hover_log_need_internet),
                activity.getString(R.string.cancel), activity.getString(R.string.connect), new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
    }

    public void cancelUpload() {
        if (uploadTask != null) {
            // The task is cancelled and then dropped, and an upload state of 24 falls back to 23
            // because the zip remains.
            uploadTask.cancel();
            uploadTask = null;
        }
        if (state == 24) {
            state = 23;
        }
    }

    private void showResendDialog(final Runnable resend) {
        // Upload callbacks call this, so the dialog is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showConfirmDialog(activity, activity.getString(R.string.setting_support_and_feedback_resend),
                        activity.getString(R.string.setting_support_and_feedback_submit), activity.getString(R.string.cancel),
                        new DialogUtils.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                resend.run();
                            }

                            @Override
                            public void onCancel() {
                                goToStep(1);
                            }
                        });
            }
        });
    }

    /**
     * Puts one file into the log bucket under android/[sn/]yyyy-MM-dd_HH-mm-ss_kind_model_digits.
     */
    private OSSAsyncTask upload(String path, String kind, OSSProgressCallback<PutObjectRequest> progress,
                                OSSCompletedCallback<PutObjectRequest, PutObjectResult> done) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        // With no stored serial number, the name has no serial-number folder.
        String sn = preferences.getString("key_latest_hover_sn", "");
        // Spaces are removed from the device model. The six random digits keep apart names made in
        // the same second with the same kind.
        String name = "android/" + (sn.length() > 0 ? sn + "/" : "")
                + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "_" + kind + "_"
                + Build.MODEL.replaceAll(" ", "") + "_" + CommonUtils.generateRandomDigits(6);
        PutObjectRequest request = new PutObjectRequest("hover-app-log1", name, path);
        request.setProgressCallback(progress);
        // Runs asynchronously; the returned task is kept in uploadTask so it can be cancelled.
        return ossClient.asyncPutObject(request, done);
    }
}
