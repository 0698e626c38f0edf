/*
 * Lets the user turn owner mode on or off on a connected device through a HoverController, and
 * keeps a switch in step with the device's replies. Between onResume and onPause the fragment is
 * the controller's response listener. A new connection triggers a status query, and its reply
 * enables the switch and sets it. A click either reverts the switch, asks for confirmation before
 * disabling, or sends an enable request. The ability reply then decides whether ownerModeOn flips,
 * and the switch is redrawn from it on the UI thread.
 */
package com.galriro.hover.setting.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.DroneStatus;
import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;

public class OwnerModeFragment extends Fragment implements View.OnClickListener, HoverController.HoverResponseListener {
    private static final String TAG = OwnerModeFragment.class.getSimpleName();
    private Switch modeSwitch;
    /**
     * This is the last state known from the device. Only onMessage changes it, and every revert of
     * the switch goes back to it.
     */
    private boolean ownerModeOn = true;
    private HoverController ownerModeManager = HoverController.getInstance(BaseApplication.getAppContext());
    /**
     * Set in onAttach. The host must be a SettingsBaseActivity, or the cast there throws
     * ClassCastException.
     */
    private SettingsBaseActivity settingsActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View ownerModeView = inflater.inflate(R.layout.settings_owner_mode, null, false);
        this.modeSwitch = (Switch) ownerModeView.findViewById(R.id.owner_mode_switch);
        if (this.modeSwitch != null) {
            this.modeSwitch.setOnClickListener(this);
        }
        // When CommonUtils reports a first launch, the flag is cleared as soon as the view is
        // built.
        if (CommonUtils.isOwnerModeFirstLaunch(getActivity())) {
            Preferences.setBoolean(getActivity(), "key_setting_owner_mode_first", false);
        }
        return ownerModeView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.ownerModeManager.setResponseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.ownerModeManager.removeResponseListener(this);
    }

    @Override
    public void onClick(View v) {
        // A Switch flips its own checked state before onClick runs, so each early branch puts it
        // back to ownerModeOn.
        if (!this.ownerModeManager.isConnected()) {
            this.modeSwitch.setChecked(this.ownerModeOn);
        } else if (!checkSystemModeReady()) {
            this.modeSwitch.setChecked(this.ownerModeOn);
        } else if (this.ownerModeOn) {
            // Disabling needs confirmation. On confirm, the switch stays unchecked until the
            // ability reply settles it; on cancel, it is checked again.
            new AlertHelper().showConfirmDialog(getActivity(), getString(R.string.setting_owner_mode_close_hint), getString(R.string.btn_confirm), getString(R.string.btn_cancel), new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    OwnerModeFragment.this.ownerModeManager.enableOwnerMode(false);
                }

                @Override
                public void onCancel() {
                    OwnerModeFragment.this.modeSwitch.setChecked(true);
                }
            });
        } else {
            // Enabling sends the request at once, and the switch stays as toggled until the reply
            // arrives.
            this.ownerModeManager.enableOwnerMode(true);
        }
    }

    /**
     * Returns false and shows a message dialog when the system model code is 3; callers revert the
     * switch in that case.
     */
    public boolean checkSystemModeReady() {
        boolean isOwnerModeReady = true;
        if (this.ownerModeManager.getSystemModelCode() == 3) {
            this.settingsActivity.showMessageDialog(R.string.alert_system_mode_not_ready_usb_fragment);
            isOwnerModeReady = false;
        }
        return isOwnerModeReady;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Below API 23 the platform calls only onAttach(Activity), which is why that overload
        // assigns the field there.
        this.settingsActivity = (SettingsBaseActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.settingsActivity = (SettingsBaseActivity) activity;
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        if (isConnected) {
            // Each new connection triggers queryCameraStatus.
            this.ownerModeManager.queryCameraStatus();
        }
    }

    @Override
    public boolean onMessage(byte[] data) {
        // data[2] selects the reply type, and any type not handled below returns false.
        byte type = data[2];
        boolean isParsed = true;
        String msg;
        // camera status query response
        if (-65 == type) {
            msg = CommonUtils.bytesToHex(data);
            Log.d(TAG, "TYPE_QUERY_CAMERA_STATUS:" + msg);
            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("CE: TYPE_QUERY_CAMERA_STATUS:" + msg);
            DroneStatus status = DroneStatus.parse(data);
            if (status != null) {
                // The switch mirrors status.isOwnerModeOn(); it is enabled only once a status reply
                // has been parsed.
                this.ownerModeOn = status.isOwnerModeOn();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OwnerModeFragment.this.modeSwitch.setEnabled(true);
                        OwnerModeFragment.this.modeSwitch.setChecked(OwnerModeFragment.this.ownerModeOn);
                    }
                });
            }
        // owner mode ability response
        } else if (-54 == type) {
            msg = CommonUtils.bytesToHex(data);
            Log.d(TAG, "TYPE_OWNER_MODE_ABILITY:" + msg);
            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("CE: TYPE_OWNER_MODE_ABILITY:" + msg);
            // A reply that is not exactly six bytes long is logged and reported as handled,
            // without changing the state or the switch.
            if (data.length != 6) {
                return isParsed;
            }
            // A zero here flips the state instead of setting it, because onClick always requests
            // the opposite of ownerModeOn. For example, true followed by a confirmed disable
            // becomes false, and the switch unchecks. Any other value leaves ownerModeOn
            // unchanged, and the runnable below moves the switch back to it.
            if (data[3] == (byte) 0) {
                this.ownerModeOn = !this.ownerModeOn;
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onOwnerModeState(this.ownerModeOn, true);
            }
            // Switch updates are posted to the UI thread because the view must be touched there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OwnerModeFragment.this.modeSwitch.setChecked(OwnerModeFragment.this.ownerModeOn);
                }
            });
        } else {
            isParsed = false;
        }
        return isParsed;
    }
}
