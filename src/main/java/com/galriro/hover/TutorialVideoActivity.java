/*
 * Plays the tutorial videos for one ShotMode and offers the next step: entering the camera screen,
 * adding or changing the owner face, or going to the Wi-Fi check page. launch() passes the mode
 * and a from-settings flag. onCreate binds views and runs initState, which reads those extras,
 * consumes the first-view flag and sets the buttons, and only then builds the video adapter. While
 * resumed, the activity listens to the shared HoverController for connection changes and raw
 * messages. Entering the camera passes through checkPrepareState, an ordered chain of device
 * checks. When the check page returns, a Handler polls the connection up to five times before
 * refreshing the buttons.
 */
package com.galriro.hover;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.camera.HoverController;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.CountryUtil;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.download2.TutorialPreferences;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.event.KeyValue;
import com.galriro.hover.view.adapter.TutorialVideoAdapter;
import com.galriro.hover.view.widget.BlurringView;

public class TutorialVideoActivity extends BaseActivity implements View.OnClickListener,
        HoverController.HoverResponseListener {

    private static final String TAG = TutorialVideoActivity.class.getSimpleName();

    private ImageView closeButton;
    private TextView startButton, addOwnerButton, startOwnerButton, titleText;
    private View gapView, bottomViews, ownerLayout;
    private CheckBox checkBox;

    private TutorialVideoAdapter adapter;
    private RecyclerView videoList;

    private ShotMode tutorialType; //教程类型
    private HoverController droneConnection;

    /**
     * Connection state captured by the last updateButtons call; onClick uses this cached value,
     * not a live query, to choose between camera actions and the Wi-Fi page.
     */
    private boolean connected;
    private boolean firstTime; //此教程是否为首次

    /**
     * When true, the bottom buttons, the skip checkbox and the loading overlay views are never set
     * up, so showLoading must not run in that mode.
     */
    private boolean fromSettings;

    /**
     * The two extra keys must match the ones initState reads; fromSetting selects the browse-only
     * layout.
     */
    public static void launch(Context context, ShotMode shotMode, boolean fromSetting) {
        Intent intent = new Intent(context, TutorialVideoActivity.class);
        intent.putExtra("tutorial_video_intent", shotMode);
        intent.putExtra("tutorial_video_from_settings", fromSetting);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video);
        CommonUtils.setStatusBarColor(this, getResources().getColor(R.color.whole_black));
        View rootView = findViewById(R.id.root_view_tutorial);
        closeButton = (ImageView) findViewById(R.id.tutorial_close_btn);
        bottomViews = findViewById(R.id.container_bottom_views);
        gapView = findViewById(R.id.gap_bottom_view);
        titleText = (TextView) findViewById(R.id.txt_title_bar);

        startButton = (TextView) findViewById(R.id.tutorial_start_btn);
        addOwnerButton = (TextView) findViewById(R.id.tutorial_add_owner_btn);
        ownerLayout = findViewById(R.id.layout_tutorial_owner);
        startOwnerButton = (TextView) findViewById(R.id.tutorial_btn_start_owner);
        startButton.setOnClickListener(this);
        addOwnerButton.setOnClickListener(this);
        startOwnerButton.setOnClickListener(this);
        findViewById(R.id.tutorial_btn_change_owner).setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // initState writes to the views bound above and sets tutorialType and firstTime,
        // so it must run after binding and before the adapter is built.
        droneConnection = HoverController.getInstance(BaseApplication.getAppContext());
        initState();

        videoList = (RecyclerView) findViewById(R.id.rv_video_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        videoList.setLayoutManager(layoutManager);
        adapter = new TutorialVideoAdapter(this, tutorialType, firstTime);
        videoList.setAdapter(adapter);
        // One-shot listener: it removes itself on the first layout pass, then waits 500 ms before
        // selecting the first video, giving the list time to create its rows.
        videoList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                videoList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        adapter.selectFirst();
                    }
                }.sendEmptyMessageDelayed(1, 500);
            }
        });

        if (!fromSettings) {

            LinearLayout checkBoxLayout = (LinearLayout) findViewById(R.id.tutorial_layout_check_box);
            checkBoxLayout.setOnClickListener(this);
            checkBox = (CheckBox) findViewById(R.id.tutorial_check_box);
            // For FirstStep the checkbox row keeps its layout default; for other modes it appears
            // only on repeat views, when firstTime is false.
            if (tutorialType != ShotMode.FirstStep) {
                checkBoxLayout.setVisibility(firstTime ? View.GONE : View.VISIBLE);
            }

            // The overlay views are bound only on this path, and showLoading relies on them being
            // set.
            loadingContainer = (ViewGroup) findViewById(R.id.wifi_camera_loading_container);
            loadingIcon = (ImageView) findViewById(R.id.wifi_loading_animation);
            backgroundBlur = (BlurringView) findViewById(R.id.wifi_blurringView);
            backgroundBlur.setBlurredView(rootView);
            loadingAnimation = AnimationUtils.loadAnimation(TutorialVideoActivity.this,
                    R.anim.loading_rotate);
            LinearInterpolator lir = new LinearInterpolator();
            loadingAnimation.setInterpolator(lir);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so connection and message
        // callbacks reach this activity only while it is in the foreground.
        droneConnection.setResponseListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        droneConnection.removeResponseListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending poll and failure messages are dropped so they do not update views after the
        // activity is gone.
        adapter.releasePlayer();

        handler.removeMessages(MSG_CHECK_WIFI);
        handler.removeMessages(MSG_WIFI_FAILED);
    }

    private void initState() {
        // The default of true is what the adapter receives when the tutorial is opened from
        // settings.
        firstTime = true;
        String[] tutorialTexts = getResources().getStringArray(R.array.tutorial_list);

        tutorialType = (ShotMode) getIntent().getSerializableExtra("tutorial_video_intent");
        // The title array is indexed by ordinal, so its order must follow the declaration order of
        // ShotMode.
        titleText.setText(tutorialTexts[tutorialType.ordinal()]);

        fromSettings = getIntent().getBooleanExtra("tutorial_video_from_settings", false);
        if (fromSettings) {
            closeButton.setImageResource(R.drawable.selector_owner_extractor_back);
            bottomViews.setVisibility(View.GONE);
            gapView.setVisibility(View.VISIBLE);
        } else {
            // The flag is read and then reset, so only the first launch outside settings sees
            // true; later launches see false and show the skip checkbox.
            firstTime = TutorialPreferences.isTutorialFirst(this, tutorialType);
            if (firstTime) {
                TutorialPreferences.resetTutorialFirst(this, tutorialType);
            }

            updateButtons();
        }
    }

    /**
     * Outcomes: connected in FirstStep with isFeatureFull shows the start/change-owner row;
     * connected in FirstStep without it shows add-owner; connected in another mode shows start
     * with the go-start label; disconnected shows only start, labelled to connect Wi-Fi. The
     * connected field is updated to match.
     */
    private void updateButtons() {
        if (droneConnection.isConnected()) {
            connected = true;
            if (tutorialType == ShotMode.FirstStep) {
                startButton.setVisibility(View.GONE);

                if (droneConnection.isFeatureFull()) {
                    addOwnerButton.setVisibility(View.GONE);
                    ownerLayout.setVisibility(View.VISIBLE);
                } else {
                    ownerLayout.setVisibility(View.GONE);
                    addOwnerButton.setVisibility(View.VISIBLE);
                }
            } else {
                startButton.setVisibility(View.VISIBLE);
                startButton.setText(R.string.tutorial_go_start);
            }
        } else {
            connected = false;
            addOwnerButton.setVisibility(View.GONE);
            ownerLayout.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            startButton.setText(R.string.check_page_connect_wifi);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial_close_btn:
                finish();
                break;
            // Tapping the row toggles the box itself and stores the new checked state as the
            // skipped flag for this mode.
            case R.id.tutorial_layout_check_box: {
                boolean isSelect = checkBox.isChecked();
                checkBox.setChecked(!isSelect);
                TutorialPreferences.setTutorialSkipped(this, tutorialType, !isSelect);
                break;
            }
            default:
                if (connected) { //已连上camera
                    switch (v.getId()) {
                        case R.id.tutorial_start_btn://视频教程开始制图
                        case R.id.tutorial_btn_start_owner: {
                            // Runs the full check with showDialog true; on success it opens the
                            // camera in this mode, finishes this screen and records the event.
                            boolean available = checkPrepareState(true);
                            if (available) {
                                Intent intent = new Intent(this, CameraActivity.class);
                                intent.putExtra("key_camera_mode", tutorialType.getValue());
                                startActivity(intent);
                                finish();
                                HoverAnalytics.getInstance(this).onEnterSceneTutorialShown(true, tutorialType.getValue());
                            }
                            break;
                        }
                        case R.id.tutorial_add_owner_btn: {//FirstStep
                            // Owner flows skip the extra checks of the final branch. Both checks
                            // always run here: available is computed first, and
                            // checkCameraPermission is called regardless, so each can show its own
                            // prompt.
                            boolean available = checkPrepareState(false);
                            if (checkCameraPermission() && available) {
                                ((HoverApplication) getApplicationContext()).setCurrentActivity(this);
                                Intent intent = new Intent(this, OwnerFeatureExtractor.class);
                                intent.putExtra("param_is_new_face", true);
                                startActivity(intent);
                            }
                            break;
                        }
                        case R.id.tutorial_btn_change_owner: {//更换主人
                            boolean available = checkPrepareState(false);
                            if (checkCameraPermission() && available) {
                                ((HoverApplication) getApplicationContext()).setCurrentActivity(this);
                                Intent intent = new Intent(this, OwnerFeatureExtractor.class);
                                intent.putExtra("param_is_new_face", false);
                                startActivity(intent);
                            }
                            break;
                        }
                    }
                } else if (v.getId() != R.id.tutorial_btn_change_owner) {//连接Wi-Fi
                    retryCount = 0;
                    Intent intent = new Intent(this, CheckPageActivity.class);
                    intent.putExtra("home_check_page_intent", 1);
                    startActivityForResult(intent, REQUEST_CHECK_ACTIVITY);
                }
                break;
        }
    }

    /**
     * Returns false and shows a dialog whose confirm button opens this app's system settings page;
     * callers must not proceed on false.
     */
    private boolean checkCameraPermission() {
        if (!CommonUtils.hasCameraPermission(TutorialVideoActivity.this)) {
            showConfirmDialogWithCancel(R.string.camera_permission_apply_msg,
                    R.string.camera_permission_apply_msg_cancel,
                    R.string.camera_permission_apply_msg_confirm,
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });
            return false;
        }
        return true;
    }

    /**
     * Checks the camera state before entering the shooting screen.
     *
     * @param showDialog whether to also check battery, temperature, firmware and gimbal tracking
     */
    private boolean checkPrepareState(boolean showDialog) {
        // Checks run in a fixed order and the first failure shows its page or dialog and returns
        // false. True is returned only after all of these pass: connected, TCP not occupied,
        // active, tracking level not 8, no running or failed self check, storage permission, API
        // version, and firmware of at least "1-1.6-1.0.10".
        boolean result;
        if (!droneConnection.isConnected()) {
            //未连上camera
            Log.d(TAG, "checkPrepareState=!isSocketConnected");
            Intent intent = new Intent(this, CheckPageActivity.class);
            intent.putExtra("home_check_page_intent", 1);
            startActivityForResult(intent, REQUEST_CHECK_ACTIVITY);
            result = false;
        } else if (droneConnection.isTcpOccupied()) {
            Log.d(TAG, "checkPrepareState=isSocketOccupied");
            CheckPageActivity.start(this, 6, tutorialType);
            result = false;
        } else if (!droneConnection.isActive()) {
            Log.d(TAG, "checkPrepareState=!isReadyToTackPicture");
            // System code 3 opens check page 5 and code 6 opens page 2; any other code opens
            // nothing, but the result is still false.
            int systemStatus = droneConnection.getSystemModelCode();
            switch (systemStatus) {
                case 3:
                    CheckPageActivity.start(this, 5, tutorialType);
                    break;
                case 6:
                    CheckPageActivity.start(this, 2, tutorialType);
                    break;
            }
            AnalyticsEvents.logHoverTap(false, "System mode not flying or standby");
            result = false;
        } else if (droneConnection.getTrackingLevel() == 8) {
            Log.d(TAG, "checkPrepareState=isGimbalError=" + droneConnection.getTrackingLevel());

            CheckPageActivity.start(this, 8, tutorialType);
            AnalyticsEvents.logHoverTap(false, "gimbal error");
            result = false;
        } else if (2 == droneConnection.getHoverStatusByte()
                || droneConnection.isHoverDataValid()) {

            if (2 == droneConnection.getHoverStatusByte()) {
                showMessageDialog(R.string.alert_self_check_is_running);
            } else if (droneConnection.isHoverDataValid()) {
                showMessageDialog(R.string.alert_self_check_failed);
                AnalyticsEvents.logHoverTap(false, "Didn't connect to hover camera, Device check failed");

            }
            result = false;
        } else if (!CommonUtils.hasStoragePermission(TutorialVideoActivity.this)) {
            showConfirmDialogWithCancel(R.string.external_storage_permission_apply_msg,
                    R.string.camera_permission_apply_msg_cancel,
                    R.string.camera_permission_apply_msg_confirm,
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });
            result = false;
        } else if (compareApiVersion() < 0) {
            showMessageDialog(R.string.alert_home_app_too_old);
            AnalyticsEvents.logHoverTap(false, "App version ordered Descending to hover firmware");
            result = false;
        } else if (!VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.10")) {
            if (BatteryIconState.isLowBattery(droneConnection.getBatteryValue())) { //电池电量低
                showMessageDialog(R.string.battery_low_recharge);
                AnalyticsEvents.logHoverTap(false, "Battery value is too low");
                result = false;
            } else if (droneConnection.getTemperature() > 80) { //设备温度高于80度
                showMessageDialog(R.string.alert_temperature_is_high_enter_later);
                AnalyticsEvents.logHoverTap(false, "Temperature value is higher than 80°C");
                result = false;
            } else {
                ((HoverApplication) getApplicationContext()).setCurrentActivity(this);
                startActivity(new Intent(this, CheckTrialActivity.class));
                AnalyticsEvents.logHoverTap(false, "App version ordered ascending to hover firmware");
                result = false;
            }
        } else {
            if (showDialog) {
                if (BatteryIconState.isLowBattery(droneConnection.getBatteryValue())) { //电池电量低
                    showMessageDialog(R.string.battery_low_recharge);
                    AnalyticsEvents.logHoverTap(false, "Battery value is too low");
                    result = false;
                } else if (droneConnection.getTemperature() > 80) { //设备温度高于80度
                    showMessageDialog(R.string.alert_temperature_is_high_enter_later);
                    AnalyticsEvents.logHoverTap(false, "Temperature value is higher than 80°C");
                    result = false;
                } else if (CommonUtils.hasNewHoverFirmware(this) && HoverApplication.firmwareCheckPending) {
                    HoverApplication.firmwareCheckPending = false;
                    ((HoverApplication) getApplicationContext()).setCurrentActivity(this);
                    CheckPageActivity.start(this, 4, tutorialType);
                    result = false;
                } else if (droneConnection.getTrackingLevel() == 7) {
                    Log.d(TAG, "checkPrepareState=isGimbalError=" + droneConnection.getTrackingLevel());
                    ((HoverApplication) getApplicationContext()).setCurrentActivity(this);
                    CheckPageActivity.start(this, 7, tutorialType);
                    AnalyticsEvents.logHoverTap(false, "gimbal error");
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares the fixed "0.4" with the version the camera last reported through
     * requestApiVersion.
     */
    private int compareApiVersion() {
        return CommonUtils.compareVersion("0.4",
                droneConnection.getApiVersion());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A success extra from the owner extractor switches straight to the start/change-owner row
        // without asking the camera again.
        if (requestCode == 101 && resultCode == 102) {
            if (data != null && data.getBooleanExtra("owner_extractor_success", false)) {
                startButton.setVisibility(View.GONE);
                addOwnerButton.setVisibility(View.GONE);
                ownerLayout.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == REQUEST_CHECK_ACTIVITY && resultCode != CHECK_STORAGE_BACK) {
            showLoading(true);
            if (droneConnection.isConnected()) {
                handler.sendEmptyMessageDelayed(MSG_CHECK_APP, 2000);
            } else {
                handler.sendEmptyMessageDelayed(MSG_CHECK_WIFI, 1000);
            }
        }
    }

    private static final int REQUEST_CHECK_ACTIVITY = 201;//捕获CheckActivity

    private static final int CHECK_STORAGE_BACK = 202;

    private static final int MSG_CHECK_APP = 1;

    private static final int MSG_CHECK_WIFI = 2;

    private static final int MSG_WIFI_FAILED = 3;

    /**
     * Counts failed connection polls; the failure message is sent once it reaches five.
     */
    private int retryCount;

    private ViewGroup loadingContainer;
    private ImageView loadingIcon;
    private Animation loadingAnimation;
    private BlurringView backgroundBlur;

    /**
     * Trace for a camera that never connects: checks at 1, 2, 3, 4 and 5 s take retryCount from 1
     * to 5, then MSG_WIFI_FAILED hides the overlay and shows the failure dialog. A successful
     * check at any step queues MSG_CHECK_APP 1 s later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_APP:
                    showLoading(false);
                    updateButtons();
                    break;
                case MSG_CHECK_WIFI:
                    if (droneConnection.isConnected()) {
                        handler.sendEmptyMessageDelayed(MSG_CHECK_APP, 1000);
                    } else {
                        if (++retryCount < 5) {
                            handler.sendEmptyMessageDelayed(MSG_CHECK_WIFI, 1000);
                        } else {
                            handler.sendEmptyMessage(MSG_WIFI_FAILED);
                        }
                    }
                    break;
                case MSG_WIFI_FAILED:
                    showLoading(false);
                    updateButtons();
                    showMessageDialog(R.string.check_page_connect_wifi_failed);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows or hides the loading overlay.
     */
    public void showLoading(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    backgroundBlur.invalidate();
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingIcon.setImageResource(R.mipmap.icon_camera_loading);
                    loadingIcon.startAnimation(loadingAnimation);
                } else {
                    loadingIcon.clearAnimation();
                    loadingContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // On connect, a fixed set of setup requests is sent, including the API version and
        // owner-feature queries that later checks and buttons read; the buttons themselves are
        // refreshed by the Handler.
        if (connected) { //连接成功
            droneConnection.hoverCheck();
            droneConnection.forbidSleep(false);
            droneConnection.setCountryCode(CountryUtil.getCountryCodeNumeric(this), false);
            droneConnection.setTimeZone(DateFormatUtils.getTimeZoneId());
            droneConnection.requestApiVersion();
            droneConnection.sendTimestamp((byte) 0);
            droneConnection.sendTimestamp((byte) 1);
            droneConnection.getWifiConfiguration((byte) 2);
            droneConnection.getOwnerModeFeatureFull();
        }
    }

    @Override
    public boolean onMessage(byte[] msgBytes) {

        // Only messages whose byte at index 2 is 9 are handled; each is logged in hex, and byte 12
        // is read only when there are at least 14 bytes.
        if (9 == msgBytes[2]) {
            LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("ssss: TYPE_FLYING_STATUS:" + CommonUtils.bytesToHex(msgBytes));
            if (msgBytes.length >= 14) {
                // The app-wide imuNoticeShown flag shows the calibration prompt once while byte 12
                // stays 2, and clears it, with a false event, once byte 12 changes.
                if (!HoverApplication.imuNoticeShown && msgBytes[12] == 2) {
                    HoverApplication.imuNoticeShown = true;
                    AppEvents.publishKeyValue(new KeyValue("imu_notice_red", true));

                    // The dialog is built on the main thread, whichever thread delivers the
                    // message; "later" does nothing and "calibrate" opens settings category 21.
                    runOnUiThread(() -> {
                        showChoiceDialog(TutorialVideoActivity.this,
                                R.string.calibrate_sensor_to_flight,
                                R.string.global_calibrate,
                                R.string.alert_button_later,
                                () -> {

                                },
                                () -> {
                                    Intent intent = new Intent(TutorialVideoActivity.this, SettingsBaseActivity.class);
                                    intent.putExtra("com.galriro.hover.setting_category", 21);
                                    startActivity(intent);

                                });
                    });
                } else if (HoverApplication.imuNoticeShown && msgBytes[12] != 2) {
                    HoverApplication.imuNoticeShown = false;
                    AppEvents.publishKeyValue(new KeyValue("imu_notice_red", false));
                }
            }

        }
        // Returns false for every message, including handled ones.
        return false;
    }
}
