/*
 * Gates the start of sensor calibration behind one button: onClick runs the firmware, flight-mode,
 * connection, battery and temperature checks in that order, and the first one that fails shows a
 * dialog and stops. When all of them pass it opens SettingsBaseActivity on category 20 with
 * request code 10 and a restart flag. The result that comes back either closes this screen (result
 * 100) or sets the flag for the next launch.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.core.camera.HoverController;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.download2.DialogUtils;

public class CalibrateInitFragment extends Fragment implements View.OnClickListener{

    /**
     * False until the launched screen returns any result other than 100, such as the default
     * result left when CalibrateFragment's failure button finishes it.
     */
    private boolean restartCalibrate = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_init_calibrate, container,false);
        view.findViewById(R.id.btn_go_calibrate).setOnClickListener(this);
        return view;
    }


    @Override
    public void onClick(View v) {
        if (!checkFirmware()){
            return;
        }
        if (!checkNotFlying()){
            return;
        }
        if (!checkConnected()) {
            return;
        }
        if (!checkBattery()) {
            return;
        }
        if (!checkTemperature()) {
            return;
        }
        // onActivityResult matches request code 10.
        Intent intent = new Intent(getActivity(), SettingsBaseActivity.class);
        intent.putExtra("com.galriro.hover.setting_category", 20);
        intent.putExtra("restart_calibrate", restartCalibrate);
        startActivityForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( 10 == requestCode ){
            if ( 100 == resultCode ){
                getActivity().finish();
            }else{
                restartCalibrate = true;
            }
        }
    }

    private boolean checkNotFlying() {
        boolean res = true;
        // A system model code of 5 blocks calibration with the same message that CalibrateFragment
        // shows for a type 120 message with code 5; the dialog callback does nothing.
        if (5 == HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()) {
            DialogUtils.showMessageDialog(getActivity(),
                    getResources().getString(R.string.alert_feature_enable_only_flying),
                    () -> {
                    }
            );
            res = false;
        }
        return res;
    }

    private boolean checkConnected(){
        boolean res = true;
        if (!HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
            // The onConfirm callback does nothing, and onCancel opens the system Wi-Fi settings.
            DialogUtils.showConfirmDialog(getActivity(),
                    getResources().getString(R.string.connect_to_hover_alert),
                    getResources().getString(R.string.cancel),
                    getResources().getString(R.string.connect),
                    new DialogUtils.ConfirmCallback() {
                        @Override public void onConfirm() {

                        }

                        @Override public void onCancel() {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }
            );
            res = false;
        }
        return res;
    }

    private boolean checkBattery(){
        boolean res = true;
        // This is the same critical-level test that CalibrateFragment applies to byte 3 of battery
        // status messages.
        if ( BatteryIconState.isCriticalLevel(HoverController.getInstance(BaseApplication.getAppContext()).getBatteryValue()) ){
            DialogUtils.showMessageDialog(getActivity(),
                    getResources().getString(R.string.low_battery_replace_charged_battery),
                    () -> {
                    }
            );
            res = false;
        }
        return res;
    }

    private boolean checkTemperature(){
        boolean res = true;
        // This gate rejects temperatures above 80, while CalibrateFragment alerts only when a
        // battery status message reports above 90.
        if ( HoverController.getInstance(BaseApplication.getAppContext()).getTemperature() > 80 ){
            DialogUtils.showMessageDialog(getActivity(),
                    getResources().getString(R.string.too_hot_to_calibrate_sensor),
                    () -> {
                    }
            );
            res = false;
        }
        return res;
    }

    private boolean checkFirmware(){
        boolean res = true;
        // The minimum version is a dash-separated string compared by
        // VersionUtils.isAtLeastVersion; onConfirm opens settings category 2 and onCancel does
        // nothing.
        if (!VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18")) {
            DialogUtils.showConfirmDialog(  getActivity(),
                    getResources().getString(R.string.alert_to_update_firmware),
                    getResources().getString(R.string.setting_hint_update),
                    getResources().getString(R.string.cancel),
                    new DialogUtils.ConfirmCallback() {
                        @Override public void onConfirm() {
                            Intent intent = new Intent(getActivity(), SettingsBaseActivity.class);
                            intent.putExtra("com.galriro.hover.setting_category", 2);
                            getActivity().startActivity(intent);
                        }

                        @Override public void onCancel() {

                        }
                    }
            );
            res = false;
        }
        return res;
    }
}
