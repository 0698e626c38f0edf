/*
 * Runs a factory reset of the connected device from a settings screen. A click on the reset view
 * first checks the HoverController connection. When disconnected it offers the system Wi-Fi
 * settings; otherwise it asks for confirmation before calling resetHover. While resumed, the
 * fragment is the controller's response listener: a reset-result message reports success or
 * failure, and a disconnect while a reset is pending asks the user to reconnect. All dialogs from
 * these callbacks are posted through runOnUiThread.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.download2.DialogUtils;

public class FactoryResetFragment extends Fragment implements View.OnClickListener, HoverController.HoverResponseListener {
    private HoverController connectionManager;
    /**
     * True from the resetHover call until either the reset-result message or a disconnect arrives.
     * Whichever comes first clears it, so the reconnect prompt appears at most once per reset.
     */
    private boolean resetPending;

    public FactoryResetFragment() {
        // The controller is fetched with the application context before the fragment is attached,
        // so obtaining it does not depend on getActivity.
        this.connectionManager = HoverController.getInstance(BaseApplication.getAppContext());
        this.resetPending = false;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.fragment_factory_reset, viewGroup, false);
        view.findViewById(R.id.setting_factory_reset_reset).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.setting_factory_reset_reset: {
                // Without a connection no reset is sent, and the user gets a retry prompt instead.
                if (!this.connectionManager.isConnected()) {
                    new AlertHelper().showConfirmDialog(this.getActivity(), this.getString(R.string.setting_alert_wifi_disconnect_retry), this.getString(R.string.cancel), this.getString(R.string.connect), new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                        }

                        // The Wi-Fi settings screen is opened from onCancel while onConfirm does
                        // nothing; the reconnect prompt in onConnectionChanged uses the same
                        // pairing.
                        @Override
                        public void onCancel() {
                            FactoryResetFragment.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    });
                    break;
                }
                // Null labels are passed for both buttons, leaving their text to AlertHelper.
                new AlertHelper().showConfirmDialog(this.getActivity(), this.getString(R.string.setting_factory_reset_confirm), null, null, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        FactoryResetFragment.this.performFactoryReset();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    private void performFactoryReset() {
        this.connectionManager.resetHover();
        // The flag is set once the request is issued, so that a disconnect following the reset is
        // recognised in onConnectionChanged.
        this.resetPending = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means messages and connection changes are
        // handled only while resumed. A result arriving while paused leaves resetPending set.
        this.connectionManager.setResponseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.connectionManager.removeResponseListener(this);
    }

    @Override
    public void onConnectionChanged(final boolean connected) {
        // A disconnect with no reset pending is ignored.
        if (!connected && this.resetPending) {
            this.resetPending = false;
            // UI work is posted through runOnUiThread, as in onMessage, so this callback can be
            // invoked from a non-UI thread.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showConfirmDialog(FactoryResetFragment.this.getActivity(), FactoryResetFragment.this.getResources().getString(R.string.connect_to_hover_alert), FactoryResetFragment.this.getString(R.string.cancel), FactoryResetFragment.this.getString(R.string.connect), new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                            FactoryResetFragment.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onMessage(final byte[] data) {
        boolean handled = true;
        // The message type is read from byte 2 and its detail from byte 3, so recognised messages
        // need at least four bytes.
        final byte type = data[2];
        if (120 == type) {
            // Power-off notice
            if (7 == data[3]) {
                // Other detail values under this type are still reported as handled but show
                // nothing.
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertHelper().showAlert(FactoryResetFragment.this.getActivity(), FactoryResetFragment.this.getString(R.string.alert_power_off), true);
                    }
                });
            }
            return handled;
        }
        else if (type == 127) {
            // Factory reset result, 0 means success
            final int status = data[3];
            // The reset has finished either way, so a later disconnect no longer triggers the
            // reconnect prompt.
            this.resetPending = false;
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The byte was widened to a signed int, so any non-zero value, including
                    // negative ones, shows the failure message.
                    if (status == 0) {
                        FactoryResetFragment.this.showMessage(R.string.setting_factory_reset_suc);
                        return;
                    }
                    FactoryResetFragment.this.showMessage(R.string.setting_factory_reset_fail);
                }
            });
            return handled;
        }
        // Every unrecognised type returns false.
        handled = false;
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void showMessage(final int resId) {
        new AlertHelper().showAlert(this.getActivity(), this.getString(resId), true);
    }
}
