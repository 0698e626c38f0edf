/*
 * Lets the user pack the app's logs and upload them to an OSS bucket, showing the file size,
 * upload progress and the time of the last successful send. Checking the confirmation box starts
 * LatestLogTask, which calls LogWriter.packLogs off the UI thread and then, on the UI thread,
 * stores the returned path in logFilePath, shows the size and enables submit. Submit calls
 * uploadLog, which builds an object name and starts an asynchronous put. Progress callbacks feed
 * showSendProgress, success saves the send time to shared preferences, and failure offers a retry.
 * onStop cancels whichever of the two tasks is still running and resets the views tied to it.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.LogWriter;
import com.galriro.core.BaseApplication;
import com.galriro.core.config.Hosts;
import com.galriro.hover.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SendLogFragment extends Fragment {

    private static final String TAG = SendLogFragment.class.getSimpleName();
    /**
     * Set by uploadLog and cleared only in onStop, which cancels it and hides the sending view
     * whenever it is non-null.
     */
    private OSSAsyncTask uploadTask;
    private View submitButton;

    private TextView logSizeText;
    private ImageView loadingImage;
    private CheckBox sureCheckBox;

    private Animation loadingAnimation;

    /**
     * Path returned by LogWriter.packLogs. It stays null until a pack succeeds and is the local
     * file given to the put request.
     */
    private String logFilePath;
    private View sendingView;

    private TextView sendingProgressText;
    private ProgressBar sendingProgressBar;
    /**
     * Pack task in flight. onStop cancels it only while its status is not FINISHED.
     */
    private LatestLogTask latestLogTask;
    private TextView lastSendTimeText;

    /**
     * Runs on every change of the confirmation box, including the unchecking that onStop does
     * itself.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new
            CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    buttonView.setChecked(isChecked);
                    if (isChecked) {
                        Log.d(TAG, "checked");
                        // While the size text is empty (nothing packed yet, or the last pack
                        // returned null), a new pack starts. Once a size is shown, checking the
                        // box again only re-enables submit.
                        if (logSizeText.getText() == null || logSizeText.getText().equals("")) {
                            loadingImage.setVisibility(View.VISIBLE);
                            loadingImage.startAnimation(loadingAnimation);
                            latestLogTask = new LatestLogTask();
                            latestLogTask.execute();
                        }
                        // The submit button is enabled only once the packing task has reported a
                        // path.
                        submitButton.setEnabled(logFilePath != null);
                    } else {
                        // Unchecking always disables submit. onStop relies on this when it
                        // unchecks the box after cancelling a pack.
                        submitButton.setEnabled(false);
                    }
                }
            };
    /**
     * Highest percentage shown for the current upload. It is -1 before any, so the first 0 passes
     * the check in showSendProgress.
     */
    private int lastProgress = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_send_log, container, false);
        submitButton = view.findViewById(R.id.setting_support_and_feedback_submit);
        logSizeText = (TextView) view.findViewById(R.id.text_log_size);
        loadingImage = (ImageView) view.findViewById(R.id.image_loading_log);
        sureCheckBox = (CheckBox) view.findViewById(R.id.btn_send_log_sure);
        sureCheckBox.setOnCheckedChangeListener(checkChangeListener);

        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_rotate);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        sendingView = view.findViewById(R.id.sending_view);
        sendingProgressBar = (ProgressBar) view.findViewById(R.id.sending_log_progress_bar);
        sendingProgressText = (TextView) view.findViewById(R.id.sending_log_progress_text);
        lastSendTimeText = (TextView) view.findViewById(R.id.text_last_send_time);

        // Shows the time that uploadLog's success callback saved under the same key. With no saved
        // value, the text keeps its layout default.
        String lastSendTime = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("key_log_last_send_time", null);
        if (lastSendTime != null && lastSendTime.length() > 0) {
            lastSendTimeText.setText(String.format(getResources().getString(R
                    .string.setting_support_and_feedback_last_send_time), lastSendTime));
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadLog();
            }
        });
        return view;
    }

    /**
     * Shows an upload percentage only if it is above the last one shown, so repeated or
     * out-of-order callbacks never move the bar back. The view update is posted with runOnUiThread
     * because the upload progress callback also calls this.
     */
    private void showSendProgress(final int progress) {
        final String progressStr = String.format(getResources().getString(R.string
                .setting_support_and_feedback_sending), progress);

        if (progress > lastProgress) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendingProgressBar.setProgress(progress);
                    sendingProgressText.setText(progressStr);
                }
            });
            lastProgress = progress;
        }
    }

    /**
     * Builds the object name, configures an OSS client and starts an asynchronous put of
     * logFilePath, then switches the screen to its sending state. It is called from the submit
     * button, which is enabled only once logFilePath is set, and from the retry dialog.
     */
    private void uploadLog() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = sdf.format(new Date());
        // Spaces are removed so the model forms one token in the object name; for example, a model
        // "X 1" becomes "X1".
        String androidModel = Build.MODEL.replaceAll(" ", "");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences
                (BaseApplication.getAppContext());

        String latestHoverSn = sharedPreferences.getString("key_latest_hover_sn",
                "");

        // Name layout: android/, then the stored key_latest_hover_sn value and a slash when that
        // value is non-empty, the timestamp, _crash_ when LogWriter reports a pending crash or
        // _log_ otherwise, the model, an underscore and six random digits. Example:
        // android/<sn>/<timestamp>_log_X1_<six digits>.
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append("android/");
        if (latestHoverSn.length() > 0) {
            nameBuilder.append(latestHoverSn + "/");
        }
        nameBuilder.append(date);
        if (LogWriter.getInstance(BaseApplication.getAppContext()).hasPendingCrash()) {
            nameBuilder.append("_crash_");
        } else {
            nameBuilder.append("_log_");
        }
        nameBuilder.append(androidModel).append("_").append(CommonUtils.generateRandomDigits(6));
        String name = nameBuilder.toString();

        PutObjectRequest putObjectRequest = new PutObjectRequest("hover-app-log1",
                name, logFilePath);
        putObjectRequest.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // A zero totalSize is skipped so there is no division by zero. The long product is
                // divided before the int cast; for example, 512 of 2048 bytes gives 51200 / 2048 =
                // 25.
                if (totalSize > 0) {
                    int progress = (int) (currentSize * 100 / totalSize);
                    showSendProgress(progress);
                }
            }
        });
        // 鉴权秘钥获取
        OSSPlainTextAKSKCredentialProvider credentialProvider;
        credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
        conf.setSocketTimeout(15 * 1000); // socket超时15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次

        com.alibaba.sdk.android.oss.common.OSSLog.enableLog();
        OSSClient oss = new OSSClient(getActivity(), Hosts.ossEndpoint("http://oss-cn-shanghai.aliyuncs.com"),
                credentialProvider, conf);

        // Both callbacks post their view changes with runOnUiThread. Neither touches uploadTask or
        // the submit button.
        uploadTask = oss.asyncPutObject(putObjectRequest, new com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<PutObjectRequest,
                com.alibaba.sdk.android.oss.model.PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, com.alibaba.sdk.android.oss.model.PutObjectResult result) {
                Log.d(TAG, "PutObject UploadSuccess");
                Log.d(TAG, "ETag:" + result.getETag());
                Log.d(TAG, "RequestId:" + result.getRequestId());

                // Saved under the key onCreateView reads, so the time is shown again when the
                // fragment is recreated.
                final String lastSendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date());
                LogWriter.getInstance(BaseApplication.getAppContext()).saveState();
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("key_log_last_send_time", lastSendTime);
                editor.apply();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lastSendTimeText.setText(String.format(getResources().getString(R
                                .string.setting_support_and_feedback_last_send_time),
                                lastSendTime));
                        showMessage(R.string.setting_support_and_feedback_successfully, true);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request,
                                           ClientException clientException, ServiceException serviceException) {
                // Each exception is checked on its own because either one may be null.
                if (clientException != null) {
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    Log.e(TAG, "ErrorCode:" + serviceException.getErrorCode());
                    Log.e(TAG, "RequestId:" + serviceException.getRequestId());
                    Log.e(TAG, "HostId:" + serviceException.getHostId());
                    Log.e(TAG, "RawMessage:" + serviceException
                            .getRawMessage());
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Confirming calls uploadLog again, which builds a new object name from a
                        // fresh timestamp and random suffix. Cancelling finishes the hosting
                        // activity.
                        new AlertHelper().showConfirmDialog(getActivity(), getString(R.string
                                        .setting_support_and_feedback_resend), null,
                                null, new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        uploadLog();
                                    }

                                    @Override
                                    public void onCancel() {
                                        getActivity().finish();
                                    }
                                });
                    }
                });
            }
        });
        // Reset once the request is started so that the 0 sent just below is accepted, even after
        // an earlier upload reached 100.
        lastProgress = -1;
        sendingView.setVisibility(View.VISIBLE);
        showSendProgress(0);
        // Disabled so a second tap cannot start a parallel upload. Only onStop enables it again,
        // when it cancels the task.
        submitButton.setEnabled(false);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // Only the upload is cancelled here; the submit button is enabled again so the user can
        // send once they return.
        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
            sendingView.setVisibility(View.GONE);
            submitButton.setEnabled(true);
        }
        // A pack that is still running is cancelled and the box unchecked. Unchecking fires
        // checkChangeListener, which disables submit.
        if (latestLogTask != null && latestLogTask.getStatus() != AsyncTask.Status.FINISHED) {
            latestLogTask.cancel(true);
            latestLogTask = null;
            sureCheckBox.setChecked(false);
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.GONE);
        }
    }

    private void showMessage(int resId, boolean backEnable) {
        AlertHelper alertHelper = new AlertHelper();
        alertHelper.showAlert(getActivity(), getString(resId), backEnable);
    }

    /**
     * Raw AsyncTask that runs LogWriter.packLogs on a background thread and passes the path to
     * onLatestLogFound on the UI thread. As an inner class, it writes the fragment's views and
     * fields directly.
     */
    class LatestLogTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return findLatestLogPath(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the String from packLogs, which may be null.
            onLatestLogFound((String) result);
        }

        protected String findLatestLogPath(Object... params) {
            return LogWriter.getInstance(BaseApplication.getAppContext()).packLogs();
        }

        protected void onLatestLogFound(String logPath) {
            // A null path from packLogs shows a message and stops the loading animation.
            if (logPath == null) {
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.GONE);
                showMessage(R.string.setting_support_and_feedback_no_more_log, true);
            } else {
                // File.length returns 0 for a missing file, so a file that has vanished shows a
                // zero size instead of throwing.
                File log = new File(logPath);
                long size = log.length();
                logFilePath = logPath;
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.GONE);
                logSizeText.setVisibility(View.VISIBLE);
                logSizeText.setText(CommonUtils.formatFileSize(size));
                submitButton.setEnabled(true);
                // Only the success branch clears latestLogTask. After a null result, the finished
                // task stays referenced and onStop skips it because its status is FINISHED.
                latestLogTask = null;
            }
        }
    }
}
