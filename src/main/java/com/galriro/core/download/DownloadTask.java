/*
 * Downloads one TaskEntity's URL to a local file with OkHttp, resuming from the stored completed
 * size by a Range header and appending to the file. run() calls download(), which updates the
 * entity's status and size fields and saves progress through TaskRepository. It posts each status
 * code to a main-looper Handler, which turns the code into a DownloadListener callback. setClient
 * and setListener are needed before running, because download() uses the client and every posted
 * message calls the listener. The mark methods change the shared status, which the copy loop
 * checks after each read so it can stop early.
 */
package com.galriro.core.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.core.BaseApplication;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.tutorial.WatermarkUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载任务
 */

public class DownloadTask implements Runnable {
    public static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Receives every callback the handler dispatches; it is read on the main thread when each
     * message is handled, not when the message is posted.
     */
    private DownloadListener listener;
    // Status codes: 1 waiting, 2 started, 3 in progress, 4 paused, 5 cancelled,
    // 6 download error, 7 no space, 8 completed, 9 file not found
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Codes 6, 7 and 9 have no dedicated callback, so they reach onStatusChanged with the
            // code itself; any other unknown code is dropped.
            switch (msg.what) {
                case 1:
                    listener.onWaiting(DownloadTask.this);
                    break;
                case 2:
                    listener.onStarted(DownloadTask.this);
                    break;
                case 3:
                    listener.onProgress(DownloadTask.this);
                    break;
                case 4:
                    listener.onPaused(DownloadTask.this);
                    break;
                case 8:
                    listener.onCompleted(DownloadTask.this);
                    break;
                case 5:
                    listener.onCancelled(DownloadTask.this);
                    break;
                case 6:
                case 7:
                case 9:
                    listener.onStatusChanged(DownloadTask.this, msg.what);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Supplied through setClient; download() sends its single request with it.
     */
    private OkHttpClient client;
    /**
     * Persistent record of this download; its status, sizes, name and path are read and updated in
     * place while it runs.
     */
    private TaskEntity task;

    public DownloadTask(TaskEntity task) {
        this.task = task;
    }

    @Override
    public void run() {
        download();
    }

    /**
     * Closes each non-null argument in order; an IOException is logged and the remaining ones are
     * still closed.
     */
    public static void close(Closeable... closeables) {
        for (Closeable cb : closeables) {
            if (cb != null) {
                try {
                    cb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public TaskEntity getTask() {
        return task;
    }

    /**
     * Sets cancelled status, saves it only if the task is already stored, and notifies
     * onCancelled; a running copy loop stops at its next chunk.
     */
    void markCancelled() {
        task.setStatus(5);
        TaskRepository.getInstance().updateIfExists(task);
        handler.sendEmptyMessage(5);
    }

    /**
     * Sets waiting status and notifies onWaiting without touching the repository.
     */
    void markWaiting() {
        task.setStatus(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * Sets paused status and removes the stored record, so a later run finds no local row and
     * inserts one again after the response arrives; a running copy loop stops at its next chunk.
     */
    void markPaused() {
        task.setStatus(4);
        TaskRepository.getInstance().delete(task);
        handler.sendEmptyMessage(4);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    void setClient(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Appends ".tmp11" to the name; "a.jpg" gives "a.jpg.tmp11".
     */
    private String tempName(String fileName) {
        return fileName + ".tmp11";
    }

    private void download() {
        // Refuses to start with code 7 when storage is low for the stored total size, before any
        // file or network work.
        if (CommonUtils.isStorageLowFor(task.getTotalSize())) {
            task.setStatus(7);
            handler.sendEmptyMessage(7);
            return;
        }
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        boolean addWatermark = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
                    .getBoolean("key_watermark_photo", false);
        FileOutputStream outputStream = null;
        try {
            // Fills a missing name from the URL and a missing path from the save directory, then
            // writes both back so later runs reuse them.
            String fileName = TextUtils.isEmpty(task.getFileName()) ?
                    FileUtil.getFileName(task.getUrl()) : task.getFileName();
            String filePath = TextUtils.isEmpty(task.getFilePath()) ?
                    FileUtil.getSaveDirectory() : task.getFilePath();
            task.setFileName(fileName);
            task.setFilePath(filePath);
            // With the watermark setting on, a file whose name lacks "VID" is downloaded under a
            // temp name, e.g. "a.jpg.tmp11", and the watermarked result is written under the real
            // name on completion.
            String realFileName = (addWatermark && !fileName.contains("VID")) ?
                    tempName(fileName) : fileName;
            final File file = new File(filePath, realFileName);
            // A create failure is only logged and the download carries on.
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    Log.e(TAG, "downloadByOkHttp: file create failure , path = "
                            + filePath + File.separator + realFileName);
                }
            }
            task.setStatus(2);
            handler.sendEmptyMessage(2);
            // Only an already stored task is updated here; a new one is inserted after a
            // successful response.
            TaskEntity local = TaskRepository.getInstance().findByTaskId(task.getTaskId());
            if (local != null) {
                TaskRepository.getInstance().updateIfExists(task);
            }
            long downloadedSize = task.getCompletedSize();
            // An empty file means no bytes were kept, so the stored completed size is discarded;
            // e.g. completed 500 with an empty file requests "bytes=0-".
            if (file.length() == 0) {
                downloadedSize = 0;
            }
            long totalSize = task.getTotalSize();
            // A known total that has already been reached finishes as completed without any
            // request.
            if (totalSize > 0 && totalSize == downloadedSize) {
                task.setStatus(8);
                handler.sendEmptyMessage(8);
                TaskRepository.getInstance().updateIfExists(task);
                return;
            }
            // Append mode keeps the earlier bytes, matching the Range start, so resumed data lands
            // after them.
            outputStream = new FileOutputStream(file, true);
            final Request request;
            // An unusable URL makes the builder throw IllegalArgumentException, which is reported
            // as code 6.
            try {
                request = new Request.Builder().url(task.getUrl())
                        .addHeader("RANGE", "bytes=" + downloadedSize + "-")
                        .build();
            } catch (IllegalArgumentException e) {
                task.setStatus(6);
                handler.sendEmptyMessage(6);
                Log.d("DownloadTask", e.getMessage());
                return;
            }
            final Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.e(TAG, "downloadByOkHttp: error code = " + response.code());
                response.close();
                // A 404 gives code 9 (file not found); any other failure gives code 6.
                if (response.code() == 404) {
                    task.setStatus(9);
                    handler.sendEmptyMessage(9);
                    return;
                } else {
                    task.setStatus(6);
                    handler.sendEmptyMessage(6);
                    return;
                }
            }
            final ResponseBody body = response.body();
            if (body == null) {
                response.close();
                return;
            }
            // Re-read after the request; a task that is still not stored is inserted and takes its
            // total size from the response's content length.
            local = TaskRepository.getInstance().findByTaskId(task.getTaskId());
            if (local == null) {
                TaskRepository.getInstance().insert(task);
                task.setTotalSize(body.contentLength());
            }
            task.setStatus(3);
            // Space is checked again against the bytes this response will send, which for a
            // resumed range is only the remainder.
            if (CommonUtils.isStorageLowFor(body.contentLength())) {
                task.setStatus(7);
                handler.sendEmptyMessage(7);
                response.close();
                return;
            }
            // Progress is saved and reported about every fiftieth of the total; e.g. a total of
            // 1,000,000 gives a period of 20,000 bytes. The integer division runs before the
            // conversion to double, so a total under 50 gives 0 and every chunk reports.
            double period = task.getTotalSize() / 50L;
            int sum = 0;
            inputStream = body.byteStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] data = new byte[2048];
            int len = 0;
            while ((len = bufferedInputStream.read(data)) > 0) {
                // A pause or cancel set by the mark methods ends the download here without any
                // further status message.
                if (task.getStatus() == 4
                        || task.getStatus() == 5) {
                    return;
                }
                outputStream.write(data, 0, len);
                downloadedSize += len;
                sum += len;
                task.setCompletedSize(downloadedSize);
                if (sum >= period) {
                    sum = 0;
                    TaskRepository.getInstance().updateIfExists(task);
                    handler.sendEmptyMessage(3);
                }
                // Reaching the exact total sends a final progress message, applies the watermark
                // from the temp file to the real name when it is in use, then marks the task
                // completed and saves it.
                if (downloadedSize == task.getTotalSize()) {
                    handler.sendEmptyMessage(3);
                    if (addWatermark && !task.getFileName().contains("VID")) {
                        final String srcPath = task.getFilePath() + realFileName;
                        final String targetPath = task.getFilePath() + task.getFileName();
                        WatermarkUtils.addWatermark(srcPath, targetPath);
                    }
                    task.setStatus(8);
                    handler.sendEmptyMessage(8);
                    TaskRepository.getInstance().updateIfExists(task);
                }
            }
        } catch (FileNotFoundException e) {
            task.setStatus(7);
            handler.sendEmptyMessage(7);
        } catch (final SocketTimeoutException | ConnectException e) {
            // Timeouts are also counted in analytics; both of these cases report code 6.
            if (e instanceof SocketTimeoutException) {
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoDownloadTimeout();
            }
            task.setStatus(6);
            handler.sendEmptyMessage(6);
        } catch (IOException e) {
            e.printStackTrace();
            task.setStatus(6);
            handler.sendEmptyMessage(6);
        } finally {
            // Runs on every return and exception path; close skips the streams that were never
            // opened.
            close(inputStream, bufferedInputStream, outputStream);
        }
    }
}
