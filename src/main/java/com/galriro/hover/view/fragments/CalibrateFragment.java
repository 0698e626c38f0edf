/*
 * Runs a six-face sensor calibration screen driven by byte messages from HoverController. A
 * reported connection resets the checkboxes and starts calibration, and each status message is
 * reordered into six face entries. updateView then runs on the UI thread, ticks off finished faces
 * and moves to the next unfinished one through selectStep. A Handler loop on message 100 watches
 * lastUpdateTime, hiding the progress animation after one second without change and showing a
 * caution after five. A failed face or all faces done swaps in a result layout whose button
 * finishes the activity, with result 100 on success.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.download2.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CalibrateFragment extends Fragment implements View.OnClickListener, HoverController.HoverResponseListener {
    public static final String TAG = CalibrateFragment.class.getSimpleName();

    private final int STEP_0 = 0;
    private final int STEP_1 = 1;
    private final int STEP_2 = 2;
    private final int STEP_3 = 3;
    private final int STEP_4 = 4;
    private final int STEP_5 = 5;

    private HoverController deviceManager;
    private ImageView checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, checkBox6;
    private ImageView calibrateImage;
    private ImageView backgroundImage;
    private TextView cautionText;
    private TextView calibratingText;
    private View calibrateLayout, successLayout, failedLayout;

    private boolean paused = false;

    private CalibrateHandler handler;

    /**
     * Set by the first alert, so the disconnect, heat and low-battery warnings give at most one
     * dialog per fragment; the type 120 alert does not check it.
     */
    private boolean alertShown;

    /**
     * Filled in onCreateView in face order, so index i matches entries index i and frameResources
     * index i.
     */
    private List<ImageView> checkBoxes = new ArrayList<>();

    /**
     * Face being calibrated, 0 to 5; it indexes checkBoxes, entries and frameResources.
     */
    private int currentIndex = 0;
    /**
     * selectStep resets this to 0, so the next face's first nonzero report counts as a change.
     */
    private int lastProgress = 0;

    private int[] frameResources = {
            R.mipmap.n5_pic_settings_calibrate_close_01, R.mipmap.n5_pic_settings_calibrate_close_02,
            R.mipmap.n5_pic_settings_calibrate_close_03, R.mipmap.n5_pic_settings_calibrate_close_04,
            R.mipmap.n5_pic_settings_calibrate_close_05, R.mipmap.n5_pic_settings_calibrate_close_06
    };

    /**
     * The first status message appends six entries, one per face in display order; later messages
     * replace them by index.
     */
    private List<CalibrateEntity> entries = new ArrayList<CalibrateEntity>();
    /**
     * 0 means no update yet, which keeps the Handler loop ticking without ever showing the
     * caution.
     */
    private long lastUpdateTime = 0;
    private boolean calibrationSucceeded = false;

    private class CalibrateEntity {
        public boolean checked;
        public int progress;

        @Override
        public String toString() {
            return "CalibrateEntity{" +
                    "isChecked=" + checked +
                    ", progress=" + progress +
                    '}';
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * handleMessage touches views on that thread.
     */
    public CalibrateFragment() {
        deviceManager = HoverController.getInstance(BaseApplication.getAppContext());
        handler = new CalibrateHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_calibrate, container, false);
        calibrateLayout = view.findViewById(R.id.calibrate_layout);
        checkBox1 = (ImageView) view.findViewById(R.id.calibrate_checkbox1);
        checkBox2 = (ImageView) view.findViewById(R.id.calibrate_checkbox2);
        checkBox3 = (ImageView) view.findViewById(R.id.calibrate_checkbox3);
        checkBox4 = (ImageView) view.findViewById(R.id.calibrate_checkbox4);
        checkBox5 = (ImageView) view.findViewById(R.id.calibrate_checkbox5);
        checkBox6 = (ImageView) view.findViewById(R.id.calibrate_checkbox6);
        checkBoxes.add(checkBox1);
        checkBoxes.add(checkBox2);
        checkBoxes.add(checkBox3);
        checkBoxes.add(checkBox4);
        checkBoxes.add(checkBox5);
        checkBoxes.add(checkBox6);
        calibrateImage = (ImageView) view.findViewById(R.id.setting_calibrate_img);
        backgroundImage = (ImageView) view.findViewById(R.id.bg_calibrate_img);
        cautionText = (TextView) view.findViewById(R.id.calibrate_caution);
        calibratingText = (TextView) view.findViewById(R.id.calibrating_caution);
        successLayout = view.findViewById(R.id.calibrate_success_layout);
        failedLayout = view.findViewById(R.id.calibrate_failed_layout);
        view.findViewById(R.id.calibrate_success_confirm).setOnClickListener(this);
        view.findViewById(R.id.calibrate_failed_confirm).setOnClickListener(this);
        AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.setting_calibrate_bg);
        backgroundImage.setImageDrawable(drawable);
        drawable.start();

        resetCheckBoxes();

        return view;
    }

    private void resetCheckBoxes() {
        checkBox1.setEnabled(false);
        checkBox2.setEnabled(false);
        checkBox3.setEnabled(false);
        checkBox4.setEnabled(false);
        checkBox5.setEnabled(false);
        checkBox6.setEnabled(false);
        checkBox1.setSelected(false);
        checkBox2.setSelected(false);
        checkBox3.setSelected(false);
        checkBox4.setSelected(false);
        checkBox5.setSelected(false);
        checkBox6.setSelected(false);
        selectStep(STEP_0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while resumed, so messages that arrive while paused are
        // not handled here.
        deviceManager.setResponseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        deviceManager.removeResponseListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calibrate_failed_confirm:
                getActivity().finish();
                break;
            case R.id.calibrate_success_confirm:
                // CalibrateInitFragment closes itself only on result 100; finishing from the
                // failure layout leaves the default result, which makes it set its restart flag.
                getActivity().setResult(100);
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionChanged(boolean res) {
        Log.e(TAG, "onConnect: res" + res);
        if (!res) {
            if (!alertShown) {
                showAlert(R.string.alert_not_connected);
                alertShown = true;
            }
        } else {
            // The reset touches views, so it is posted to the UI thread before calibration is
            // started and logged to analytics.
            getActivity().runOnUiThread(() -> resetCheckBoxes());
            deviceManager.startCalibrate(true);
            HoverAnalytics.getInstance(getActivity()).onStartImuCalibration();
        }
    }

    @Override
    public boolean onMessage(byte[] bytes) {
        boolean res = true;
        // Byte 2 holds the message type, and byte 3 the result or code for each type handled
        // below.
        byte type = bytes[2];
        if (type == 14) {
            if (bytes[3] == 0) {
                Log.e(TAG, "TYPE_IMU_CALIBRATE success");
                // Sending 100 starts the Handler loop, and the timestamp makes its one- and
                // five-second limits count from here.
                handler.sendEmptyMessage(100);
                lastUpdateTime = System.currentTimeMillis();
            } else {
                Log.e(TAG, "TYPE_IMU_CALIBRATE failed");
            }
        } else if (type == 15) {
            Log.d(TAG, "TYPE_IMU_CALIBRATE_STATUS:   " + CommonUtils.bytesToHex(bytes));
            byte[] status = reorderStatus(bytes);
            Log.d(TAG, "TYPE_IMU_CALIBRATE_STATUS: " + CommonUtils.bytesToHex(status));

            // Both checks read the raw message, where the face statuses sit at even bytes 4 to 14,
            // so the reordering does not matter; a failed face wins over success.
            if ( hasFailedFace(bytes) ){
                showCalibrationFailed();
            }else if ( allFacesChecked(bytes) ){
                showCalibrationSuccess();
            } else if (status == null || status.length == 0) {
            } else {
                for (int i = 0; i < 6; i++) {
                    CalibrateEntity entity = new CalibrateEntity();
                    entity.checked = status[i * 2] == 0;
                    // The progress byte's decimal text is parsed as hexadecimal: a byte of 25
                    // gives "25" and then 37, while 9 stays 9.
                    entity.progress = Integer.valueOf(String.valueOf(status[i * 2 + 1]), 16);
                    if ( entries.size() < 6 ){
                        entries.add(entity);
                    }else{
                        entries.set(i, entity);
                    }
                }
                getActivity().runOnUiThread(() -> updateView());
            }
        } else if (119 == type) {
            Log.d(TAG, "TYPE_BATTERY_STATUS:" + CommonUtils.bytesToHex(bytes));
            byte warning = bytes[3];
            // Byte 5 is a signed value compared with 90; heat is checked first, so when both apply
            // only the heat alert is shown.
            int temp = bytes[5];

            if ( !alertShown && temp > 90 ){
                showAlert(R.string.too_hot_to_calibrate_sensor);
                alertShown = true;
            }else if ( !alertShown && BatteryIconState.isCriticalLevel(warning) ){
                showAlert(R.string.low_battery_replace_charged_battery);
                alertShown = true;
            }

        } else if ( 120 == type ){

            byte code = bytes[3];
            if ( 5 == code ){
                showAlert(R.string.alert_feature_enable_only_flying);
            }

        } else {
            // Only unrecognized types return false; every handled type returns true, even when
            // calibration failed.
            res = false;
        }
        return res;
    }


    private void updateView() {
        hideResultLayouts();
        calibrateLayout.setVisibility(View.VISIBLE);

        // A progress change on the current face refreshes the timestamp and shows the calibrating
        // animation; an unchanged value leaves both alone, so the Handler hides the animation
        // after one second.
        if (entries.get(currentIndex).progress != lastProgress) {
            lastUpdateTime = System.currentTimeMillis();
            calibratingText.setVisibility(View.VISIBLE);
            backgroundImage.setVisibility(View.VISIBLE);
            lastProgress = entries.get(currentIndex).progress;
            Log.e(TAG, "updateView: " + lastProgress);
        }
        // Removing before sending keeps one tick queued and restarts the loop if the five-second
        // branch had stopped it.
        handler.removeMessages(100);
        handler.sendEmptyMessage(100);

        if ( entries.size() == 0 ){
            return;
        }

        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).checked) {
                Log.e(TAG, "updateView: isChecked  " + i);
                checkBoxes.get(i).setEnabled(true);
                checkBoxes.get(i).setSelected(true);
            }
        }

        // A finished current face moves on to the first unselected box at or after it, so faces 0
        // and 1 checked with currentIndex 0 gives face 2; if every later box is selected, the same
        // face is reselected.
        if (entries.get(currentIndex).checked) {
            for (int i = currentIndex; i < entries.size(); i++) {
                if (!checkBoxes.get(i).isSelected()) {
                    currentIndex = i;
                    break;
                }
            }
            selectStep(currentIndex);
        } else {
            checkBoxes.get(currentIndex).setEnabled(true);
            checkBoxes.get(currentIndex).setSelected(false);
        }
    }

    /**
     * step must be 0 to 5, since it indexes the six frame images; the calibrating animation stays
     * hidden until progress changes again.
     */
    private void selectStep(int step) {
        currentIndex = step;
        lastProgress = 0;
        checkBoxes.get(currentIndex).setEnabled(true);
        calibrateImage.setImageResource(frameResources[currentIndex]);
        calibratingText.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
    }

    private void showCalibrationSuccess() {
        // The flag is set at once on the calling thread, while the layout change is posted to the
        // UI thread.
        calibrationSucceeded = true;
        this.getActivity().runOnUiThread(() -> {
            hideResultLayouts();
            successLayout.setVisibility(View.VISIBLE);
            handler.removeMessages(100);
        });
    }

    private void showCalibrationFailed() {
        this.getActivity().runOnUiThread(() -> {
            hideResultLayouts();
            failedLayout.setVisibility(View.VISIBLE);
            handler.removeMessages(100);
        });
    }

    /**
     * Dismissing any alert from this screen finishes the activity.
     */
    private void showAlert(int stringID) {
        getActivity().runOnUiThread(
                () -> DialogUtils.showMessageDialog(getActivity(),
                        getResources().getString(stringID),
                    () -> getActivity().finish()
                )
        );
    }

    /**
     * Status value 2 in any face byte marks a failure, but only when byte 3 is 0.
     */
    private boolean hasFailedFace(byte[] message) {
        return message[3] == 0
                && (message[4] == 0x02 || message[6] == 0x02 || message[8] == 0x02 || message[10] == 0x02 || message[12] == 0x02 || message[14] == 0x02);
    }

    private boolean allFacesChecked(byte[] message) {
        return message[3] == 0 && message[4] == 0 && message[6] == 0 && message[8] == 0 && message[10] == 0 && message[12] == 0 && message[14] == 0;
    }

    private void hideResultLayouts(){
        calibrateLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        failedLayout.setVisibility(View.GONE);
    }

    /**
     * Allocates bytes[1] entries and copies each face's status and progress pair in display order:
     * face 0 from bytes 12 and 13, face 1 from 6 and 7, face 2 from 14 and 15, face 3 from 4 and
     * 5, face 4 from 10 and 11, face 5 from 8 and 9. Returns null when the message is shorter than
     * 12 bytes.
     */
    private byte[] reorderStatus(byte [] bytes){
        byte [] status = new byte[bytes[1]];
        if ( bytes.length >= 12 ){
            status [0] = bytes [12];   // 六面的逻辑顺序和航模逻辑的顺序不一致，
            status [1] = bytes [13];
            status [2] = bytes [6];
            status [3] = bytes [7];
            status [4] =  bytes [14];
            status [5] =  bytes [15];
            status [6] =  bytes [4];
            status [7] =  bytes [5];
            status [8] =  bytes [10];
            status [9] =  bytes [11];
            status [10] = bytes [8];
            status [11] = bytes [9];
        }else{
            status = null;
        }
        return status;
    }

    @Override
    public void onDestroy() {
        // Reports whether the success layout was reached.
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onImuCalibrationCompleted(calibrationSucceeded);
        super.onDestroy();
    }

    private class CalibrateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // Example: with the last change at time t, a tick at t+1.2 s hides the
                    // animation and keeps ticking every 500 ms, and a tick after t+5 s shows the
                    // caution and schedules no further tick until updateView or a success message
                    // sends 100 again.
                    if (lastUpdateTime != 0 && (System.currentTimeMillis() - lastUpdateTime) > 5000) {
                        cautionText.setVisibility(View.VISIBLE);
                    } else if (lastUpdateTime != 0 && (System.currentTimeMillis() - lastUpdateTime) > 1000) {
                        calibratingText.setVisibility(View.GONE);
                        backgroundImage.setVisibility(View.GONE);
                        sendEmptyMessageDelayed(100, 500);
                    } else {
                        // With no update yet, or within one second of the last, it keeps ticking
                        // and hides the caution.
                        sendEmptyMessageDelayed(100, 500);
                        cautionText.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
