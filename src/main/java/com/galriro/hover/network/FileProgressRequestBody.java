/*
 * Uploads a file as a raw octet-stream request body, starting at a byte offset so an interrupted
 * upload can resume. writeTo skips the bytes already sent, streams the rest in 2048-byte chunks,
 * and posts progress to the listener on the main thread whenever the whole-number percentage of
 * the full file changes.
 */
package com.galriro.hover.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileProgressRequestBody extends RequestBody {

    private final static String TAG = FileProgressRequestBody.class.getSimpleName();

    private final static int DEFAULT_BUFFER_SIZE = 2048;

    private Handler mHandler;

    private long mOffset;

    private File mFile;

    private OnProgressListener mProgressListener;

    public FileProgressRequestBody(File file, OnProgressListener progressListener, Context context, long offset) {
        this.mFile = file;
        this.mProgressListener = progressListener;
        this.mOffset = offset;
        // Binding the handler to the main looper makes the listener run on the UI thread while
        // writeTo runs on the network thread.
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public long contentLength() throws IOException {
        // Only the bytes after the offset are sent; for example, a 1000-byte file with offset 400
        // reports a length of 400.
        return mFile.length() - mOffset;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = mFile.length();

        long uploaded = 0;
        int percent = 0;

        FileInputStream fis = new FileInputStream(mFile);

        {
            // 跳过已上传的部分
            long tmpOffset = mOffset;
            // skip may move fewer bytes than asked, so it loops until the whole offset is
            // consumed.
            while (tmpOffset > 0) {
                long skipped = fis.skip(tmpOffset);
                Log.d(TAG, " skipped:" + skipped);
                if (skipped == -1) {
                    Log.e(TAG, "skip inputStream error");
                    return;
                }

                tmpOffset -= skipped;
            }
        }

        uploaded = mOffset;
        Log.d(TAG," write to server. len:" + total);

        try {
            int len;
            final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            while ((len = fis.read(buffer)) != -1) {
                uploaded += len;

                sink.write(buffer, 0, len);

                // Percent of the full file, not of this request: with total 10000 and offset 4000,
                // the first 2048-byte read gives 6048 and 60. An empty file never enters the loop,
                // so total is never zero here.
                int new_percent = (int) (100 * uploaded / total);

                // 百分比变化时才在主线程通知进度
                if (percent != new_percent) {
                    // Copied into a final local because the posted runnable runs later, after
                    // uploaded has moved on.
                    final long alreadyUpload = uploaded;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressListener.onProgressUpdate(alreadyUpload, total);
                        }
                    });
                }

                percent = new_percent;
            }
            sink.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            fis.close();
        }
    }
}
