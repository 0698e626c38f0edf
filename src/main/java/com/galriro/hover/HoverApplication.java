/*
 * Application subclass that, in the main process only, sets up downloads, push messaging, the
 * React Native bridge callback, push tags, customer-service chat and Twitter. It keeps a reference
 * to an activity that screens register through setCurrentActivity, so other screens can finish it.
 * It also clears Glide's memory cache when the system reports low memory. nativeCallback links
 * React Native pages to native screens: its navigation methods cast the bridge's current activity
 * to HomeActivity, and its report methods forward to HoverAnalytics.
 */
package com.galriro.hover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.zz.rnlib.HoverNativeCall;
import cn.zz.rnlib.HoverNativeModule;
import cn.zz.rnlib.preview.PreviewItem;

import com.bumptech.glide.Glide;
import com.facebook.react.bridge.ReactApplicationContext;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.twitter.sdk.android.core.Twitter;
import com.galriro.core.BaseApplication;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.download.DownloadManager2;
import com.galriro.hover.newui.home.HomeActivity;
import com.galriro.hover.push.PushUtils;
import com.galriro.hover.videoeditor.ShareActivity;

public class HoverApplication extends BaseApplication {
    /** Set while the drone reports its IMU needs calibrating and the notice about it was shown. */
    public static boolean imuNoticeShown;
    /** Cleared once the new-firmware page has been offered before a shot in this run. */
    public static boolean firmwareCheckPending = true;

    /**
     * Holds whatever activity was last passed to setCurrentActivity, or null. CheckPageActivity
     * and CheckTrialActivity finish it before opening a camera screen.
     */
    private Activity currentActivity;

    private HoverNativeCall nativeCallback = new HoverNativeCall() {
        @Override
        public boolean isConnected(ReactApplicationContext context) {
            HoverController controller = HoverController.getInstance(HoverApplication.this);
            ConnectivityManager manager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = manager == null ? null : manager.getActiveNetworkInfo();
            boolean hasNetwork = wifiNetworkInfo != null && wifiNetworkInfo.isConnectedOrConnecting();
            return !controller.isConnected() && hasNetwork;
        }

        @Override
        public void refreshPage(ReactApplicationContext context) {
            Log.d("HoverApplication", "refreshUI() called");
        }

        @Override
        public void showAlbum(ReactApplicationContext context) {
            // Each navigation call needs a live React context with a current activity. That
            // activity must be a HomeActivity, or the cast throws ClassCastException.
            if (context != null && context.getCurrentActivity() != null) {
                ((HomeActivity) context.getCurrentActivity()).onAlbumClickedOnUi();
            }
        }

        @Override
        public void goToFly(ReactApplicationContext context, String category) {
            if (context != null && context.getCurrentActivity() != null) {
                ((HomeActivity) context.getCurrentActivity()).selectScene(category);
            }
        }

        @Override
        public void openSettingPage(ReactApplicationContext context) {
            if (context != null && context.getCurrentActivity() != null) {
                ((HomeActivity) context.getCurrentActivity()).onSettingsClickedOnUi();
            }
        }

        @Override
        public void openServicePage(ReactApplicationContext context) {
            if (context != null && context.getCurrentActivity() != null) {
                ((HomeActivity) context.getCurrentActivity()).onCustomerServiceClickedOnUi();
            }
        }

        @Override
        public void shareItem(ReactApplicationContext context, PreviewItem item) {
            // The share screen is started from the React context rather than an activity, so
            // FLAG_ACTIVITY_NEW_TASK is added. isVideo is true only when the type is exactly
            // "video".
            if (context != null) {
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("from_socialhub", true);

                boolean isVideo = TextUtils.equals(item.getType(), "video");
                intent.putExtra("isVideo", isVideo);
                intent.putExtra("showSaveHint", false);
                intent.putExtra("socialhub_thumbnail_url", item.getThumbnail());
                intent.putExtra("socialhub_media_url", item.getDownload());
                intent.putExtra("socialhub_id", item.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        @Override
        public void reportShare(ReactApplicationContext context, PreviewItem item, String method) {
            HoverAnalytics.getInstance(HoverApplication.this).onSocialhubPreviewShare(item, method);
        }

        @Override
        public void reportLike(ReactApplicationContext context, PreviewItem item, String action) {
            HoverAnalytics.getInstance(HoverApplication.this).onSocialhubPreviewLike(item, action);
        }

        @Override
        public void reportView(ReactApplicationContext context, PreviewItem item) {
            HoverAnalytics.getInstance(HoverApplication.this).onSocialhubPreviewView(item);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Android creates the Application in every process of the app. Comparing the package name
        // with the process name limits the SDK setup below to the main process.
        if (getPackageName().equals(getProcessName())) {
            DownloadManager2.getInstance().init(this, 1);
            JPushInterface.init(this);
            JPushInterface.stopCrashHandler(this);

            // This static field is what routes calls from HoverNativeModule into nativeCallback.
            HoverNativeModule.nativeCall = nativeCallback;

            PushUtils.updateTags(this);

            initMeiqia();
            Twitter.initialize(this);
        }
    }

    /**
     * 初始化meiqia
     */
    private void initMeiqia() {
        MQConfig.init(this, "YOUR_MEIQIA_APP_KEY", null);
    }

    /** The name of this process, written with each media row as its hardware_version. */
    public static String getCachedProcessName() {
        return getProcessName();
    }

    /**
     * Screens register themselves here, and the last call wins.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Empties Glide's memory cache, whose size GlideModuleConfig bounds, when the system
        // signals low memory.
        Glide.get(this).clearMemory();
    }
}
