/*
 * Each method turns one app event into an event name and, where there are details, a Segment
 * Properties object, then hands both to the HoverAnalytics singleton. Events without details call
 * trackEvent directly; the others go through track, which calls trackEventWithProperties. Scene
 * events start from scene(settings) and chain their extra keys onto the returned Properties. The
 * three record methods take a Context and look up HoverAnalytics on it, while the rest use the
 * application's context.
 */
package com.galriro.core.analytics;

import android.content.Context;
import android.os.Build;

import com.galriro.core.BaseApplication;
import com.galriro.core.tutorial.CameraSettings;
import com.segment.analytics.Properties;

/**
 * Events of the app's taps and flows, sent to Segment through HoverAnalytics. A scene's type is the
 * CameraSettings' selected filter, as the other scene events send it.
 */
public class AnalyticsEvents {

    /**
     * Looked up on every call, so callers need no Context; the context is the instance that
     * BaseApplication.onCreate stores.
     */
    private static HoverAnalytics analytics() {
        return HoverAnalytics.getInstance(BaseApplication.getAppContext());
    }

    private static void track(String event, Properties properties) {
        analytics().trackEventWithProperties(event, properties);
    }

    /**
     * A new Properties on each call, holding scene_type alone; for example logTrackingStart with
     * level 2 sends scene_type plus level 2.
     */
    private static Properties scene(CameraSettings settings) {
        return new Properties().putValue("scene_type", settings.getSelectedFilter());
    }

    /**
     * A tap on the drone's entry: whether it went on to a shot mode, or why not.
     */
    public static void logHoverTap(boolean success, String reason) {
        // Shares its event name with the drag overload below; only the keys tell the two apart,
        // result and reason here against camera_mode and control there.
        track("kAnalyticsEventHoverTap", new Properties().putValue("result", success).putValue("reason", reason));
    }

    /**
     * A drag on the picture that turned the drone (yaw) or tilted the camera (gimbal), with the
     * camera mode it was made in.
     */
    public static void logHoverTap(int cameraMode, String control) {
        track("kAnalyticsEventHoverTap", new Properties().putValue("camera_mode", cameraMode).putValue("control", control));
    }

    public static void logPhotoShutter(CameraSettings settings) {
        track("kAnalyticsEventPhotoShutter", scene(settings));
    }

    public static void logRecordFinish(long sceneId, CameraSettings settings) {
        track("kAnalyticsEventRecordFinish", scene(settings).putValue("scene_id", sceneId));
    }

    public static void logTrackingStart(int level, CameraSettings settings) {
        track("kAnalyticsEventTrackingStart", scene(settings).putValue("level", level));
    }

    public static void logOrbitStart(CameraSettings settings) {
        track("kAnalyticsEventOrbitStart", scene(settings));
    }

    public static void logSpinStart(CameraSettings settings) {
        track("kAnalyticsEventSpinStart", scene(settings));
    }

    public static void logPhotoTouchAe() {
        analytics().trackEvent("kAnalyticsEventPhotoTouchAe");
    }

    public static void logPhotoExposureLock() {
        analytics().trackEvent("kAnalyticsEventPhotoExposureLock");
    }

    public static void onLandingStart() {
        analytics().trackEvent("kAnalyticsEventLandingStart");
    }

    public static void onLandingStop() {
        analytics().trackEvent("kAnalyticsEventLandingStop");
    }

    public static void logQuickLandStart() {
        analytics().trackEvent("kAnalyticsEventQuickLandStart");
    }

    public static void logQuickLandInterrupt() {
        analytics().trackEvent("kAnalyticsEventQuickLandInterrupt");
    }

    public static void logPhotoShare(boolean success, String platform, boolean edited) {
        // result, platform_type and edited go into one Properties; logVideoShare sends the same
        // first two keys with is_video in place of edited.
        track("kAnalyticsEventPhotoShare", new Properties().putValue("result", success)
                .putValue("platform_type", platform).putValue("edited", edited));
    }

    public static void logVideoShare(boolean success, String platform, boolean isVideo) {
        track("kAnalyticsEventVideoShare", new Properties().putValue("result", success)
                .putValue("platform_type", platform).putValue("is_video", isVideo));
    }

    public static void logWatermarkUse(int mediaType, boolean used) {
        track("kAnalyticsEventWatermarkUse", new Properties().putValue("media_type", mediaType).putValue("used", used));
    }

    public static void logVideoEditingLaunch() {
        analytics().trackEvent("kAnalyticsEventVideoEditingLaunch");
    }

    public static void logAddVideosLaunch() {
        analytics().trackEvent("kAnalyticsEventAddVideosLaunch");
    }

    public static void logAddAudiosLaunch() {
        analytics().trackEvent("kAnalyticsEventAddAudiosLaunch");
    }

    /**
     * index is the chosen track, -1 for music picked from the phone, -2 for none.
     */
    public static void logAddAudio(int index) {
        // The index goes out as given, so -1 and -2 reach Segment as those numbers rather than as
        // separate events.
        track("kAnalyticsEventAddAudio", new Properties().putValue("index", index));
    }

    public static void logShareActivityLaunch() {
        analytics().trackEvent("kAnalyticsEventShareActivityLaunch");
    }

    public static void logUpdateAppConfirm(boolean confirmed) {
        // Only the user's answer is sent, under the key result, as in the share events.
        track("kAnalyticsEventUpdateAppConfirm", new Properties().putValue("result", confirmed));
    }

    /**
     * true for the one-screen install of a downloaded package, false for the four-step update.
     */
    public static void logUpdateFirmwareWay(boolean oneScreen) {
        track("kAnalyticsEventUpdateFirmwareWay", new Properties().putValue("one_screen", oneScreen));
    }

    public static void recordDeviceType(Context context) {
        // Reads the manufacturer, the model and the OS release string from Build at call time, and
        // uses the passed context instead of the application's.
        HoverAnalytics.getInstance(context).trackEventWithProperties("kAnalyticsEventDeviceType",
                new Properties().putValue("manufacturer", Build.MANUFACTURER)
                        .putValue("model", Build.MODEL).putValue("os_version", Build.VERSION.RELEASE));
    }

    public static void recordActiveUsers(Context context) {
        HoverAnalytics.getInstance(context).trackEvent("kAnalyticsEventActiveUser");
    }

    public static void recordFlightControlMode(Context context, CameraSettings settings) {
        // Puts the scene type and the flight control mode into one event, both read from the same
        // settings object.
        HoverAnalytics.getInstance(context).trackEventWithProperties("kAnalyticsEventFlightControlMode",
                scene(settings).putValue("control_mode", settings.getFlyControlMode()));
    }
}
