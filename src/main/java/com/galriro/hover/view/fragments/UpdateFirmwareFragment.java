/*
 * Runs the firmware install screen. On creation it checks the system model code and battery level
 * through HoverController and either shows a blocking alert or asks the user to confirm.
 * Confirming attaches this fragment to a FirmwareUpdateManager, which then drives the screen
 * through updateProgress, updateStepVisibility, the alert methods and release. The screen moves
 * among loading, failed, aborted and upload-hint panels. The manager follows the fragment
 * lifecycle: resume in onResume, release in onPause and cancelUpload in onDestroy.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.control.support.FirmwareUpdateManager;

public class UpdateFirmwareFragment extends Fragment implements View.OnClickListener {
    TextView abortButton;
    /**
     * Step panels that updateStepVisibility, the click handlers and showUploadHint switch between.
     */
    private View loadingLinear, failedLinear, uploadHintLinear;
    private View processAborted;
    private ProgressBar progressBar;
    private FirmwareUpdateManager updater;
    private View rootView;
    private ImageView uploadHintImage;
    TextView downloadingHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.setting_update_firmware_step4, container, false);
        loadingLinear = rootView.findViewById(R.id.setting_update_firmware_step4_loading_linear);
        failedLinear = rootView.findViewById(R.id.setting_update_firmware_step4_failed_linear);
        processAborted = rootView.findViewById(R.id.setting_update_firmware_step4_process_aborted);
        uploadHintLinear=rootView.findViewById(R.id.setting_update_firmware_step4_upload_hint_linear);
        rootView.findViewById(R.id.setting_update_firmware_step4).setVisibility(View.VISIBLE);
        TextView retry = (TextView) rootView.findViewById(R.id.setting_update_firmware_step4_retry);
        // Underlines the retry label by setting the paint flags directly.
        retry.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        retry.setOnClickListener(this);
        abortButton = (TextView) rootView.findViewById(R.id.setting_update_firmware_abort_button);
        abortButton.setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.setting_update_firmware_step4_progress);
        downloadingHint = (TextView) rootView.findViewById(R.id.setting_update_firmware_step4_downloading_hint);
        uploadHintImage=(ImageView)rootView.findViewById(R.id.setting_update_firmware_step4_upload_hint_img);
        // Glide plays the installation hint image as an animated GIF.
        Glide.with(getActivity())
                .load(R.mipmap.n5_pic_settings_update_install_02)
                .asGif()
                .into(uploadHintImage);

        // A new manager is created each time the view is created, bound to the current activity.
        updater = new FirmwareUpdateManager(this.getActivity());

        checkPrecondition();
        // The abort button stays hidden until release turns it into a home button.
        abortButton.setVisibility(View.GONE);
        return rootView;
    }
    /**
     * The conditions are checked in order, and the first one that matches shows its alert and
     * stops. For example, a model code of 4 with a battery value of 40 shows the low-battery
     * alert. The confirm dialog appears only when the code is neither 3 nor 5 and the battery
     * value is at least 50.
     */
    public void checkPrecondition(){
        if(HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()==3){
            (new AlertHelper()).showAlert(getActivity(),rootView.getResources().getString(R.string.alert_system_mode_not_ready_usb),true);
        }else if(HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()==5){
            (new AlertHelper()).showAlert(getActivity(),rootView.getResources().getString(R.string.alert_feature_enable_only_flying),true);
        }else if(HoverController.getInstance(BaseApplication.getAppContext()).getBatteryValue()<50){
            (new AlertHelper()).showAlert(getActivity(),rootView.getResources().getString(R.string.notice_upgrade_low_battery),true);
        }else{
            showUpdateConfirm();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with updater.release() in onPause.
        updater.resume();

    }


    /**
     * Switches the hint to the restarting text and gives the abort button a new listener,
     * replacing this fragment's abort handling with a return home. If downloadingHint is null, as
     * before the view exists, the whole method does nothing.
     */
    public void release() {
        if (downloadingHint != null) {
            downloadingHint.setText(R.string.setting_update_firmware_restarting);
            processAborted.setVisibility(View.GONE);
            abortButton.setText(R.string.setting_update_firmware_home);
            abortButton.setVisibility(View.VISIBLE);
            abortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hand a go-home flag back to the calling activity and close
                    Intent intent = new Intent(getActivity(), SettingsBaseActivity.class);
                    intent.putExtra("update.firmware.go.home", true);
                    // The flag travels back to the caller through setResult. The class set on the
                    // Intent does not launch anything here.
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_update_firmware_step4_retry:
                // Retry resets the bar to 0%, cancels the upload through cancelUploadClean and
                // swaps the failed panel for the loading panel.
                updateProgress(0, 100);
                updater.cancelUploadClean();
                failedLinear.setVisibility(View.GONE);
                loadingLinear.setVisibility(View.VISIBLE);
                break;
            case R.id.setting_update_firmware_abort_button:
                updater.cancelUpload();
                processAborted.setVisibility(View.VISIBLE);
                loadingLinear.setVisibility(View.GONE);
                // Disabled before finish so that repeated taps cannot cancel the upload again
                // while the activity closes.
                abortButton.setEnabled(false);
                getActivity().finish();
                break;
        }
    }

    public void updateProgress(long length, long total) {
        // Progress is ignored while the fragment is not visible.
        if(isVisible()) {
            // Truncates the ratio times 100, so 512 of 2048 gives 25 and the hint reads the
            // installing text followed by 25%. With a total of 0, a length of 0 gives NaN, which
            // casts to 0, and any other length gives Integer.MAX_VALUE.
            int progressPercent = (int) (length * 1.0f / total * 100);
            if (progressBar != null) {
                progressBar.setProgress(progressPercent);
            }
            if (progressPercent < 100) {
                if (downloadingHint != null)
                    downloadingHint.setText(rootView.getResources()
                            .getString(R.string.setting_update_firmware_installing)
                            + progressPercent + "%");

            } else {
                // Float rounding can make progressPercent 100 before the end, e.g. 16777217 of
                // 16777218 rounds to 1.0. The exact comparison keeps the hint for true completion.
                if (length==total) {
                    showUploadHint();
                }
            }
        }
    }

    public void showUploadHint() {
        loadingLinear.setVisibility(View.GONE);
        uploadHintLinear.setVisibility(View.VISIBLE);
    }

    private void startUpdater() {
        // Starting the update consists only of attaching this fragment to the manager. Everything
        // after that is driven by the manager's callbacks.
        updater.attachFirmwareFragment(this);
    }

    private void showUpdateConfirm() {
        AlertHelper alertHelper = new AlertHelper();
        alertHelper.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                startUpdater();
                // Sets the hint to 0% so that text is shown before the first progress callback
                // arrives.
                if (downloadingHint != null)
                    downloadingHint.setText(rootView.getResources()
                            .getString(R.string.setting_update_firmware_installing)
                            + "0%");
            }

            @Override
            public void onCancel() {

            }
        });

        alertHelper.showConfirm(getActivity(), rootView.getResources().getString(R.string.setting_update_firmware_updating_hint));
    }

    /**
     * Titled alert whose final flag is false, in contrast to showDismissableAlert, which passes
     * true.
     */
    public void showPersistentAlert(String title, int msgId) {
        (new AlertHelper()).showAlertWithTitle(getActivity(), title, rootView.getResources().getString(msgId), false);
    }

    /**
     * Untitled alert that passes true, the same flag used by showDismissableAlert.
     */
    public void showAlert(int msgId) {
        (new AlertHelper()).showAlert(getActivity(), rootView.getResources().getString(msgId), true);
    }

    public void showDismissableAlert(String title, int msgId) {
        (new AlertHelper()).showAlertWithTitle(getActivity(), title, rootView.getResources().getString(msgId), true);
    }

    public void updateStepVisibility(boolean abortedVisible, boolean failedVisible, boolean progressVisible) {
        // Always hides the upload hint, so calling this method leaves the completed-upload state.
        uploadHintLinear.setVisibility(View.GONE);
        processAborted.setVisibility(abortedVisible ? View.VISIBLE : View.GONE);
        failedLinear.setVisibility(failedVisible ? View.VISIBLE : View.GONE);
        loadingLinear.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        updater.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any upload still running when the fragment is destroyed.
        updater.cancelUpload();
    }
}
