/*
 * Sends a file as an octet-stream request body starting at a byte offset, so only the part after
 * the offset is uploaded. While OkHttp writes the body, progress goes to a ProgressListener on the
 * main thread, measured against the whole file length rather than just the part being sent.
 */
package com.galriro.hover.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class ProgressFileRequestBody extends RequestBody {
    private static final String TAG = ProgressFileRequestBody.class.getSimpleName();
    private File file;
    private long offset;
    private Handler handler;
    private ProgressListener listener;

    public ProgressFileRequestBody(File file, ProgressListener listener, Context context, long offset) {
        this.file = file;
        this.listener = listener;
        this.offset = offset;
        // The handler is bound to the main looper, so listener callbacks run on the UI thread
        // whichever thread OkHttp writes on.
        this.handler = new Handler(context.getMainLooper());
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {
        // Only the bytes after offset are declared; for example, a 10000-byte file with offset
        // 4000 gives 6000.
        return file.length() - offset;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = file.length();
        byte[] buffer = new byte[2048];
        FileInputStream inputStream = new FileInputStream(file);

        // Skip the part that was already uploaded
        long skipL = offset;
        while (skipL > 0) {
            // skip may move fewer bytes than requested, so the loop repeats until the whole offset
            // has been passed.
            long size = inputStream.skip(skipL);
            Log.d(TAG, " skipped:" + size);
            if (size == -1) {
                Log.e(TAG, "skip inputStream error");
                return;
            }
            skipL -= size;
        }

        // Counting from offset makes the percentage cover the whole file: with 10000 bytes and
        // offset 4000, the first 2048-byte read gives 6048, which is 60%.
        long upload = offset;
        int readCount;
        int progress = 0;
        Log.d(TAG, " write to server. len:" + fileLength);
        try {
            while ((readCount = inputStream.read(buffer)) != -1) {
                upload += readCount;
                sink.write(buffer, 0, readCount);
                int currentProgress = (int) (upload * 100 / fileLength);
                // A callback is posted only when the integer percent changes, which holds
                // main-thread posts to at most about one per percent.
                if (progress != currentProgress) {
                    progress = currentProgress;
                    // The running total is copied because the posted Runnable runs later, after
                    // upload has already moved on.
                    final long finalUpload = upload;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(finalUpload, fileLength);
                        }
                    });
                }
            }
            sink.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            inputStream.close();
        }
    }
}
