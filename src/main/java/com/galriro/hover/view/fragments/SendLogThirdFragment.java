/*
 * Upload screen of the log flow: it shows the size of the file at SendLogController.logFilePath
 * and lets the user start or cancel its upload through the controller. The controller's state
 * decides both the layout in updateState and the button's action in onClick. The connection checks
 * in onClick choose between uploading at once, warning about mobile data, or calling
 * controller.confirmUpload. Progress comes in through updateProgress.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galriro.core.camera.HoverController;
import com.galriro.core.util.NetworkUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.download2.DialogUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * A simple {@link Fragment} subclass.
 */
public class SendLogThirdFragment extends Fragment implements View.OnClickListener {

    private View progressContainer;
    private View uploadLabel;
    private ProgressBar uploadProgressBar;
    private TextView uploadProgressText;
    private TextView actionButton;
    private Activity activity;
    /**
     * Set by the manager before the view is created, because onCreateView reads its state.
     */
    private SendLogController controller;
    private final String TAG = SendLogThirdFragment.class.getSimpleName();

    public void setController(SendLogController controller) {
        this.controller = controller;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_log_third, container, false);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_log_third);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow cancels without checking the state, unlike cancelUpload below,
                // which cancels only in state 24.
                controller.cancelUpload();
                controller.goToStep(1);
            }
        });
        uploadProgressBar = (ProgressBar) view.findViewById(R.id.upload_hover_log_progressbar);
        actionButton = (TextView) view.findViewById(R.id.btn_fragment_send_log_third);
        uploadLabel = view.findViewById(R.id.upload_hover_log_text);
        uploadProgressText = (TextView) view.findViewById(R.id.upload_hover_log_progress);
        progressContainer = view.findViewById(R.id.upload_hover_log_progress_container);
        TextView logSizeText = (TextView) view.findViewById(R.id.upload_hover_log_size);
        actionButton.setOnClickListener(this);
        updateState(controller.getState());
        // The shared static path must be set before this screen is shown, since new File throws
        // NullPointerException on null. A missing file has length 0 and shows 0.0MB.
        File logFile = new File(SendLogController.logFilePath);
        double mb = (double)logFile.length() / 1024 / 1024;
        logSizeText.setText(new DecimalFormat("0.0").format(mb) + "MB");
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public void updateProgress(final int progress) {
        // Posted to the UI thread so upload callbacks can call this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadProgressBar.setProgress(progress);
                uploadProgressText.setText(String.valueOf(progress) + "%");
            }
        });
    }

    public void updateState(int state) {
        // State 23 shows the label and upload button, and 24 shows the progress and cancel button.
        // Other states leave the views as they are.
        switch (state) {
            case 23:
                progressContainer.setVisibility(View.GONE);
                uploadLabel.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.upload_hover_log);
                break;
            case 24:
                progressContainer.setVisibility(View.VISIBLE);
                uploadLabel.setVisibility(View.GONE);
                actionButton.setText(R.string.upload_hover_log_cancel);
                break;
            default:
                break;
        }
    }

    private void startUpload() {
        // The views switch to the uploading look before the controller call, and this fragment is
        // passed along with the path.
        progressContainer.setVisibility(View.VISIBLE);
        uploadLabel.setVisibility(View.GONE);
        actionButton.setText(R.string.upload_hover_log_cancel);
        controller.uploadLogFile(SendLogController.logFilePath, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fragment_send_log_third:
                // State 24 is checked first, so a tap during an upload always cancels it and
                // restores the label with zero progress.
                if (controller.getState() == 24) {
                    controller.cancelUpload();
                    progressContainer.setVisibility(View.GONE);
                    uploadLabel.setVisibility(View.VISIBLE);
                    uploadProgressBar.setProgress(0);
                    uploadProgressText.setText("0%");
                    actionButton.setText(R.string.upload_hover_log);
                } else if (!HoverController.getInstance(BaseApplication.getAppContext())
                            .isConnected() && NetworkUtils.isWifiConnected(activity)) {
                    // Uploads at once only when HoverController reports no connection and
                    // NetworkUtils reports Wi-Fi.
                    startUpload();
                }  else if (!HoverController.getInstance(BaseApplication.getAppContext())
                        .isConnected() && NetworkUtils.isMobileNetwork(activity)) {
                    // Same connection check but on mobile data. Confirm opens the system Wi-Fi
                    // settings, and cancel uploads anyway.
                    DialogUtils.showConfirmDialog(activity, getString(R.string.too_large_to_upload),
                            getString(R.string.connect),
                            getString(R.string.video_continue), new DialogUtils.ConfirmCallback
                                    () {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "startUpload: ");
                            startUpload();
                        }
                    });
                } else {
                    // Reached when HoverController reports a connection, or when neither Wi-Fi nor
                    // mobile data is detected.
                    controller.confirmUpload();
                }
                break;
            default:
                break;
        }
    }

    public void cancelUpload() {
        // Called from the manager's goBack on step three. It cancels only a running upload, but
        // always returns to step one.
        if (controller.getState() == 24) {
            controller.cancelUpload();
        }
        controller.goToStep(1);
    }
}
