/*
 * Builds the settings home screen. Each row is wired to onClick and each social icon to
 * socialClickListener, and the "new" badges are set from CommonUtils flags. onClick turns a row
 * into one of four actions: a SettingsBaseActivity launch with a category number, an in-app web
 * page, a dialog, or a cache-clear confirmation. Social icons open the matching app when its
 * package is enabled, and otherwise load a web page in WebViewActivity. The context field is set
 * in onCreateView and later used by shareToApp and the firmware dialogs, so those depend on the
 * view having been created first.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriro.core.BaseApplication;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.VersionUtils;
import com.galriro.hover.MemorySettingActivity;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.WebViewActivity;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.view.widget.FeedbackChoiceDialog;

import java.util.Locale;

/**
 * Settings home screen. Most rows open SettingsBaseActivity with an int
 * "com.galriro.hover.setting_category" extra that picks the page. Gated rows chain their checks
 * with &&, so checks run left to right and stop at the first failure. Only that failure's toast or
 * dialog is shown, and the row does nothing further.
 */
public class SettingHomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = SettingHomeFragment.class.getSimpleName();
    private TextView clipsSizeText;
    /**
     * Sent to analytics as the argument of onCleanCache when the user confirms clearing clips.
     */
    private long cacheId;
    private ImageView ownerModeIcon;
    private ImageView controlModeIcon;
    /**
     * Captured in onCreateView. shareToApp and the firmware-check dialog callbacks read it instead
     * of calling getActivity.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_home, container, false);
        view.findViewById(R.id.btn_setting_about).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_firmware_update).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_memory).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_owner_mode).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_control_mode).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_beast_mode).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_video).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_watermark).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_download_background).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_connection).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_calibrate).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_factory_reset).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_help_center).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_tutorial).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_support_feedback).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_clear_video_clips).setOnClickListener(this);
        view.findViewById(R.id.btn_setting_social_facebook).setOnClickListener(socialClickListener);
        view.findViewById(R.id.btn_setting_social_twitter).setOnClickListener(socialClickListener);
        view.findViewById(R.id.btn_setting_social_instagrm).setOnClickListener(socialClickListener);
        view.findViewById(R.id.btn_setting_social_wechat).setOnClickListener(socialClickListener);
        view.findViewById(R.id.btn_setting_social_weibo).setOnClickListener(socialClickListener);

        clipsSizeText = (TextView) view.findViewById(R.id.tv_clips_size);
        ImageView firmwareNew = (ImageView) view.findViewById(R.id.icon_new_firmware);
        ImageView appNew = (ImageView) view.findViewById(R.id.icon_new_app);
        ownerModeIcon = (ImageView) view.findViewById(R.id.icon_new_owner_mode);
        controlModeIcon = (ImageView) view.findViewById(R.id.icon_new_control_mode);
        context = getActivity();

        // Badges are set once per view creation. The owner-mode and control-mode badges are also
        // hidden in onClick after those rows pass their checks.
        firmwareNew.setVisibility(CommonUtils.hasNewHoverFirmware(getActivity()) ? View.VISIBLE : View.GONE);
        appNew.setVisibility(CommonUtils.hasNewAppVersion(getActivity()) ? View.VISIBLE : View.GONE);
        ownerModeIcon.setVisibility(CommonUtils.isOwnerModeFirstLaunch(getActivity()) ? View.VISIBLE : View.GONE);
        controlModeIcon.setVisibility(CommonUtils.isControlModeFirstLaunch(getActivity()) ? View.VISIBLE : View.GONE);

        View needCalibrateIcon = view.findViewById(R.id.icon_need_calibrate);
        // The calibrate badge follows the global featureEnabled flag, not any firmware check.
        needCalibrateIcon.setVisibility(BaseApplication.featureEnabled ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Every row except the wechat one first asks isPackageEnabled. If the app is enabled it is
     * opened through shareToApp; otherwise the page opens in WebViewActivity. The wechat row calls
     * shareToApp with no package check.
     */
    View.OnClickListener socialClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_setting_social_facebook:
                    if (CommonUtils.isPackageEnabled(getActivity(), "com.facebook.katana")) {
                        shareToApp("com.facebook.katana");
                    } else {
                        openWebPage("https://www.facebook.com/ExampleBrand");
                    }
                    break;

                case R.id.btn_setting_social_twitter:
                    if (CommonUtils.isPackageEnabled(getActivity(), "com.twitter.android")) {
                        shareToApp("com.twitter.android");
                    } else {
                        openWebPage("https://twitter.com/ExampleBrand");
                    }
                    break;

                case R.id.btn_setting_social_instagrm:
                    if (CommonUtils.isPackageEnabled(getActivity(), "com.instagram.android")) {
                        shareToApp("com.instagram.android");
                    } else {
                        openWebPage("https://www.instagram.com/examplebrandofficial/");
                    }
                    break;

                case R.id.btn_setting_social_wechat:
                    shareToApp("com.tencent.mm");
                    break;

                case R.id.btn_setting_social_weibo:
                    if(CommonUtils.isPackageEnabled(getActivity(), "com.sina.weibo")){
                        shareToApp("com.sina.weibo");
                    }else{
                        openWebPage("http://www.weibo.com/examplebrand");
                    }
                    
                    break;
            }
        }
    };

    /**
     * Matches on the package name. Most cases start an ACTION_VIEW intent with the app's own URI
     * scheme. The "com.tencent.mm" case instead copies a tag to the clipboard and shows a hint
     * dialog. An unknown package name matches no case and starts nothing.
     */
    public boolean shareToApp(String pkgName) {
        boolean shareSuc = true;
        switch (pkgName) {
            case "com.facebook.katana":
                Intent fb_intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/ExampleBrand"));
                startActivity(fb_intent);
                break;

            case "com.twitter.android":
                Intent twi_intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("twitter://user?screen_name=ExampleBrand"));
                startActivity(twi_intent);
                break;

            case "com.instagram.android":
                Intent insta_intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("instagram://user?username=examplebrandofficial"));
                startActivity(insta_intent);
                break;
            case "com.tencent.mm":
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("simple text copy", "ExampleBrand");
                // getSystemService may return null, so the copy is skipped in that case, but the
                // hint dialog is still shown.
                if(cm != null) {
                    cm.setPrimaryClip(clipData);
                }
                new AlertHelper().showConfirmDialog(context, getString(R.string.alert_hover_camera_hint), null, null, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Locale locale = context.getResources().getConfiguration().locale;
                        String language = locale.getLanguage();
                        String country = locale.getCountry();
                        // The toast appears only when the language ends with "zh" and the country
                        // ends with "CN". For example, zh with TW skips it, while zh with CN shows
                        // it.
                        if (language.endsWith("zh") && country.endsWith("CN")) {
                            ToastUtils.showToast("\"ExampleBrand\"标签已复制到剪贴板");
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case "com.sina.weibo":
                Intent weibo = new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?uid=1234567890"));
                startActivity(weibo);
                break;

        }
        return shareSuc;
    }

    /**
     * Opens the URL inside WebViewActivity through its "url" extra rather than handing it to an
     * outside browser.
     */
    private void openWebPage(String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Each case assigns its own Intent. Rows with no gate launch straight away, and gated rows
        // launch only when every chained check returns true.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.btn_setting_about:
                intent = new Intent(getActivity(), SettingsBaseActivity.class);
                intent.putExtra("com.galriro.hover.setting_category", 1);
                startActivity(intent);
                break;

            case R.id.btn_setting_firmware_update:
                // Example: with storage permission missing, only the permission dialog appears,
                // and checkNotFlying and checkSystemModeReady never run. The launch goes through
                // the activity's startActivityForResult with request code 1, so the result is
                // delivered to the activity rather than to this fragment.
                if (checkStoragePermission() && checkNotFlying() && checkSystemModeReady()) {
                    intent = new Intent(getActivity(), SettingsBaseActivity.class);
                    intent.putExtra("com.galriro.hover.setting_category", 2);
                    getActivity().startActivityForResult(intent, 1);
                }
                break;

            case R.id.btn_setting_memory:
                // Connection is checked first, so a disconnected device sees only the connect
                // dialog. The firmware minimum for this row is the one enforced by
                // checkMemoryFirmware.
                if (checkConnected() && checkNotFlying() && checkSystemModeReady() && checkMemoryFirmware()) {
                    startActivity(new Intent(getActivity(), MemorySettingActivity.class));
                }
                break;
            case R.id.btn_setting_owner_mode:
                // Both the memory minimum and the higher owner-mode minimum must pass. Because
                // checkMemoryFirmware runs first, firmware below both minimums shows that dialog
                // rather than the owner-mode one.
                if (checkConnected() && checkSystemModeReady() && checkMemoryFirmware() && checkOwnerModeFirmware()) {
                    // The badge is hidden only once every check has passed, so a failed attempt
                    // leaves it visible.
                    ownerModeIcon.setVisibility(View.GONE);
                    intent = new Intent(getActivity(), SettingsBaseActivity.class);
                    intent.putExtra("com.galriro.hover.setting_category", 18);
                    startActivity(intent);
                }
                break;

            case R.id.btn_setting_control_mode:
                // Control mode is gated on connection alone, with no firmware or system-mode
                // check.
                if (checkConnected()) {
                    controlModeIcon.setVisibility(View.GONE);
                    intent = new Intent(getActivity(), SettingsBaseActivity.class);
                    intent.putExtra("com.galriro.hover.setting_category", 19);
                    startActivity(intent);
                }
                break;

            case R.id.btn_setting_beast_mode:
                intent = new Intent(getActivity(), SettingsBaseActivity.class);
                intent.putExtra("com.galriro.hover.setting_category", 12);
                startActivity(intent);
                break;

            case R.id.btn_setting_video:
                intent = new Intent(getActivity(), SettingsBaseActivity.class);
                intent.putExtra("com.galriro.hover.setting_category", 13);
                startActivity(intent);
                break;

            case R.id.btn_setting_watermark:
                intent = new Intent(getActivity(), SettingsBaseActivity.class);
                intent.putExtra("com.galriro.hover.setting_category", 15);
                startActivity(intent);
                break;

            case R.id.btn_setting_download_background:
                intent = new Intent(getActivity(), SettingsBaseActivity.class);
                intent.putExtra("com.galriro.hover.setting_category", 16);
                startActivity(intent);
                break;

            case R.id.btn_setting_connection:
                // Connection and factory reset share the same three checks in the same order.
                if (checkConnected() && checkNotFlying() && checkSystemModeReady()) {
                    intent = new Intent(getActivity(), SettingsBaseActivity.class);
                    intent.putExtra("com.galriro.hover.setting_category", 4);
                    startActivity(intent);
                }
                break;

            case R.id.btn_setting_calibrate:
                // Calibration checks connection and then its own firmware minimum, with no
                // system-mode or flying check.
                if (checkConnected() && checkCalibrationFirmware()) {
                    intent = new Intent(getActivity(), SettingsBaseActivity.class);
                    intent.putExtra("com.galriro.hover.setting_category", 21);
                    startActivity(intent);
                }
                break;

            case R.id.btn_setting_factory_reset:
                if (checkConnected() && checkNotFlying() && checkSystemModeReady()) {
                    intent = new Intent(getActivity(), SettingsBaseActivity.class);
                    intent.putExtra("com.galriro.hover.setting_category", 5);
                    startActivity(intent);
                }
                break;

            case R.id.btn_setting_clear_video_clips:
                // Analytics and onCacheCleared run only from onConfirm. Cancel does nothing.
                DialogUtils.showConfirmDialog(getActivity(), getString(R.string.setting_clear_cache_dialog_text), getString(R.string.setting_clear_cache_dialog_confirm), getString(R.string.setting_clear_cache_dialog_cancel), new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        HoverAnalytics analyticsManager = HoverAnalytics.getInstance(BaseApplication.getAppContext());
                        analyticsManager.onCleanCache(cacheId);
                        onCacheCleared();
                    }
                });
                break;

            case R.id.btn_setting_help_center:
                openWebPage("https://www.vendor.example/support");
                break;

            case R.id.btn_setting_support_feedback:
                FeedbackChoiceDialog.createDialog(getActivity()).show();
                break;

            case R.id.btn_setting_tutorial:
                intent = new Intent(getActivity(), SettingsBaseActivity.class);
                intent.putExtra("com.galriro.hover.setting_category", 8);
                startActivity(intent);
                break;

        }
    }

    private void onCacheCleared() {
    }

    private boolean checkSystemModeReady() {
        // A system mode code of 3 blocks the row with a centered toast and returns false. Any
        // other code passes. checkNotFlying reads the same code but blocks on 5 instead.
        if (3 == HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()) {
            Toast toast = Toast.makeText(getActivity(), R.string.alert_system_mode_not_ready_usb, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        return true;
    }

    private boolean checkNotFlying() {
        // A system mode code of 5 blocks with a centered toast. Since a code can't be both 3 and
        // 5, at most one of these two toasts can appear for a single tap.
        if (5 == HoverController.getInstance(BaseApplication.getAppContext()).getSystemModelCode()) {
            Toast toast = Toast.makeText(getActivity(), R.string.alert_feature_enable_only_flying, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * When not connected, the dialog's cancel-side callback opens the system Wi-Fi settings, and
     * the confirm callback does nothing. The method returns false right after showing the dialog,
     * so the row stays idle even if the user connects afterwards and must be tapped again.
     */
    private boolean checkConnected() {
        if (!HoverController.getInstance(BaseApplication.getAppContext()).isConnected()) {
            DialogUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.connect_to_hover_alert),
                    getResources().getString(R.string.cancel), getResources().getString(R.string.connect),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
            return false;
        }
        return true;
    }

    private boolean checkStoragePermission() {
        // When permission is missing, the cancel-side callback opens this app's details page in
        // system settings. The method returns false immediately, whatever the user picks.
        if (!CommonUtils.hasStoragePermission(getActivity())) {
            DialogUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.external_storage_permission_apply_msg),
                    getResources().getString(R.string.camera_permission_apply_msg_cancel),
                    getResources().getString(R.string.camera_permission_apply_msg_confirm),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                            getActivity().startActivity(intent);
                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
            return false;
        }
        return true;
    }

    private boolean checkOwnerModeFirmware() {
        // The firmware version reported by the controller is compared with "1-1.6-1.0.12" through
        // VersionUtils. On failure, the cancel-side callback opens category 2, the same page the
        // firmware update row opens, and the method returns false.
        if (!VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.12")) {
            DialogUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.check_page_firmware_update_desc_normal),
                    getResources().getString(R.string.cancel),
                    getResources().getString(R.string.setting_hint_update),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            Intent intent = new Intent(context, SettingsBaseActivity.class);
                            intent.putExtra("com.galriro.hover.setting_category", 2);
                            context.startActivity(intent);
                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
            return false;
        }
        return true;
    }

    private boolean checkMemoryFirmware() {
        // Same pattern as checkOwnerModeFirmware, but with the lower minimum "1-1.6-1.0.10" and
        // the generic update alert text. Both the memory row and the owner-mode row call it.
        if (!VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.10")) {
            DialogUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.alert_to_update_firmware),
                    getResources().getString(R.string.cancel),
                    getResources().getString(R.string.setting_hint_update),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            Intent intent = new Intent(context, SettingsBaseActivity.class);
                            intent.putExtra("com.galriro.hover.setting_category", 2);
                            context.startActivity(intent);
                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
            return false;
        }
        return true;
    }

    private boolean checkCalibrationFirmware() {
        // Same pattern with the minimum "1-1.8-1.0.18". Only the calibrate row calls it, after
        // checkConnected has passed.
        if (!VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18")) {
            DialogUtils.showConfirmDialog(getActivity(), getResources().getString(R.string.alert_to_update_firmware),
                    getResources().getString(R.string.cancel),
                    getResources().getString(R.string.setting_hint_update),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void onCancel() {
                            Intent intent = new Intent(context, SettingsBaseActivity.class);
                            intent.putExtra("com.galriro.hover.setting_category", 2);
                            context.startActivity(intent);
                        }

                        @Override
                        public void onConfirm() {

                        }
                    });
            return false;
        }
        return true;
    }

}
