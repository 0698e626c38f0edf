/*
 * Drives the download screen of the log flow, where a log is downloaded through SendLogController
 * and its progress is shown. The controller's integer state decides both how updateState lays out
 * the views and what the action button does in onClick. updateDownloadSize, updateProgress and
 * showRetryDialog are public so the controller side can push download events in. Cancelling or
 * backing out goes through confirmation dialogs that call back into the controller.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galriro.core.util.Preferences;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.download2.DialogUtils;

import java.text.DecimalFormat;

public class SendLogSecondFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = SendLogSecondFragment.class.getSimpleName();
    private Activity activity;
    /**
     * Must be set through setController before the view is created, because onCreateView reads its
     * state.
     */
    private SendLogController controller;
    private TextView downloadTitleText;
    private TextView progressPercentText;
    private ProgressBar downloadProgressBar;
    private View downloadLayout;
    private TextView downloadSizeText;
    private TextView actionButton;

    public void setController(SendLogController controller) {
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_send_log_second, container, false);
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_log_second);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        actionButton = (TextView) view.findViewById(R.id.btn_fragment_send_log_second);
        actionButton.setOnClickListener(this);
        downloadProgressBar = (ProgressBar) view.findViewById(R.id.download_hover_log_progressbar);
        downloadTitleText = (TextView) view.findViewById(R.id.download_hover_log_text);
        progressPercentText = (TextView) view.findViewById(R.id.download_hover_log_progress);
        downloadLayout = view.findViewById(R.id.download_hover_log_layout);
        downloadSizeText = (TextView) view.findViewById(R.id.download_hover_log_size);
        // Draws the screen for the state the controller is already in, so the view matches any
        // download started earlier.
        updateState(controller.getState());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The firmware check runs before any state branch. While HoverController reports a
            // version that is not greater than the given one, the button only shows the update
            // dialog.
            case R.id.btn_fragment_send_log_second:
                //检查固件
                if (!VersionUtils.isGreaterVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(),
                        "1-1.8-1.0.21")) {
                    showUpdateFirmwareDialog();
                    break;
                }
                Log.d(TAG, "onClick: status=" + controller.getState());
                // States below 22 start a download when the controller allows it. State 22 asks
                // whether to cancel without leaving the screen, and 23 moves on to step three. Any
                // higher state does nothing.
                if (controller.getState() < 22) {
                    if (controller.canDownload()) {
                        controller.startDownload(this);
                    }
                } else if (controller.getState() == 22) {
                    showCancelDialog(false);
                } else if (controller.getState() == 23) {
                    //下一步，上传
                    controller.goToStep(3);
                }
                break;
            default:
                break;
        }
    }


    public void showUpdateFirmwareDialog() {
        // onConfirm returns to step one. onCancel opens SettingsBaseActivity with the category
        // extra set to 2.
        DialogUtils.showConfirmDialog(activity, getResources().getString(R.string
                        .alert_to_update_firmware), getResources().getString(R.string
                        .update_firmware_no),
                getResources().getString
                        (R.string.update_firmware_yes), new DialogUtils.ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                        controller.goToStep(1);
                    }

                    @Override
                    public void onCancel() {
                        Intent intent = new Intent(getActivity(), SettingsBaseActivity.class);
                        intent.putExtra("com.galriro.hover.setting_category", 2);
                        getActivity().startActivity(intent);
                    }
                });

    }

    public void showRetryDialog() {

        // Confirming only resets the controller to state 20 and redraws, so the user must press
        // the action button again to download. Cancelling pauses the download.
        DialogUtils.showConfirmDialog(activity, getString(R.string.download_hover_log_retry),
                getString(R.string.cancel), getString(R.string
                        .setting_update_firmware_download_retry),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        controller.setState(20);
                        updateState(controller.getState());
                    }

                    @Override
                    public void onCancel() {
                        controller.pauseDownload();
                    }
                });
    }

    private void showCancelDialog(final boolean isGoBack) {
        DialogUtils.showConfirmDialog(activity, getString(R.string.download_hover_log_cancel),
                getString(R.string.yes),
                getString(R.string.cancel), new DialogUtils.ConfirmCallback() {

                    @Override
                    public void onConfirm() {

                        // After clearing, the views are reset to much the same look that
                        // updateState gives state 20, without calling it.
                        controller.clearDownload();
                        downloadTitleText.setVisibility(View.VISIBLE);
                        downloadLayout.setVisibility(View.GONE);
                        progressPercentText.setText("0%");
                        downloadProgressBar.setProgress(0);
                        actionButton.setText(R.string.download);
                        // Only the back path leaves the screen; the button path stays so the user
                        // can download again.
                        if (isGoBack) {
                            controller.goToStep(1);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    public void updateDownloadSize(long downloadedSize, long fileSize) {
        downloadTitleText.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        DecimalFormat format = new DecimalFormat("0.0");
        // Bytes become megabytes with one decimal; for example, 3,670,016 / 1024 / 1024 = 3.5,
        // shown as 3.5MB.
        downloadSizeText.setText(format.format((double) downloadedSize / 1024 / 1024) + "MB");
        controller.pauseDownload();
        actionButton.setText(R.string.btn_cancel);
    }

    public void updateProgress(int progress) {
        downloadProgressBar.setProgress(progress);
        progressPercentText.setText(String.valueOf(progress) + " %");
        // At 100 or more, the button becomes the next button, which onClick acts on in state 23.
        if (progress >= 100) {
            downloadProgressBar.setMax(1);
            actionButton.setText(R.string.setting_update_firmware_button_next);
        }
    }

    private void updateSizeText() {
        double mb = (double) controller.getDownloadedBytes() / 1024 / 1024;
        DecimalFormat format = new DecimalFormat("0.0");
        downloadSizeText.setText(format.format(mb) + "MB");
    }

    public void updateState(int state) {
        // The flag is cleared on every call and set again only for state 23, so it is true only
        // while the last drawn state was 23.
        Preferences.setBoolean(activity, "key_is_finish_download", false);
        // States 20 and 21 draw zero progress, while 21 also shows the downloaded size. Values
        // outside 20 to 23 leave the views unchanged.
        switch (state) {

            case 20:
                downloadTitleText.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                updateProgress(0);
                actionButton.setText(R.string.download);
                break;
            case 21:
                downloadTitleText.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                updateProgress(0);
                actionButton.setText(R.string.download);
                updateSizeText();
                break;
            // State 22 keeps the current progress and turns the button into cancel, which onClick
            // answers with the cancel dialog.
            case 22:
                downloadTitleText.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.btn_cancel);
                updateSizeText();
                break;
            case 23:
                Preferences.setBoolean(activity, "key_is_finish_download", true);
                downloadTitleText.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.setting_update_firmware_button_next);
                updateProgress(100);
                updateSizeText();
                break;
            default:
                break;
        }
    }

    public void handleBack() {
        // Leaving during state 22 needs the user's confirmation, which clears the download before
        // returning. Any other state goes straight back to step one.
        if (controller.getState() == 22) {
            showCancelDialog(true);
        } else {
            controller.goToStep(1);
        }
    }
}
