/*
 * Uploads one local file to an OSS bucket under a given object key and reports progress, success
 * and failure to a single UploadCallback. A caller builds it with the client, bucket, key and
 * path, sets a listener, then calls upload. upload starts an asynchronous put and keeps the
 * returned task so that cancel can stop it. The listener must be set before upload runs, because
 * every SDK callback calls it directly.
 */
package com.galriro.hover.videoeditor.share.upload;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class OssUploader {

    private OSS ossClient;
    private String bucketName;
    private String objectKey;
    private String filePath;
    private OssUploader.UploadCallback listener;
    /**
     * Null until upload is first called, and replaced on each later call, so cancel only reaches
     * the most recent put.
     */
    private OSSAsyncTask task;

    public OssUploader(OSS ossClient, String bucketName, String objectKey, String filePath) {
        this.ossClient = ossClient;
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.filePath = filePath;
    }

    public OssUploader setListener(UploadCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns this so setListener(...).upload() can be chained; the put is only started here, not
     * finished, when the method returns.
     */
    public OssUploader upload(){
        // 文件上传请求对象
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, filePath);
        // 文件上传进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Turns byte counts into a fraction from 0 to 1, e.g. 250 of 1000 bytes gives
                // 0.25; the 1.0f forces floating-point division.
                listener.onProgress(currentSize * 1.0f / totalSize);
            }
        });
        // 异步上传请求
         task = ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObjectUpload", "PutObjectUploadSuccess");
                Log.d("PutObjectUpload", "ETag" + result.getETag());
                Log.d("PutObjectUpload", "RequestId" + result.getRequestId());

                listener.onSuccess(request, result);

            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("PutObjectUpload", "ErrorCode" + serviceException.getErrorCode());
                    Log.e("PutObjectUpload", "RequestId" + serviceException.getRequestId());
                    Log.e("PutObjectUpload", "HostId" + serviceException.getHostId());
                    Log.e("PutObjectUpload", "RawMessage" + serviceException.getRawMessage());

                }
                // Both exceptions are forwarded as received, so the listener must expect either
                // one to be null.
                listener.onFailure(request, clientException, serviceException);
            }
        });
        return this;
    }

    public void cancel(){
        // Does nothing when upload was never called or when the put has already finished.
        if (null != task && !task.isCompleted()) {
            task.cancel();
        }
    }

    public interface UploadCallback {

        void onSuccess(PutObjectRequest request, PutObjectResult result);

        void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException);

        void onProgress(float progress);
    }
}
