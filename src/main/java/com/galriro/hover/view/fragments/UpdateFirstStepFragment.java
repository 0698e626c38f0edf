/*
 * Drives the first firmware-update screen. onCreateView shows the installed version, then attaches
 * to a FirmwareUpdateManager, which reports back through showNoInternet, showAlreadyLatest and
 * showVersionInfo to switch the panels and the bottom button. The updater must be supplied through
 * setUpdater before the view is created, because onCreateView dereferences it. The bottom button's
 * enabled state also acts as the screen's mode. While it is disabled, tapping the image opens
 * Wi-Fi settings. While it is enabled, tapping it starts the download, but only if free storage
 * covers the firmware size.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.control.support.FirmwareUpdateManager;
import com.galriro.hover.view.fragments.callbacks.MediaActionListener;

/**
 * First firmware step: shows the current and latest versions and starts the download.
 */
public class UpdateFirstStepFragment extends Fragment implements View.OnClickListener, MediaActionListener {
    private static final String logTag = UpdateFirstStepFragment.class.getSimpleName();
    private FirmwareUpdateManager updater;
    private TextView currentVersionText, latestVersionText, sizeText;
    private View notLatestView;
    private View alreadyLatestView;
    private View noInternetView;
    private TextView checkAgainButton;
    private TextView bottomButton;
    private ProgressBar loadingBar;
    /**
     * Saved in onAttach and used as the context for the low-storage dialog.
     */
    private Activity hostActivity;

    public void setUpdater(FirmwareUpdateManager updater) {
        this.updater = updater;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setting_update_firmware_step_one, container, false);
        bindViews(rootView);
        // Shows the manager's current version before any callback arrives.
        currentVersionText.setText(updater.getFirmwareVersion());
        rootView.findViewById(R.id.setting_update_firmware_step1_image).setOnClickListener(this);
        checkAgainButton.setOnClickListener(this);
        checkAgainButton.setOnClickListener(this);
        bottomButton.setOnClickListener(this);
        // Attaching asks the manager to report its state through the MediaActionListener
        // callbacks.
        updater.attachUpdateView(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;
    }

    private void bindViews(View rootView) {
        checkAgainButton = (TextView) rootView.findViewById(R.id.setting_update_firmware_check_again);
        notLatestView = rootView.findViewById(R.id.setting_update_firmware_step1_not_latest);
        bottomButton = (TextView) rootView.findViewById(R.id.setting_update_firmware_bottom_button);
        alreadyLatestView = rootView.findViewById(R.id.setting_update_firmware_step1_already_latest);
        currentVersionText = (TextView) rootView.findViewById(R.id.setting_update_firmware_current_version);
        latestVersionText = (TextView) rootView.findViewById(R.id.setting_update_firmware_latest_version);
        sizeText = (TextView) rootView.findViewById(R.id.setting_update_firmware_size);
        noInternetView = rootView.findViewById(R.id.setting_update_firmware_please_connect_internet);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.setting_update_firmware_step1_loading);
    }

    @Override
    public void showAlreadyLatest(boolean alreadyLatest) {
        Log.d(logTag, "showAlreadyLatest:" + alreadyLatest);
        // The bottom button is enabled only when an update is available. The no-internet panel is
        // made INVISIBLE rather than GONE, so it keeps its space in the layout.
        notLatestView.setVisibility(alreadyLatest ? View.GONE : View.VISIBLE);
        alreadyLatestView.setVisibility(alreadyLatest ? View.VISIBLE : View.GONE);
        loadingBar.setVisibility(View.GONE);
        noInternetView.setVisibility(View.INVISIBLE);
        bottomButton.setEnabled(!alreadyLatest);
    }

    @Override
    public void showNoInternet(boolean noInternet) {
        Log.d(logTag, "showNoInternet:" + noInternet);
        notLatestView.setVisibility(View.GONE);
        alreadyLatestView.setVisibility(View.GONE);
        // A false argument shows the loading spinner instead of the no-internet panel, but it does
        // not re-enable a button that was disabled earlier.
        loadingBar.setVisibility(noInternet ? View.GONE : View.VISIBLE);
        if(noInternet) {
            bottomButton.setEnabled(false);
        }
        noInternetView.setVisibility(noInternet ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showVersionInfo(String currentVersion, String latestVersion, String fileSize) {
        Log.d(logTag, "showVersionInfo:" + currentVersion + ", " + latestVersion + ", " + fileSize);
        currentVersionText.setText(currentVersion);
        latestVersionText.setText(latestVersion);
        sizeText.setText(fileSize);
        // Enables the download button whatever versions are passed in.
        bottomButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_update_firmware_step1_image:
                // Opens Wi-Fi settings only while the bottom button is disabled, for example after
                // showNoInternet(true).
                if(!bottomButton.isEnabled()) {
                    final Intent settingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(settingIntent);
                }
                break;
            case R.id.setting_update_firmware_check_again:
                // Re-attaching makes the manager repeat its check and callbacks.
                updater.attachUpdateView(this);
                break;
            case R.id.setting_update_firmware_bottom_button:
                // Guards against clicks on the disabled button, so the click is ignored unless the
                // button is enabled.
                if(!bottomButton.isEnabled()) {
                    return;
                }
                // Compares free bytes with the firmware size. For example, 80 MB free against a
                // 100 MB image shows the alert and does not start the download.
                if (CommonUtils.getAvailableStorageBytes() < updater.getFirmwareSize()) {
                    Log.d(logTag, "Not enough space on the phone, need:" + updater.getFirmwareSize() + "  available:" + CommonUtils.getAvailableStorageBytes());
                    (new AlertHelper()).showConfirm(hostActivity, getString(R.string.alert_not_enough_space_on_phone));
                } else {
                    updater.startDownload();
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
