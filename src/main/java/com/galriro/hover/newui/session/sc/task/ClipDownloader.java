/*
 * Downloads one clip's URL with the app's shared OkHttp client into the clip's file path, copying
 * in 8 KB chunks and reporting start and fractional progress to a listener. A RunFlag shared with
 * the other downloaders of the same run is checked before every read; clearing it stops the copy,
 * and download() then deletes the partial file. Finish and error callbacks are not sent from here,
 * because the runner's Rx chain calls them after download() returns or throws.
 */
package com.galriro.hover.newui.session.sc.task;

import android.util.Log;

import com.galriro.core.BaseApplication;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.zz.combine.util.ResourceUtils2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class ClipDownloader {
    /**
     * Shared with every downloader from the same start call, so the runner can cancel them all at
     * once.
     */
    private RunFlag runFlag;
    private VideoClip clip;
    private DownloadListener listener;

    interface DownloadListener {
        void onStart(VideoClip clip);
        void onProgress(VideoClip clip, float progress);
        void onError(VideoClip clip, Throwable error);
        void onFinish(VideoClip clip);
    }

    public ClipDownloader(RunFlag flag, VideoClip clip, DownloadListener listener) {
        this.runFlag = flag;
        this.clip = clip;
        this.listener = listener;
    }

    /**
     * Returns true only if the run is still active and the bytes written equal the content length,
     * when the server sends one.
     * A non-successful response throws, and a cancelled run returns false after deleting the file.
     */
    public boolean download() throws Exception {
        final VideoClip clip = this.clip;
        Log.i("DownloadTask", "downloadPerClip: " + clip.getUrl());

        long count = 0;
        final long startTime = System.currentTimeMillis();


        // Sent before the request, so each retried attempt reports start again.
        if (listener != null) {
            listener.onStart(this.clip);
        }

        OkHttpClient client = BaseApplication.getAppComponent().getOkHttpClient();
        Request request = new Request.Builder().url(clip.getUrl()).build();

        Response response = null;
        InputStream in = null;
        FileOutputStream out = null;

        long length;
        try {
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // OkHttp reports -1 when no length is sent, which skips progress reports and the
                // size check below.
                length = response.body().contentLength();
                in = response.body().byteStream();
                final String path = clip.getFilePath();
                ResourceUtils2.deleteFile(path);
                out = new FileOutputStream(path);

                byte[] buffer = new byte[1024 * 8];
                int bytesRead = 0;
                // stops early once the run flag is cleared
                while (runFlag.running && (bytesRead = in.read(buffer)) >= 0) {
                    count += bytesRead;
                    if (length > 0) {
                        // For example, 4,096 of 16,384 bytes gives 0.25.
                        float progress = (float) count / length;
                        reportProgress(progress);
                    }
                    out.write(buffer, 0, bytesRead);
                }
            } else {
                throw new RuntimeException("response error , code = " + response.code()
                        + " , message = " + response.message());
            }
        } finally {
            // Close failures are ignored, and the response is still released if reading or writing
            // threw.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
            if (response != null) {
                response.close();
            }
        }

        // Checked after the streams are closed, so the partial file is no longer open when
        // deleted.
        if (!runFlag.running) {
            FileUtils.deleteFileIfExists(clip.getFilePath());
            return false;
        }

        // A byte count that differs from a known content length returns false.
        if (length < 0 || count == length) {
            Log.i("DownloadTask", "downloadPerClip: download " + clip.getLength()
                    + " ms ,cost time " + (System.currentTimeMillis() - startTime)
                    + " , speed = " + (count / (System.currentTimeMillis() - startTime) * 1000f / 1024) + " kB/s");
            return true;
        }
        return false;
    }

    private void reportProgress(float progress) {
        if (listener != null) {
            listener.onProgress(clip, progress);
        }
    }

    public VideoClip getClip() {
        return clip;
    }
}
