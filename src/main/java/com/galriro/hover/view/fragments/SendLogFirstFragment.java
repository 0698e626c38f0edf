/*
 * First screen of a log-sending flow driven by SendLogController, where the user chooses between
 * sending the app's own logs and fetching the device's log. On view creation, LogUploadTask packs
 * the app logs on a background thread while a spinner rotates. Its result sets logPath, the size
 * text and whether the app log can be sent. The send view either uploads the packed file through
 * the controller, with updateProgress showing the progress, or hands the device-log case to the
 * controller's steps. setLogSender must be called before the send view is clicked.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;

import java.io.File;

public class SendLogFirstFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SendLogFirstFragment.class.getSimpleName();
    /**
     * Cleared when packing returns no file. The app log then cannot be sent, and onStart does not
     * pack again.
     */
    boolean appLogAvailable;
    private View appLogButton;
    /**
     * Decides what the send view does: upload the app log when true, fetch the device log when
     * false.
     */
    boolean appLogSelected;
    /**
     * Set in onAttach and used as the context for animations, preferences, network checks and UI
     * posting.
     */
    private Activity activity;
    private View hoverLogButton;
    /**
     * Non-null only while a packing task is running; onStart and onStop both test it.
     */
    private LogUploadTask logTask;
    private SendLogController logSender;
    private TextView logSizeText;
    /**
     * Path of the packed log file; it stays null until packing succeeds.
     */
    private String logPath;
    private ImageView loadingImage;
    private ProgressBar progressBar;
    private TextView progressText;
    private View sendingView;
    private TextView sendButton;

    public SendLogFirstFragment() {
        this.appLogAvailable = true;
        this.appLogSelected = true;
    }

    public void setLogSender(final SendLogController logSender) {
        this.logSender = logSender;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View rootView = layoutInflater.inflate(R.layout.fragment_send_log_first, viewGroup, false);
        ((Toolbar)rootView.findViewById(R.id.toolbar_log_first)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The toolbar's navigation icon behaves like the back button.
                SendLogFirstFragment.this.activity.onBackPressed();
            }
        });
        this.appLogButton = rootView.findViewById(R.id.layout_app_log);
        this.hoverLogButton = rootView.findViewById(R.id.layout_hover_log);
        this.sendButton = (TextView)rootView.findViewById(R.id.btn_fragment_send_log_first);
        // The app log starts selected, matching the initial value of appLogSelected.
        this.appLogButton.setSelected(true);
        this.hoverLogButton.setSelected(false);
        this.appLogButton.setOnClickListener(this);
        this.hoverLogButton.setOnClickListener(this);
        this.sendButton.setOnClickListener(this);
        this.logSizeText = (TextView)rootView.findViewById(R.id.text_log_size);
        this.loadingImage = (ImageView)rootView.findViewById(R.id.image_loading_log);
        this.sendingView = rootView.findViewById(R.id.sending_view);
        this.progressBar = (ProgressBar)rootView.findViewById(R.id.sending_log_progress_bar);
        this.progressText = (TextView)rootView.findViewById(R.id.sending_log_progress_text);
        // Packing starts here and sets logTask, so the onStart that follows does not start a
        // second task.
        startPacking();
        // This runs the app-log branch of onClick. Until packing fills logSizeText, that branch
        // skips the selection change and only re-checks appLogAvailable.
        this.appLogButton.callOnClick();
        return rootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.layout_app_log: {
                // The app log can be selected only once logSizeText holds text, which
                // onLogCollected sets whether or not packing succeeded.
                if (!TextUtils.isEmpty(this.logSizeText.getText().toString().trim())) {
                    this.appLogSelected = true;
                    this.appLogButton.setSelected(true);
                    this.hoverLogButton.setSelected(false);
                    this.sendButton.setText(R.string.setting_support_and_feedback_submit);
                    this.sendButton.setEnabled(true);
                }
                // After a failed pack the option can still be selected, but the send view stays
                // disabled.
                if (!this.appLogAvailable) {
                    this.sendButton.setEnabled(false);
                    break;
                }
                break;
            }
            case R.id.layout_hover_log: {
                // The device-log option needs no packed file, so sending is always enabled for it.
                this.appLogSelected = false;
                this.appLogButton.setSelected(false);
                this.hoverLogButton.setSelected(true);
                this.sendButton.setText(R.string.get_hover_log);
                this.sendButton.setEnabled(true);
                break;
            }
            case R.id.btn_fragment_send_log_first: {
                if (this.appLogSelected) {
                    // The upload needs internet access; otherwise the controller shows its network
                    // error and nothing else changes here.
                    if (CommonUtils.isInternetConnected(this.activity)) {
                        // While uploading, the send view and both options are locked and the
                        // sending view is shown. The packed path and this fragment are passed to
                        // sendAppLog.
                        this.sendButton.setEnabled(false);
                        this.logSender.sendAppLog(this.logPath, this);
                        this.sendingView.setVisibility(View.VISIBLE);
                        this.appLogButton.setClickable(false);
                        this.hoverLogButton.setClickable(false);
                        break;
                    }
                    else {
                        this.logSender.showNetworkError();
                        break;
                    }
                }
                // A hover log that has finished downloading can be shown directly
                else if (!this.logSender.isDownloading() && Preferences.getBoolean(this.activity, "key_is_finish_download", false) && new File(SendLogController.HOVER_LOG_PATH).exists()) {
                    // When the controller is not downloading, the finish flag is stored and the
                    // log file exists, the controller is moved straight to a later state and step;
                    // otherwise it is sent to its download step.
                    this.logSender.setState(23);
                    this.logSender.goToStep(3);
                    break;
                }
                else {
                    this.logSender.goToStep(2);
                    break;
                }
            }
        }
    }

    public void updateProgress(final int progress) {
        // The string is formatted on the calling thread and only the view updates are posted. This
        // lets a worker thread call it; progress feeds both the bar and the text.
        final String text = String.format(this.getString(R.string.setting_support_and_feedback_sending), progress);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SendLogFirstFragment.this.progressBar.setProgress(progress);
                SendLogFirstFragment.this.progressText.setText(text);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Packing cancelled by onStop before it finished is started again here.
        if (this.logTask == null && this.logPath == null && this.appLogAvailable) {
            startPacking();
        }
    }

    /**
     * Shows the spinner and packs the logs on a background task.
     */
    private void startPacking() {
        // A linear interpolator keeps the spinner turning at a constant speed.
        final Animation loadAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.loading_rotate);
        loadAnimation.setInterpolator(new LinearInterpolator());
        this.loadingImage.setVisibility(View.VISIBLE);
        // The task is stored in logTask before it starts, so onStop can cancel it and onStart can
        // see that one is running.
        this.loadingImage.startAnimation(loadAnimation);
        (this.logTask = new LogUploadTask()).execute(new Object[0]);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled AsyncTask does not run onPostExecute, so the spinner is stopped here
        // instead. logTask is cleared so that onStart packs again.
        if (this.logTask != null && this.logTask.getStatus() != AsyncTask.Status.FINISHED) {
            this.logTask.cancel(true);
            this.logTask = null;
            this.loadingImage.clearAnimation();
            this.loadingImage.setVisibility(View.GONE);
        }
    }

    /**
     * doInBackground calls packLogs on a worker thread, and onPostExecute hands the resulting path
     * to onLogCollected on the UI thread.
     */
    private class LogUploadTask extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(final Object... params) {
            return this.collectLogPath(params);
        }

        @Override
        protected void onPostExecute(final String path) {
            this.onLogCollected(path);
        }

        protected String collectLogPath(final Object... params) {
            return LogWriter.getInstance(BaseApplication.getAppContext()).packLogs();
        }

        protected void onLogCollected(final String path) {
            SendLogFirstFragment.this.loadingImage.clearAnimation();
            SendLogFirstFragment.this.loadingImage.setVisibility(View.GONE);
            SendLogFirstFragment.this.logSizeText.setVisibility(View.VISIBLE);
            // A null path means nothing was packed: the app log is marked unavailable and the send
            // view is disabled.
            if (path == null) {
                SendLogFirstFragment.this.appLogAvailable = false;
                SendLogFirstFragment.this.logSizeText.setText(R.string.empty_size);
                SendLogFirstFragment.this.sendButton.setEnabled(false);
                SendLogFirstFragment.this.logTask = null;
            }
            else {
                // The file's byte length is formatted by CommonUtils for display. Both branches
                // clear logTask, and with logPath set or appLogAvailable false, onStart will not
                // pack again.
                final long length = new File(path).length();
                SendLogFirstFragment.this.logPath = path;
                SendLogFirstFragment.this.logSizeText.setText(CommonUtils.formatFileSize(length));
                SendLogFirstFragment.this.sendButton.setEnabled(true);
                SendLogFirstFragment.this.logTask = null;
            }
        }
    }
}
