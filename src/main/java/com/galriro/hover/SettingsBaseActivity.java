/*
 * Hosts one settings screen per launch. onCreate reads an integer category from the launching
 * intent and puts the matching fragment into the content frame through showFragment, which also
 * sets the toolbar title. Every resume checks the stored terms flag and opens TermsActivity until
 * TermsActivity.acceptTerms sets that flag. The hardware back key and the toolbar's navigation
 * button both go through onBackPressed, which hands control to the send-log fragment for category
 * 14. onActivityResult passes a "go home" request from a child screen up to this activity's own
 * caller.
 */
package com.galriro.hover;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.galriro.core.base.BaseActivity;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Preferences;
import com.galriro.hover.setting.fragment.BeastModeFragment;
import com.galriro.hover.setting.fragment.OwnerModeFragment;
import com.galriro.hover.setting.fragment.TutorialListFragment;
import com.galriro.hover.setting.fragment.VideoSettingFragment;
import com.galriro.hover.setting.fragment.WatermarkFragment;
import com.galriro.hover.view.fragments.AboutFragment;
import com.galriro.hover.view.fragments.CalibrateFragment;
import com.galriro.hover.view.fragments.CalibrateInitFragment;
import com.galriro.hover.view.fragments.ConnectionFragment;
import com.galriro.hover.view.fragments.ControlModeFragment;
import com.galriro.hover.view.fragments.DownloadBackgroundFragment;
import com.galriro.hover.view.fragments.FactoryResetFragment;
import com.galriro.hover.view.fragments.HelpCenterFragment;
import com.galriro.hover.view.fragments.SendLogManagerFragment;
import com.galriro.hover.view.fragments.SetFrequencyBandFragment;
import com.galriro.hover.view.fragments.SettingHomeFragment;
import com.galriro.hover.view.fragments.SupportAndFeedbackFragment;
import com.galriro.hover.view.fragments.UpdateFirmwareFragment;
import com.galriro.hover.view.fragments.UpdateFragment;

public class SettingsBaseActivity extends BaseActivity {
    /**
     * Category names in the order of the integer values handled in onCreate, so index 14 is
     * "SEND_LOG" and index 20 is "CALIBRATE".
     */
    private final static String[] categoryKeys = {"HOME_SETTING", "ABOUT", "UPDATE", "MEMORY",
            "CONNECTION_SETTING", "FACTORY_RESET", "HELP_CENTER","SUPPORT_AND_FEEDBACK", "TUTORIAL",
            "FREQUENCY_BAND", "SUPPORT", "FEEDBACK", "BEAST_MODE", "VIDEO", "SEND_LOG","WATERMARK",
            "DOWNLOAD_BACKGROUND", "UPLOAD_FIRMWARE", "OWNER_MODE","CONTROL_MODE", "CALIBRATE", "CALIBRATE_INIT"};

    /**
     * Set only for category 14, so that onBackPressed can forward back presses to this fragment.
     */
    private SendLogManagerFragment sendLogFragment;

    public Toolbar toolbar;
    /**
     * Holds the category read in onCreate. It stays -1 when the intent carries no category, and
     * onBackPressed reads it again later.
     */
    private int category = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_with_actionbar);
        CommonUtils.setStatusBarColor(this, getResources().getColor(R.color.whole_black));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation button calls onBackPressed, so it acts exactly like the hardware back
        // key, including the hand-off to the send-log fragment for category 14.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The back arrow is the default icon; category 0 replaces it with a home icon below.
        toolbar.setNavigationIcon(R.mipmap.ic_white_back);

        Intent intent = getIntent();
        // A value with no case below, including the default -1, leaves the content frame without a
        // fragment and the toolbar without a title from this method.
        category = intent.getIntExtra("com.galriro.hover.setting_category", -1);
        Log.i("SettingsBaseActivity",category+"");
        switch (category){
            case 0:
                //主页
                toolbar.setNavigationIcon(R.mipmap.n5_icon_home);
                showSettingHome();
                break;
            case 1:
                // 关于
                showAbout();
                break;
            case 2:
                // 升级
                showFirmwareUpdate();
                break;
            case 4:
                //链接设置
                showConnection();
                break;
            case 5:
                // 恢复出厂
                showFactoryReset();
                break;
            case 6:
                // 帮助与教程
                showHelpCenter();
                break;
            case 8:
                //教程
                showFragment(new TutorialListFragment(), getString(R.string.setting_title_tutorial));
                break;
            case 9:
                //频率设置
                showFrequencyBand();
                break;
            case 10:
                //反馈和支持
                showSupport();
                break;
            case 11:
                //留个反馈
                showFeedback();
                break;
            case 12:
                //征服野兽模式
                showFragment(new BeastModeFragment(), getString(R.string.setting_title_beast_mode));
                break;
            case 13:
                // 视频
                showFragment(new VideoSettingFragment(), getString(R.string.setting_title_video));
                break;
            case 14:
                // 发送日志
                toolbar.setVisibility(View.GONE);
                // The fragment is kept in a field because onBackPressed calls its goBack for this
                // category.
                sendLogFragment= new SendLogManagerFragment();
                showFragment(sendLogFragment, getString(R.string.setting_support_and_feedback_send_log));
                break;
            case 15:
                // 水印
                showFragment(new WatermarkFragment(), getString(R.string.setting_title_watermark));
                break;
            case 16:
                // 后台下载
                showFragment(new DownloadBackgroundFragment(), getString(R.string.setting_title_update));
                break;
            case 17:
                // 手动版本升级
                showFragment(new UpdateFirmwareFragment(), getString(R.string.setting_title_firmware_update));
                break;
            case 18:
                // 拍摄设置
                showFragment(new OwnerModeFragment(), getString(R.string.setting_shooting_settings));
                break;
            case 19:
                // 模式选择
                showFragment(new ControlModeFragment(), getString(R.string.camera_control_mode));
                break;
            // Cases 20 and 21 use the same calibrate_sensor title and differ only in the fragment
            // shown.
            case 20:
                showFragment(new CalibrateFragment(), getString(R.string.calibrate_sensor));
                break;
            case 21:
                showFragment(new CalibrateInitFragment(), getString(R.string.calibrate_sensor));
                break;
            default:
                break;
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, not only on creation. If TermsActivity is left through
        // closeTerms, which does not set the flag, returning here opens the terms screen again.
        if (!Preferences.getBoolean(this, "key_terms_and_policy", false)) {
            startActivity(new Intent(this, TermsActivity.class));
        }
    }

    // 进入主页
    private void showSettingHome() {
        showFragment(new SettingHomeFragment(), getString(R.string.setting_title_setting));
    }

    // 进入关于
    private void showAbout() {
        showFragment(new AboutFragment(), getString(R.string.setting_title_about));
    }

    // 连接对码
    private void showConnection() {
        showFragment(new ConnectionFragment(), getString(R.string.setting_title_connection));
    }

    // 恢复出厂
    private void showFactoryReset() {
        showFragment(new FactoryResetFragment(), getString(R.string.setting_title_factory_reset));
    }


    // 帮助与教程
    private void showHelpCenter() {
        showFragment(new HelpCenterFragment(), getString(R.string.setting_title_help_center));
    }

    // 支持
    private void showSupport() {
        showFragment(new SupportAndFeedbackFragment(), getString(R.string.setting_title_support));
    }

    // 反馈
    private void showFeedback(){
        // Shows the same fragment type as showSupport; only the toolbar title differs.
        showFragment(new SupportAndFeedbackFragment(),getString(R.string.setting_support_and_feedback_feedback));
    }

    /**
     * 设置频率
     */
    private void showFrequencyBand() {
        showFragment(new SetFrequencyBandFragment(), getString(R.string.setting_connection_frequency_band_inside));
    }



    // 手动更新
    private void showFirmwareUpdate() {
        showFragment(new UpdateFragment(), getString(R.string.setting_title_firmware_update));
    }

    /**
     * replace() swaps out whatever fragment is in content_frame, and nothing is added to the back
     * stack, so the fragment manager has no earlier fragment to return to on back. commit() runs
     * the transaction later, while the title changes at once.
     */
    private void showFragment(Fragment fragment, String title) {
        this.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        toolbar.setTitle(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on request code 1 with an intent whose "update.firmware.go.home" extra is
        // true. It then finishes with RESULT_OK and the same extra, so this activity's caller gets
        // the request and can pass it further up. Any other result, or a null intent, is ignored.
        if(1 == requestCode){   //更新固件 go back home
            if(data != null){
                boolean doReturn = data.getBooleanExtra("update.firmware.go.home", false);
                if(doReturn){
                    Intent intent = new Intent(this, SettingsBaseActivity.class);
                    intent.putExtra("update.firmware.go.home", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // For category 14, back never reaches the default handling: the send-log fragment's goBack
        // decides what happens. If that fragment is null, the press does nothing.
        if(category==14){

            if(sendLogFragment!=null){
                sendLogFragment.goBack();
            }
        }else{
            super.onBackPressed();
        }
    }
}
