/*
 * Runs the home screen's logic around a shared HoverController. run() starts the controller, crash
 * handler, app updater and firmware check, then builds one SelectableItem per path. start() and
 * stop() attach and detach this object as the controller's response listener, through which
 * onConnectionChanged and onMessage arrive. isPrepared decides whether the user may go on, routing
 * each failed check to a check page, message, dialog or activity. destroy() cancels work and nulls
 * the view, after which onMessage returns false at once. run() must come before the other calls,
 * since droneManager and appUpdater are set only by its init calls.
 */
package com.galriro.hover.newui.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.galriro.core.BaseApplication;
import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.assets.ProblematicSnLoader;
import com.galriro.core.camera.DroneStatus;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.table.ActivateTable;
import com.galriro.core.network.response.Activate;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.response.ProblematicSN;
import com.galriro.core.network.response.SocialHub;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.CountryUtil;
import com.galriro.core.util.CrashHandler;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.Preferences;
import com.galriro.core.util.VersionUtils;
import com.galriro.hover.CheckPageActivity;
import com.galriro.hover.CheckTrialActivity;
import com.galriro.hover.HoverApplication;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.control.support.FirmwareUpdater;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.KeyValue;
import com.galriro.hover.newui.model.SelectableItem;
import com.galriro.hover.update.AppUpdater;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomePresenterImpl implements HoverController.HoverResponseListener,
        HomeContract.HomePresenter {
    public static final String TAG = HomePresenterImpl.class.getSimpleName();

    private Context context;
    private HomeContract.HomeView view;
    /**
     * Item titles. run() reads paths[0] only inside the loop, so an empty array gives an empty
     * item list.
     */
    private String[] paths;
    private HoverController droneManager;
    private AppUpdater appUpdater;
    /**
     * Each entry is disposed and the set cleared by disposeAll, which destroy() calls.
     */
    private HashSet<Disposable> disposables;
    /**
     * Limits the owner-mode check in onMessage to one run for this presenter, whatever that check
     * finds.
     */
    private boolean ownerModeAlertShown;
    /**
     * Passed to every CheckPageActivity.start call in isPrepared; stays FirstStep until setStep
     * changes it.
     */
    private ShotMode step = ShotMode.FirstStep;
    private ArrayList<SelectableItem> items;
    ArrayList<SocialHub> socialHubs = new ArrayList<>();

    public HomePresenterImpl(Context context, HomeContract.HomeView view, String[] paths) {
        this.context = context;
        this.view = view;
        this.paths = paths;
        disposables = new HashSet<>();
    }

    /**
     * Starts the controller first, then crash handling, update checks and the firmware check, and
     * only then hands the built item list to the view.
     */
    @Override
    public void run() {
        initDroneManager();
        initCrashHandler();
        initAppUpdater();
        checkFirmwareUpdate();
        items = new ArrayList<>();
        for(String path : paths){
            SelectableItem selectableItem = new SelectableItem();
            selectableItem.setTitle(path);
            // Compared by equals, not by index, so every repeat of the first path is also
            // selected: {"a","b","a"} yields true, false, true.
            if(path.equals(paths[0])){
                selectableItem.setSelected(true);
            }else{
                selectableItem.setSelected(false);
            }
            items.add(selectableItem);
        }
        view.showSelectableItems(items);
    }

    /**
     * Uses the application context, not the presenter's, to get the shared controller.
     */
    public void initDroneManager() {
        droneManager = HoverController.getInstance(BaseApplication.getAppContext());
        droneManager.start();
    }

    public void initCrashHandler() {
        CrashHandler.getInstance().init(context);
    }

    public void checkFirmwareUpdate() {
        FirmwareUpdater.checkUpdate(context);
    }

    public void initAppUpdater() {
        appUpdater = new AppUpdater(context);
        appUpdater.autoCheckUpdate();
    }

    public void registerListener(){
        droneManager.setResponseListener(this);
    }

    @Override
    public void start() {
        registerListener();

    }

    @Override
    public void stop() {
        droneManager.removeResponseListener(this);
    }

    @Override
    public void onPause() {

    }

    /**
     * Needs run() first, since appUpdater and droneManager come from it. Setting view to null
     * makes any later onMessage return false and lets a pending 5 GHz dialog skip itself.
     */
    @Override
    public void destroy() {
        appUpdater.cancelUpdateCheck();
        droneManager.stopCamera();
        view = null;
        disposeAll();
        LogWriter.getInstance(BaseApplication.getAppContext()).closeLog();
    }

    public void disposeAll() {
        for (Disposable disposable : disposables) {
            disposable.dispose();
        }
        disposables.clear();
    }

    /**
     * Checks run in a fixed order and only the first failing one acts, so the order sets priority.
     * For example, a drone that is both disconnected and low on battery only gets check page 1.
     * Returns true only when no branch fires.
     */
    @Override
    public boolean isPrepared() {
        boolean prepared = true;
        if (!droneManager.isConnected()) {
            CheckPageActivity.start(context, 1, step);
            prepared = false;
        } else if (droneManager.isTcpOccupied()) {
            Log.d(TAG, "checkPrepareState=isSocketOccupied");
            CheckPageActivity.start(context, 6, step);
            prepared = false;
        } else if (!droneManager.isActive()) {
            // System model 3 opens check page 5 and model 6 opens page 2. Any other model opens no
            // page but still logs and returns false.
            switch (droneManager.getSystemModelCode()) {
                case 3:
                    CheckPageActivity.start(context, 5, step);
                    break;
                case 6:
                    CheckPageActivity.start(context, 2, step);
                    break;
            }
            Log.d(TAG, "mode:" + droneManager.getSystemModelCode());
            AnalyticsEvents.logHoverTap(false,"System mode not flying or standby");
            prepared = false;
        } else if (droneManager.getTrackingLevel() == 8) {
            Log.d(TAG, "checkPrepareState=isGimbalError=" + droneManager.getTrackingLevel());
            CheckPageActivity.start(context, 8, step);
            AnalyticsEvents.logHoverTap(false, "gimbal error");
            prepared = false;
        } else if (2 == droneManager.getHoverStatusByte()
                || droneManager.isHoverDataValid()) {
            if (2 == droneManager.getHoverStatusByte()) {
                view.showMessage(R.string.alert_self_check_is_running);
            } else if (droneManager.isHoverDataValid()) {
                view.showMessage(R.string.alert_self_check_failed);
                AnalyticsEvents.logHoverTap(false,"Didn't connect to hover camera, Device check failed");
            }
            prepared = false;
        } else if (!CommonUtils.hasStoragePermission(context)) {
            view.showDialog(R.string.external_storage_permission_apply_msg,
                    R.string.camera_permission_apply_msg_cancel,
                    R.string.camera_permission_apply_msg_confirm, () -> {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }, null);
            prepared = false;
        } else if (compareFirmwareVersion() < 0) {
            view.showMessage(R.string.alert_home_app_too_old);
            AnalyticsEvents.logHoverTap(false,"App version ordered Descending to hover firmware");
            prepared = false;
        } else if (BatteryIconState.isCriticalLevel(droneManager.getBatteryValue())) {
            view.showMessage(R.string.battery_low_recharge);
            AnalyticsEvents.logHoverTap(false,"Battery value is too low");
            prepared = false;
        } else if (droneManager.getTemperature() > 80) {
            view.showMessage(R.string.alert_temperature_is_high_enter_later);
            AnalyticsEvents.logHoverTap(false,"Temperature value is higher than 80°C");
            prepared = false;
        } else if (!VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.10")) {
            context.startActivity(new Intent(context, CheckTrialActivity.class));
            AnalyticsEvents.logHoverTap(false,"App version ordered ascending to hover firmware");
            prepared = false;
        } else if (CommonUtils.hasNewHoverFirmware(context)
                && HoverApplication.firmwareCheckPending) {
            HoverApplication.firmwareCheckPending = false;
            CheckPageActivity.start(context, 4, step);
            prepared = false;
        } else if (droneManager.getTrackingLevel() == 7) {
            Log.d(TAG, "checkPrepareState=isGimbalError=" + droneManager.getTrackingLevel());
            CheckPageActivity.start(context, 7, step);
            AnalyticsEvents.logHoverTap(false, "gimbal error");
            prepared = false;
        }
        return prepared;
    }

    private int compareFirmwareVersion() {
        return CommonUtils.compareVersion("0.4", droneManager.getApiVersion());
    }

    @Override
    public void setStep(ShotMode step) {
        this.step = step;
    }

    @Override
    public ShotMode getStep() {
        return step;
    }

    /**
     * On connect, sends the start-up requests in this order; replies return through onMessage,
     * keyed by their type byte. On disconnect, tries to upload stored activation records.
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
        if (isConnected) {
            Log.d(TAG, "Home-Wifi-Connected");
            droneManager.hoverCheck();
            droneManager.forbidSleep(false);
            droneManager.setCountryCode(CountryUtil.getCountryCodeNumeric(context), false);
            droneManager.setTimeZone(DateFormatUtils.getTimeZoneId());
            droneManager.requestApiVersion();
            droneManager.sendTimestamp((byte) 0);
            droneManager.sendTimestamp((byte) 1);
            droneManager.getWifiConfiguration((byte) 2);
            droneManager.getOwnerModeFeatureFull();
            droneManager.queryCameraStatus();
        } else {
            // Uploads only when at least one activation record is stored; uploadActivateInfo then
            // keeps just those not yet activated.
            if (ActivateTable.queryAll(context) != null && ActivateTable.queryAll(context).size() > 0) {
                uploadActivateInfo();
            }
        }
    }

    /**
     * Dispatches on the type byte at index 2. Returns true only for types 123, 119, 114, -126,
     * 117, -125 and 122; types 121, -65 and 9 still return false. Most handled types also read
     * index 3, so a message needs at least four bytes.
     */
    @Override
    public boolean onMessage(byte[] message) {
        boolean isProcessed = false;
        if (view == null) {
            return false;
        }

        // Java bytes are signed, so type codes of 128 and above show as negatives, e.g. 130 as
        // -126.
        byte type = message[2];
        if (123 == type) {
            isProcessed = true;
            if (0 != message[3]) {
                Log.e(TAG, "forbid hover sleep failed");
            }
        } else if (119 == type) {
            BatteryIconState.updateBattery(message[3]);
            isProcessed = true;
        } else if (114 == type) {
            Log.d(TAG, "TYPE_TIME_SYNC:" + CommonUtils.bytesToHex(message));
            isProcessed = true;
            // A reply longer than six bytes is answered with sendTimestamp(2). A shorter one
            // reports success when byte 3 is 0; a nonzero status is only logged.
            if (message.length > 6) {
                droneManager.sendTimestamp((byte) 2);
            } else if (0 == message[3]) {
                Log.d(TAG, "TYPE_TIME_SYNC succeed.");
            } else {
                Log.e(TAG, "TYPE_TIME_SYNC failed, sync again:" + CommonUtils.bytesToHex(message));
            }
        } else if (-126 == type) {
            Log.d(TAG, "TYPE_GET_CONFIGURATIONS:" + CommonUtils.bytesToHex(message));
            isProcessed = true;
            // Only a reply whose byte 3 is 2 and byte 4 is 0 leads to the 5 GHz check.
            if (2 == message[3] && message[4] == 0) {
                checkFiveGhzWifi();
            }
        } else if (117 == type) {
            Log.d(TAG, "TYPE_WIFI_CHANGE_FREQUENCY:" + CommonUtils.bytesToHex(message));
            isProcessed = true;
            if (message[3] == 0) {
                view.showMessage(R.string.witch_wifi_waiting_alert);
            } else {
                view.showMessage(R.string.auto_switch_to_5g_wifi_fail);
            }
        } else if (-125 == type) {
            Log.d(TAG, "TYPE_SET_COUNTRY_CODE:" + CommonUtils.bytesToHex(message));
            isProcessed = true;
        } else if (122 == type) {
            isProcessed = true;
            // The status is an int read from offset 3, so at least nine bytes are required.
            // Statuses 10, 32 and 33 each show a message; any other status shows nothing.
            if (message.length >= 9) {
                int statusCode = CommonUtils.getIntAt(message, 3);
                if (10 == statusCode) {
                    view.showMessage(R.string.setting_update_firmware_update_successfully);
                } else {
                    if (32 == statusCode) {
                        view.showMessage(R.string.auto_switch_wifi_alert);
                    } else if (33 == statusCode) {
                        view.showMessage(R.string.owner_new_file);
                    }
                }
            }
        } else if (121 == type) {
            if (droneManager.isConnected() && droneManager.isTcpOccupied()) {
            }
        } else if (-65 == type) {
            // Both reads use the same key with different defaults. The first default is whether
            // the firmware is at least "1-1.6-1.0.12", the second is true.
            if (Preferences.getBoolean(context, "key_owner_mode_alert", VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.12"))
                    && Preferences.getBoolean(context, "key_owner_mode_alert", true)
                    && !ownerModeAlertShown) {
                // Set before parsing, so even a status with owner mode off uses up this
                // presenter's one check.
                ownerModeAlertShown = true;
                DroneStatus status = DroneStatus.parse(message);
                if (status != null && status.isOwnerModeOn()) {
                    // The first Runnable only clears the alert preference. The second opens
                    // settings category 18 and clears it too, so either choice leaves the stored
                    // flag false.
                    view.runOnUiThread(() -> view.showDialog(R.string.close_default_owner_mode,
                            R.string.camera_permission_apply_msg_confirm,
                            R.string.alert_button_later, () -> {
                                Preferences.setBoolean(context, "key_owner_mode_alert", false);
                            }, () -> {
                                Intent intent = new Intent(context, SettingsBaseActivity.class);
                                intent.putExtra("com.galriro.hover.setting_category", 18);
                                context.startActivity(intent);
                                Preferences.setBoolean(context, "key_owner_mode_alert", false);
                            }));
                }

            }
        } else if (9 == type) {
            // Every flying-status message is written to the log file, whatever its length.
            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("TYPE_FLYING_STATUS:" + CommonUtils.bytesToHex(message));
            if (message.length >= 14) {
                // imuNoticeShown is application-wide, so the calibration dialog shows once per run
                // of byte 12 equal to 2. For example, bytes 2, 2, 0, 2 across four messages give a
                // dialog, nothing, a reset publishing false, and a dialog again.
                if (!HoverApplication.imuNoticeShown
                        && message[12] == 2) {
                    HoverApplication.imuNoticeShown = true;
                    AppEvents.publishKeyValue(new KeyValue("imu_notice_red",true));
                    view.runOnUiThread(()-> view.showDialog(R.string.calibrate_sensor_to_flight,
                            R.string.global_calibrate,
                            R.string.alert_button_later, () -> {
                            }, () -> {
                                Intent intent = new Intent(context, SettingsBaseActivity.class);
                                intent.putExtra("com.galriro.hover.setting_category", 21);
                                context.startActivity(intent);
                            }));
                } else if (HoverApplication.imuNoticeShown
                        && message[12] != 2) {
                    HoverApplication.imuNoticeShown = false;
                    AppEvents.publishKeyValue(new KeyValue("imu_notice_red", false));
                }
            }
        }

        return isProcessed;
    }

    /**
     * Offers a switch to 5 GHz Wi-Fi at most once per drone serial. It returns early when the
     * phone lacks 5 GHz support, skips serials already in the comma-joined "key_alert_5g_devices"
     * string, and needs the country to allow 5G. The serial is saved before the dialog shows, so a
     * dismissed offer is not repeated.
     */
    private void checkFiveGhzWifi() {
        Log.d(TAG, "Hover is not Wifi 5G");
        if (!CommonUtils.is5GHzBandSupported(context)) {
            return;
        }
        String devices = Preferences.getString(context, "key_alert_5g_devices", null);
        String serialNumber = droneManager.getSerialNumber();
        boolean alertShown = false;
        // A null or empty serial leaves alertShown false, so such a drone is never treated as
        // already alerted.
        if (devices != null && serialNumber != null && serialNumber.length() > 0) {
            alertShown = devices.contains(serialNumber);
        }
        Log.d(TAG, "Hover is not Wifi 5G   devices:" + devices + "  serN:" + serialNumber);
        if (!alertShown && CountryUtil.supports5G(context)) {
            Preferences.setString(context, "key_alert_5g_devices", devices + "," + serialNumber);

            // The dialog is posted 500 ms later through a Handler created inside the view's
            // runOnUiThread call. destroy() may null view within that delay, hence the check when
            // the Runnable runs.
            view.runOnUiThread(()-> new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view == null) {
                        return;
                    }
                    view.showDialog(R.string.auto_switch_to_5g_wifi,
                            R.string.btn_cancel, R.string.switch_button,
                            ()-> {
                                droneManager.modifyFrequencyBand((byte) 1,true);
                            },
                            ()-> view.showMessage(R.string.auto_switch_to_5g_wifi_cancel));
                }
            }, 500));
        }
    }

    /**
     * Sends every stored record not yet activated as a JSON array of sn, location and time. A
     * JSONException ends the loop early but keeps the entries built so far. Nothing is sent for an
     * empty array. A 200 reply with a body marks every stored row activated. A failure is only
     * logged, so the records are sent again on a later disconnect.
     */
    public void uploadActivateInfo() {
        JSONArray jsonArray = new JSONArray();
        try {
            List<Activate> activatelist = ActivateTable.queryAll(context);
            for (Activate activate : activatelist) {
                if (!activate.isActivated()) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("sn", activate.getSerial_number());
                    jsonObj.put("location", activate.getPosition());
                    jsonObj.put("time", activate.getTime());
                    jsonArray.put(jsonObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonArray.length() > 0) {
            RetrofitInstance.postActivateInfo(jsonArray.toString()).enqueue(new Callback<NoneResponseBody>() {
                @Override
                public void onResponse(Call<NoneResponseBody> call, Response<NoneResponseBody> response) {
                    Log.d(TAG, "postActivateResponse   onResponse: success" + response.code());
                    if (response.body() != null && response.code() == 200) {
                        ActivateTable.markAllActivated(context);
                    }
                }

                @Override
                public void onFailure(Call<NoneResponseBody> call, Throwable t) {
                    Log.e(TAG, "postActivateResponse   onFailure: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Stores the server list as JSON on a 200 reply with a body. A non-200 reply or a failed call
     * falls back to cacheProblematicSnList; a 200 reply with no body changes nothing.
     */
    @Override
    public void fetchProblematicSns() {
        RetrofitInstance.getProblematicSNs().enqueue(new Callback<List<ProblematicSN>>() {
            @Override
            public void onResponse(Call<List<ProblematicSN>> call, Response<List<ProblematicSN>> response) {
                if (response.body() != null && response.code() == 200) {
                    Preferences.setString(context, "problematic_sn_list", new Gson().toJson(response.body()));
                } else if (response.code() != 200) {
                    cacheProblematicSnList();
                }
            }

            @Override
            public void onFailure(Call<List<ProblematicSN>> call, Throwable t) {
                cacheProblematicSnList();
            }
        });
    }

    /**
     * Only fills the preference when it is empty, so a list stored earlier is never replaced by
     * the bundled default. After loading, a connected drone's serial is checked against the list.
     * An IOException is logged and leaves the preference empty.
     */
    private void cacheProblematicSnList() {
        if (TextUtils.isEmpty(Preferences.getString(context, "problematic_sn_list", null))) {
            try {
                Preferences.setString(context, "problematic_sn_list", ProblematicSnLoader.loadDefault(context));
                if (droneManager.isConnected()) {
                    CommonUtils.checkProblematicSn(context, droneManager.getSerialNumber());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
