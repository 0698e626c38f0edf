/*
 * An OkHttp interceptor that writes two log lines for each request: one before it passes down the
 * chain, and one after the response comes back. Both lines carry the request URL.
 */
package com.galriro.hover.videoeditor.share.upload;

import com.galriro.core.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each call to the upload service and the code it answers with.
 */
public class UploadInterceptor implements Interceptor {

    private static final String TAG = UploadInterceptor.class.getSimpleName();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.log(TAG, request.method() + " " + request.url());
        // If proceed throws an IOException, the second log line is skipped and the exception
        // reaches the caller unchanged.
        Response response = chain.proceed(request);
        Logger.log(TAG, response.code() + " " + request.url());
        return response;
    }
}
