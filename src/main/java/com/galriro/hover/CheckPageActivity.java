/*
 * Shows one of several full-screen check or reminder pages, chosen by an integer page code in the
 * intent, together with the shooting mode to use if the user goes on to the camera. start() packs
 * both extras. onCreate binds the shared title, description and button views, reads the extras and
 * calls setupPage, which inflates the page-specific content into the container and chooses the
 * texts. onClick branches first on the pressed button and then on the same page code, so a new
 * page code needs a case in both setupPage and onClick. Page 4 fills its body from a firmware
 * change log cached as JSON in default shared preferences.
 */
package com.galriro.hover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.network.response.CheckUpdateFirmResponse;
import com.galriro.core.BaseApplication;
import com.galriro.hover.event.AppEvents;

import java.util.List;

public class CheckPageActivity extends Activity implements View.OnClickListener {
    private RelativeLayout container;            //view容器
    private TextView titleText;                  //标题
    private TextView descText;                   //描述
    private TextView okButton;                   //按钮（好的..）
    private View     buttonLayout;               //底部按钮布局

    private TextView leftButton;                 //左侧按钮
    private TextView rightButton;                //右侧按钮

    private View contentView;                    //中间内容view
    private int pageIntent;                      //view页面
    private int titleRes;                        //标题的资源ID
    private int descRes;                         //描述的资源ID

    //拍摄模式，进入相机界面时使用
    private ShotMode checkType;

    /**
     * 打开检查页面
     */
    public static void start(Context context, int view, ShotMode shotMode) {
        // The page code and mode travel as home_check_page_intent and home_check_page_type.
        // onCreate reads the mode back with getSerializableExtra and casts it to ShotMode.
        Intent intent = new Intent(context, CheckPageActivity.class);
        intent.putExtra("home_check_page_intent", view);
        intent.putExtra("home_check_page_type", shotMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_check_page_base);

        container = (RelativeLayout) findViewById(R.id.container_check_page);
        titleText = (TextView) findViewById(R.id.txt_check_page_title);
        descText = (TextView) findViewById(R.id.txt_check_page_desc);
        okButton = (TextView) findViewById(R.id.txt_check_page_btn_ok);
        buttonLayout = findViewById(R.id.layout_check_page_btn);
        leftButton = (TextView) findViewById(R.id.txt_check_page_btn_left);
        rightButton = (TextView) findViewById(R.id.txt_check_page_btn_right);

        okButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // getSerializableExtra returns null when no mode was passed. Pages 4 and 7 need a non-null
        // mode because their camera buttons call checkType.getValue().
        checkType = (ShotMode) getIntent().getSerializableExtra("home_check_page_type");

        // A missing page code defaults to 0. That hits setupPage's default case, which finishes
        // the page straight away.
        pageIntent = getIntent().getIntExtra("home_check_page_intent", 0);

        setupPage();
    }

    /**
     * Each case sets contentView and usually titleRes and descRes. Pages that don't touch the
     * buttons keep whatever the base layout shows for okButton and the two-button row.
     */
    private void setupPage() {
        switch (pageIntent) {
            case 1:                      //wifi断网
                contentView = View.inflate(this, R.layout.inflate_check_page_wifi, null);
                titleRes = R.string.check_page_wifi_title;
                descRes = R.string.check_page_wifi_desc;

                // Page 1 swaps the single OK button for the back and connect pair, handled in
                // onClick's left and right branches.
                okButton.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);

                leftButton.setText(R.string.check_page_wifi_btn_back);
                rightButton.setText(R.string.check_page_wifi_btn_connect);

                break;

            // Pages 2, 5, 6, 8 and 101 set only content, title and description, so they keep the
            // base layout's buttons.
            case 2:
                contentView = View.inflate(this, R.layout.inflate_check_page_system, null);
                titleRes = R.string.check_page_system_title;
                descRes = R.string.check_page_system_desc;
                break;

            case 5:            //usb断开
                contentView = View.inflate(this, R.layout.inflate_check_page_usb, null);
                titleRes = R.string.check_page_usb_title;
                descRes = R.string.check_page_usb_desc;
                break;

            case 6:                    //设备被占用
                contentView = View.inflate(this, R.layout.inflate_check_page_another_device, null);
                titleRes = R.string.check_page_another_device_title;
                descRes = R.string.check_page_another_device_desc;
                break;

            case 7:                 //云台错误
                contentView = View.inflate(this, R.layout.inflate_check_page_gimbal_error, null);
                titleRes = R.string.check_page_gimbal_error_title;
                // Page 7 shares its content layout with page 8, but uses the single-fault
                // description and a continue button that opens the camera.
                descRes = R.string.check_page_gimbal_error_desc_one;

                okButton.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);

                leftButton.setText(R.string.check_page_firmware_btn_back);
                rightButton.setText(R.string.check_page_gimbal_error_btn_continue);

                break;

            case 9:               //后台删除
                contentView = View.inflate(this, R.layout.inflate_check_page_clear_memory, null);
                // Page 9 hides the shared title and description and leaves titleRes and descRes at
                // 0, so only its inflated content shows text.
                titleText.setVisibility(View.GONE);
                descText.setVisibility(View.GONE);

                okButton.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);

                leftButton.setText(R.string.check_page_firmware_btn_update);
                rightButton.setText(R.string.cancel);
                break;

            case 8:
                contentView = View.inflate(this, R.layout.inflate_check_page_gimbal_error, null);
                titleRes = R.string.check_page_gimbal_error_title;
                descRes = R.string.check_page_gimbal_error_desc_both;

                break;

            case 4:                    //更新固件

                contentView = View.inflate(this, R.layout.inflate_check_page_update, null);
                // inflateUpdate must run after contentView is inflated, because it looks up the
                // description TextView inside it. It also sets the right button label, so only the
                // left label is set here.
                inflateUpdate();

                leftButton.setText(R.string.check_page_firmware_btn_skip);

                break;

            case 101:
                contentView = View.inflate(this, R.layout.inflate_remind_page_fly_first, null);
                titleRes = R.string.flying_hover_camera;
                descRes = R.string.when_releasing;
                break;

            default:
                // finish() does not stop this method. The checks below still run with contentView
                // null and both resource IDs at 0, so nothing is added.
                finish();
                break;
        }
        // 0 means no text was chosen for this page. setText(0) would throw
        // Resources.NotFoundException.
        if (titleRes != 0)
            titleText.setText(titleRes);
        if (descRes != 0)
            descText.setText(descRes);
        if (contentView != null)
            container.addView(contentView);
    }

    /**
     * Builds page 4's body from the cached firmware response. It hides the shared description and
     * shows the update and skip pair of buttons. With no cached JSON, the standard update
     * description is shown instead. With an empty change log, the description view keeps its
     * layout text.
     */
    private void inflateUpdate() {
        TextView update = (TextView) contentView.findViewById(R.id.txt_check_page_update_desc);
        titleRes = R.string.check_page_firmware_title;
        descRes = R.string.check_page_firmware_title;

        // descText is hidden even though descRes gets set, so page 4's explanation comes only from
        // the change-log view.
        descText.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);

        rightButton.setText(R.string.check_page_firmware_btn_update);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());

        String json;
        // getString throws ClassCastException when the key holds a non-String value. In that case
        // the key is cleared with a null put, so the next read succeeds, and the page stays
        // without change-log text.
        try {
            //这个json串是整个ChangeLog
            json = preferences.getString("key_new_version_change_logs", null);
        } catch (Exception e) {
            Log.e("CheckPageActivity", "inflateUpdate: ", e);
            preferences.edit().putString("key_new_version_change_logs", null).apply();
            return;
        }
        if (json != null) {
            //这个是对应json串的对象
            CheckUpdateFirmResponse response = new Gson().fromJson(json, CheckUpdateFirmResponse.class);
            //获取对应的ChangeLog，然后循环，找出看看是哪一种style的ChangeLog
            List<CheckUpdateFirmResponse.ChangeLog> logs = response.getChangelog();
            if (logs.size() > 0) {
                StringBuilder builder = new StringBuilder();
                //找到getStyle是text的ChangeLog，然后取是字符串的内容，其它都不需要显示
                for (int j = 0; j < logs.size(); j++) {
                    if (logs.get(j).getStyle().equals("text")) {
                        List<String> contents = logs.get(j).getContent();
                        for (int i = 0; i < contents.size(); i++) {
                            builder.append(contents.get(i) + "\n");
                        }
                        // Only the first entry whose style is exactly "text" is used, with each
                        // content string followed by a newline. For example, entries [image,
                        // text(["A","B"]), text(["C"])] give "A\nB\n".
                        break;
                    }
                }
                update.setText(builder.toString());
            }
        } else {
            update.setText(R.string.check_page_firmware_update_desc_normal);
        }
    }

    @Override
    public void onClick(View v) {
        // The outer switch picks the button and the inner switches repeat the page code. A page
        // with no case in a button's branch just finishes.
        switch (v.getId()) {
            case R.id.txt_check_page_btn_ok:           //点击OK按钮
                // Only page 101 chains into the tutorial video at its first step. On every page,
                // OK then closes this activity.
                if (pageIntent == 101) {
                    TutorialVideoActivity.launch(this, ShotMode.FirstStep, false);
                }
                finish();
                break;

            case R.id.txt_check_page_btn_left:
                switch (pageIntent) {
                    case 1://点击返回按钮,关闭当前Activity
                        // Result code 202 reaches a caller that started this page for a result.
                        // onBackPressed sends the same code for page 1.
                        setResult(202);
                        finish();
                        break;
                    case 4://点击跳过按钮,进入CameraActivity
                        // The activity registered in HoverApplication is finished before the
                        // camera opens. The null check covers the case where none is registered.
                        if (((HoverApplication) getApplicationContext()).getCurrentActivity() != null) {
                            ((HoverApplication) getApplicationContext()).getCurrentActivity().finish();
                        }
                        Intent intent_update = new Intent(this, CameraActivity.class);
                        // checkType.getValue() becomes the camera's key_camera_mode. The same
                        // value is reported to analytics together with false.
                        intent_update.putExtra("key_camera_mode", checkType.getValue());
                        startActivity(intent_update);
                        finish();
                        HoverAnalytics.getInstance(this)
                                .onEnterSceneTutorialShown(false, checkType.getValue());
                        break;
                    case 9:
                        // Page 9's left button publishes clear_memory_upgrade on the app event bus
                        // for its subscribers, then closes.
                        AppEvents.publishString("clear_memory_upgrade");
                        finish();
                        break;
                    default:
                        finish();
                }
                break;

            case R.id.txt_check_page_btn_right:
                switch (pageIntent) {
                    case 1:
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));//点击wifi进行链接按钮，跳转到系统wifi进行链接。
                        finish();
                        break;
                    case 4:
                        Intent intentUpdate = new Intent(this, SettingsBaseActivity.class);
                        // Category 2 is the same settings category that CheckTrialActivity's
                        // update button requests.
                        intentUpdate.putExtra("com.galriro.hover.setting_category", 2);
                        startActivity(intentUpdate);
                        finish();
                        break;

                    case 7:
                        // Mirrors page 4's skip path: finish the registered current activity, open
                        // the camera with this mode, close this page, then log the entry.
                        if (((HoverApplication) getApplicationContext()).getCurrentActivity() != null) {
                            ((HoverApplication) getApplicationContext()).getCurrentActivity()
                                    .finish();
                        }
                        Intent intent = new Intent(this, CameraActivity.class);
                        intent.putExtra("key_camera_mode", checkType.getValue());
                        startActivity(intent);
                        finish();

                        HoverAnalytics.getInstance(this)
                                .onEnterSceneTutorialShown(false, checkType.getValue());
                        break;

                    default:
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only page 1 sets result 202 on back, matching its left button. Other pages use default
        // back handling, which leaves the result as canceled.
        if (pageIntent == 1) {
            setResult(202);
            finish();
        } else {
            super.onBackPressed();
        }
    }

}
