/*
 * Developer settings screen backed by its own preferences file, used to start a log backup on the
 * connected device. Clicking the save-log entry checks the controller connection and clears the
 * stored file name; when a name is later written to that key, the preference listener asks the
 * controller to back up the log under it. The device's reply arrives in onMessage, which is
 * registered only between onResume and onPause and reported with a toast.
 */
package com.galriro.hover.preference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.galriro.core.camera.HoverController;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;

public class DevelopingFragment extends PreferenceFragment
    implements HoverController.HoverResponseListener
{
    private static final String TAG = DevelopingFragment.class.getSimpleName();

    /**
     * Preference keys for per-axis ratios, indexed [config][axis]: three rows (classic, motion,
     * joystick) of five keys each, in the order x, y, z, yaw, gimbal.
     */
    public static final String[][] ratioKeys = new String[][]{
        // config 1 (classic)
        new String[]{
            "key_classic_x_ratio",
            "key_classic_y_ratio",
            "key_classic_z_ratio",
            "key_classic_yaw_ratio",
            "key_classic_gimbal_ratio",
        },
            // config 2 (motion)
            new String[]{
                "key_motion_x_ratio",
                "key_motion_y_ratio",
                "key_motion_z_ratio",
                "key_motion_yaw_ratio",
                "key_motion_gimbal_ratio",
            },
            // config 3 (joystick)
            new String[]{
                "key_joystick_x_ratio",
                "key_joystick_y_ratio",
                "key_joystick_z_ratio",
                "key_joystick_yaw_ratio",
                "key_joystick_gimbal_ratio",
            },
    };

    private HoverController controller;

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy; SharedPreferences
     * does not hold listeners strongly, so an inline anonymous listener could be collected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
        new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences
                                                      sharedPreferences, String key)
            {
                if (key.equals("key_save_log"))
                {
                    String logFile = sharedPreferences.getString(key, null);
                    Log.d(TAG, "new log file:" + logFile);
                    // A name written while disconnected only raises a warning and is not sent.
                    if (!controller.isConnected())
                    {
                        new AlertDialog.Builder(getActivity())
                            .setTitle("Wraning")
                            .setMessage("Not connected")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                        return;
                    }
                    else if (logFile != null && logFile.length() > 0) {
                        controller.backupLog(logFile);
                    }
                }
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so the inflated preferences read and write
        // the developing_settings file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("developing_settings");
        addPreferencesFromResource(R.xml.preference_developing);
        getPreferenceScreen().getSharedPreferences().
            registerOnSharedPreferenceChangeListener(preferenceListener);

        controller = HoverController.getInstance(BaseApplication.getAppContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceScreen().getSharedPreferences().
            unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Log.d(TAG, "screen:" + preferenceScreen.getKey() + "  preference:" + preference.getKey());

        // Save-log clicks go through only while the controller is connected; otherwise the same
        // warning as in the listener is shown.
        if ("key_save_log".equals(preference.getKey())) {
            if (!controller.isConnected()) {
                new AlertDialog.Builder(getActivity())
                    .setTitle("Wraning")
                    .setMessage("Not connected")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                return false;
            } else {
                // Resets the stored name to empty with a synchronous commit, so any name written
                // afterwards, even the previous one, is a new value, and the blank value itself
                // starts no backup.
                SharedPreferences.Editor editor = preference.getEditor();
                editor.putString("key_save_log", "");
                editor.commit();
            }
        }


        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeResponseListener in onPause, so this fragment is registered for device
        // messages only while resumed.
        controller.setResponseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.removeResponseListener(this);
    }

    @Override
    public void onConnectionChanged(boolean isOn) {

    }

    /**
     * Byte 2 holds the message type and byte 3 the status, with zero meaning success; returns true
     * only for the backup-log reply and false for every other type.
     */
    @Override
    public boolean onMessage(byte[] message) {
        boolean result = true;
        // -13 is the backup log message type
        if (-13 == message[2]) {

            Log.d(TAG, "TYPE_BACKUP_LOG:" + CommonUtils.bytesToHex(message));
            final boolean backupSuccessfully = (message[3] == 0x00);

            // The toast is posted to the UI thread, so it shows whichever thread delivers the
            // message.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), (backupSuccessfully ? "Backup log successfully" : "Backup log failed"),
                        Toast.LENGTH_LONG).show();
                }
            });
        } else {
            result = false;
        }
        return result;
    }
}
