/*
 * Wraps another RequestBody so that, while OkHttp writes it, the bytes passing through are
 * counted. A listener on the main thread is told each time the whole-number percentage changes.
 * Length and media type come straight from the wrapped body; only writeTo inserts the counting
 * sink.
 */
package com.galriro.hover.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {

    private BufferedSink bufferedSink;
    private RequestBody mRequestBody;
    private OnProgressListener mProgressListener;
    private Context mContext;
    /**
     * Bound to the context's main looper in the constructor, so listener callbacks run on the main
     * thread whichever thread performs the upload.
     */
    private Handler mHandler;

    public ProgressRequestBody(RequestBody requestBody, OnProgressListener progressListener,
                               Context context) {
        this.mRequestBody = requestBody;
        this.mProgressListener = progressListener;
        this.mContext = context;
        this.mHandler = new Handler(this.mContext.getMainLooper());
    }

    @Override
    public long contentLength() throws IOException {
        return mRequestBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return mRequestBody.contentType();
    }

    public void setProgressListener(OnProgressListener progressListener) {
        this.mProgressListener = progressListener;
    }

    public void unsetProgressListener() {
        this.mProgressListener = null;
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {

        // A fresh counting sink is built on every call, so if the body is written again, its count
        // starts from zero.
        bufferedSink = Okio.buffer(sink(sink));

        Log.e("updateFourth", "mRequestBody == null is " + (mRequestBody == null));
        mRequestBody.writeTo(bufferedSink);


        // Without this flush, bytes still held in the buffer would not reach the counting sink or
        // the network before writeTo returns, and the final percentage step could be missed.
        bufferedSink.flush();
    }

    private Sink sink(Sink sink) {
        return new ForwardingSink(sink) {
            private long writtenBytes = 0;
            private long totalBytes = 0;
            private int progress = 0;

            @Override
            public void write(Buffer source, final long byteCount) throws IOException {
                super.write(source, byteCount);

                // The total is read lazily on the first write, from the wrapped body's
                // contentLength.
                if (totalBytes == 0) {
                    totalBytes = contentLength();
                }

                writtenBytes += byteCount;
                // Example: 250 of 1000 bytes gives 25. Later writes that leave the value at 25
                // post nothing.
                int per = (int) ((100 * writtenBytes) / totalBytes);
                if (progress != per) {
                    progress = per;
                    if (mProgressListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is read again at run time, so one unset after
                                // posting is not called. writtenBytes is also read at run time, so
                                // it may exceed the value that triggered the post.
                                OnProgressListener listener = mProgressListener;
                                if (listener != null) {
                                    listener.onProgressUpdate(writtenBytes, totalBytes);
                                }
                            }
                        });
                    }
                }
            }
        };
    }
}
