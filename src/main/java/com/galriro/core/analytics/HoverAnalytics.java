/*
 * Reports app usage events to Segment analytics through a process-wide singleton, turning most
 * onXxx calls into one named track event with a Properties map. State that must outlive a single
 * call is kept in Preferences rather than in fields: start timestamps for duration timers,
 * one-shot flags that pair a start event with its end, and the current media source, media type
 * and clip count that later events read back. Paired calls are meant to run in order, such as
 * onEnterPreview before onLeavePreview or onVideoEditStart before onVideoEditCompleted. An end
 * call whose start never ran reports a duration of -1, or, for flag-guarded pairs, sends nothing
 * at all. Connection callbacks switch the Segment identity between device traits and empty ones.
 */
package com.galriro.core.analytics;

import android.content.Context;
import android.util.Log;

import cn.zz.rnlib.preview.PreviewItem;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.galriro.core.util.Preferences;

/**
 * Apart from connected and the shared context, state lives in Preferences under string keys
 * repeated across methods. A key renamed in a start method must also be renamed in its matching
 * end method, or the end method will read nothing.
 */
public class HoverAnalytics {

    /**
     * Replaced on every getInstance call and used by all methods for both Preferences and
     * Analytics.with, so the context from the most recent getInstance caller is the one in effect.
     */
    private static Context context;

    /**
     * In-memory guard so repeated onConnect callbacks identify and track only once until
     * onDisconnect clears it. Unlike key_connect_success it is not written to Preferences, so it
     * starts false whenever the class is loaded afresh.
     */
    private boolean connected;

    /**
     * volatile so the double-checked creation in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile HoverAnalytics instance = null;

    private HoverAnalytics() {
    }

    public static HoverAnalytics getInstance(Context context) {
        // The context is stored before the null check, so calls that take the fast path below
        // still update it.
        HoverAnalytics.context = context;
        if (instance != null) {
            return instance;
        }
        // Double-checked creation: the unlocked read avoids locking once the instance exists, and
        // the locked re-read stops two racing threads from each constructing one.
        synchronized (HoverAnalytics.class) {
            if (instance == null) {
                instance = new HoverAnalytics();
            }
        }
        return instance;
    }

    private void identify(String sn, String version) {
        // Reuses the anonymous id Segment already holds as the user id, so serial number and
        // firmware version are attached as traits of that same id rather than to a new user.
        String anonymousId = Analytics.with(context).getAnalyticsContext().traits().anonymousId();
        Traits traits = new Traits().putValue("sn", sn).putValue("firmware_version", version);
        Analytics.with(context).identify(anonymousId, traits, null);
    }

    public void trackEvent(String event) {
        Analytics.with(context).track(event);
    }

    void trackEventWithProperties(String event, Properties properties) {
        Analytics.with(context).track(event, properties);
    }

    /**
     * Stores the current wall-clock time in milliseconds under key; a second call before stopTimer
     * overwrites the earlier start, so the later start is the one measured.
     */
    private void startTimer(String key) {
        Preferences.setLong(context, key, System.currentTimeMillis());
    }

    /**
     * @return Duration in seconds, or -1 if no valid start time was stored
     */
    private long stopTimer(String key) {
        // 0 doubles as the "not started" marker because it is the default when the key is absent.
        long start = Preferences.getLong(context, key, 0L);
        long stop = System.currentTimeMillis();
        // The key is reset before the check, so a second stop with no new start returns -1 instead
        // of a growing duration.
        Preferences.setLong(context, key, 0L);
        // Example: start 10000 ms and stop 15500 ms give (15500 - 10000) / 1000 = 5, since integer
        // division truncates to whole seconds. A start later than now, as after a clock change,
        // also yields -1.
        if (start != 0 && start <= stop) {
            long duration = (stop - start) / 1000;
            return duration;
        } else {
            return -1;
        }
    }

    /**
     * Re-identifies with empty serial and firmware values, replacing the device traits set by
     * onConnect.
     */
    public void identifyAnonymous() {
        identify("", "");
    }

    public void onConnect(String sn, String version) {
        // key_connect_success lets a later onDisconnect know there is something to report, and
        // key_owner_mode_state arms the deferred onOwnerModeState report to fire once for this
        // connection.
        if (!connected) {
            Preferences.setBoolean(context,"key_connect_success",true);
            Preferences.setBoolean(context,"key_owner_mode_state",true);
            identify(sn, version);
            trackEvent("kAnalyticsEventConnectToHoverCamera");
            connected = true;
        }
    }

    public void onDisconnect() {
        // Only a connection recorded by onConnect produces the disconnect event and the switch
        // back to empty traits; the stored flag is cleared so a repeated disconnect sends nothing.
        if(Preferences.getBoolean(context, "key_connect_success", false)){
            identifyAnonymous();
            trackEvent("kAnalyticsEventDisconnectToHoverCamera");
            Preferences.setBoolean(context,"key_connect_success",false);
        }
        // Cleared unconditionally so the next onConnect reports again even if the stored flag was
        // already false.
        connected = false;
    }

    public void onEnterPreview(int sceneType) {
        // Pairs with onLeavePreview through key_preview_duration; onSwitchScene also restarts this
        // timer.
        startTimer("key_preview_duration");
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventEnterHoverCameraPreview", properties);
    }

    public void onLeavePreview(int sceneType) {
        long duration = stopTimer("key_preview_duration");
        Properties properties = new Properties().putValue("scene_type", sceneType).putValue("duration", duration);
        trackEventWithProperties("kAnalyticsEventLeaveHoverCameraPreview", properties);
    }

    /**
     * The switch event goes first, then the old scene is closed with its measured duration, then
     * the new scene's timer starts, so durations are split per scene.
     */
    public void onSwitchScene(int oldSceneType, int newSceneType) {
        Properties properties = new Properties().putValue("old_scene_type", oldSceneType)
                .putValue("new_scene_type", newSceneType);
        trackEventWithProperties("kAnalyticsEventSwitchSceneInPreview", properties);
        onLeavePreview(oldSceneType);
        onEnterPreview(newSceneType);
    }

    public void onHoverCameraActivated() {
        trackEvent("kAnalyticsEventHoverCameraActivated");
    }

    public void onOwnerRecordSucceed(boolean isNewOwnerFace) {
        Properties properties = new Properties().putValue("is_new_face", isNewOwnerFace);
        trackEventWithProperties("kAnalyticsEventOwnerRecordSucceed", properties);
    }

    public void onOwnerRecordFailed(boolean isNewOwnerFace, String reason) {
        Properties properties = new Properties().putValue("is_new_face", isNewOwnerFace)
                .putValue("reason", reason);
        trackEventWithProperties("kAnalyticsEventOwnerRecordFailed", properties);
    }

    public void onOwnerNotFound() {
        trackEvent("kAnalyticsEventOwnerNotFound");
    }

    public void onSceneUnlocked() {
        int sceneType = 1;
        // Sends seven separate SceneUnlocked events, one for each scene_type from 1 to 7
        // inclusive, rather than one event listing them.
        for (; sceneType <= 7; sceneType++) {
            Properties properties = new Properties().putValue("scene_type", sceneType);
            trackEventWithProperties("kAnalyticsEventSceneUnlocked", properties);
        }
    }

    public void onPhotoCapture(int sceneType, double delay, int flashState, boolean isVolumeBtn, boolean isPhotoAssistant) {
        Properties properties = new Properties().putValue("scene_type", sceneType)
                .putValue("delay", delay).putValue("flash_state", flashState)
                .putValue("is_volume_btn", isVolumeBtn)
                .putValue("is_photo_assistant", isPhotoAssistant);
        trackEventWithProperties("kAnalyticsEventPhotoCapture", properties);
    }

    public void onVideoRecordStart(int sceneType,int videoResolution) {
        // Pairs with onVideoRecordStop through key_record_duration; starting twice without
        // stopping keeps only the later start.
        startTimer("key_record_duration");
        Properties properties = new Properties().putValue("scene_type", sceneType).putValue("record_resolution",videoResolution);
        trackEventWithProperties("kAnalyticsEventVideoRecordStart", properties);
    }

    public void onVideoRecordStop(int sceneType) {
        long duration = stopTimer("key_record_duration");
        Properties properties = new Properties().putValue("scene_type", sceneType).putValue("duration", duration);
        trackEventWithProperties("kAnalyticsEventVideoRecordStop", properties);
    }

    public void onFollowUpSucceed(int sceneType) {
        startTimer("key_follow_duration");
        // Saved so onFollowUpEnd, which receives no scene type of its own, can report the scene
        // the follow-up began in.
        Preferences.setInt(context, "key_follow_scene_type" ,sceneType);
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventFollowUpSucceed", properties);
    }

    public void onFollowUpEnd(boolean isNormalCancel) {
        long duration = stopTimer("key_follow_duration");
        // Falls back to 0 when no follow-up start was ever saved; the stored value is not cleared,
        // so a later end reuses the last saved scene.
        int sceneType = Preferences.getInt(context, "key_follow_scene_type" ,0);
        Properties properties = new Properties().putValue("scene_type", sceneType)
                .putValue("duration", duration).putValue("is_normal_cancel", isNormalCancel);
        trackEventWithProperties("kAnalyticsEventFollowUpEnd", properties);
    }

    public void onPreviewTutorialOpened(int sceneType) {
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventPreviewTutorialOpened", properties);
    }

    public void onUpgradeSuccess() {
        trackEvent("kAnalyticsEventHoverCameraUpgradeSuccess");
    }

    public void onUpgradeFailed(int errorNoticeType) {
        Properties properties = new Properties().putValue("error_notice_type", errorNoticeType);
        trackEventWithProperties("kAnalyticsEventHoverCameraUpgradeFailed", properties);
    }

    public void onSwitchFlashState(int oldState, int newState) {
        Properties properties = new Properties().putValue("old_flash_state", oldState)
                .putValue("new_flash_state", newState);
        trackEventWithProperties("kAnalyticsEventSwitchFlashState", properties);
    }

    public void onSwitchCaptureDelay(int oldDelay, int newDelay) {
        Properties properties = new Properties().putValue("old_capture_delay", oldDelay)
                .putValue("new_capture_delay", newDelay);
        trackEventWithProperties("kAnalyticsEventSwitchCaptureDelay", properties);
    }

    /**
     * With reportImmediately the state is always sent. Otherwise it is sent only while
     * key_owner_mode_state is set, which onConnect arms, and the flag is then cleared, so deferred
     * reports go out at most once per connection.
     */
    public void onOwnerModeState(boolean enabled, boolean reportImmediately) {
        if (reportImmediately) {
            Properties properties = new Properties().putValue("owner_mode_state", enabled);
            trackEventWithProperties("kAnalyticsEventOwnerModeState", properties);
        } else {
            if (Preferences.getBoolean(context, "key_owner_mode_state", false)) {
                Properties properties = new Properties().putValue("owner_mode_state", enabled);
                trackEventWithProperties("kAnalyticsEventOwnerModeState", properties);
                Preferences.setBoolean(context, "key_owner_mode_state", false);
            }
        }
    }

    public void onStartOwnerMode() {
        trackEvent("kAnalyticsEventStartOwnerMode");
    }

    public void onScanPhotoInPreview(int sceneType) {
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventScanPhotoInPreview", properties);
    }

    public void onTrackLost(int sceneType) {
        // Arms the flag that onTrackBack checks, so a track-back event is only reported after a
        // recorded loss.
        Preferences.setBoolean(context,"key_track_lost",true);
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventTrackLose", properties);
    }

    public void onTrackBack(int sceneType) {
        // Reports once per loss: the flag is cleared after sending, so repeated calls without a
        // new onTrackLost send nothing.
        if(Preferences.getBoolean(context,"key_track_lost",false)){
            Properties properties = new Properties().putValue("scene_type", sceneType);
            trackEventWithProperties("kAnalyticsEventTrackBack", properties);
            Preferences.setBoolean(context,"key_track_lost",false);
        }
    }

    public void onControlModeInFlyScene(int oldMode, int newMode) {
        Properties properties = new Properties().putValue("old_control_mode", oldMode)
                .putValue("new_control_mode", newMode);
        trackEventWithProperties("kAnalyticsEventControlModeInFlyScene", properties);
    }

    public void onControlModeInOtherScene(int oldMode, int newMode) {
        Properties properties = new Properties().putValue("old_control_mode", oldMode)
                .putValue("new_control_mode", newMode);
        trackEventWithProperties("kAnalyticsEventControlModeInOtherScene", properties);
    }

    public void onFlyControlModeInUse(int controlMode, int sceneType) {
        Properties properties = new Properties().putValue("control_mode", controlMode)
                .putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventFlyControlModeInUse", properties);
    }

    public void onCleanCache(long size) {
        Properties properties = new Properties().putValue("cache_size", size);
        trackEventWithProperties("kAnalyticsEventCleanCache", properties);
    }

    public void onEnterAlbum() {
        // Pairs with onLeaveAlbum through key_album_duration.
        startTimer("key_album_duration");
        trackEvent("kAnalyticsEventEnterAlbum");
    }

    public void onLeaveAlbum() {
        long duration = stopTimer("key_album_duration");
        Properties properties = new Properties().putValue("duration", duration);
        trackEventWithProperties("kAnalyticsEventLeaveAlbum", properties);
    }

    public void onTrackingControlOpen(int sceneType) {
        // Sets the flag that gates onTrackingControlClose, so a close without a prior open neither
        // reports nor consumes the timer.
        Preferences.setBoolean(context,"key_tracking_control",true);
        startTimer("key_tracking_control_duration");
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventTrackingControlOpen", properties);
    }

    public void onTrackingControlClose(int sceneType) {
        // Because the timer is only stopped inside this check, an unmatched close leaves any
        // stored start untouched.
        if(Preferences.getBoolean(context,"key_tracking_control",false)){
            long duration = stopTimer("key_tracking_control_duration");
            Properties properties = new Properties().putValue("scene_type", sceneType)
                    .putValue("duration", duration);
            trackEventWithProperties("kAnalyticsEventTrackingControlClose", properties);
            Preferences.setBoolean(context, "key_tracking_control", false);
        }
    }

    /**
     * The three upgrade-step methods below send the same version pair and differ only in the event
     * name and in the key that holds the step result.
     */
    public void onUpgradeVersionComparing(String currentVersion, String newVersion, int result) {
        Properties properties = new Properties().putValue("current_version", currentVersion)
                .putValue("remote_version", newVersion).putValue("compare_result", result);
        trackEventWithProperties("kAnalyticsEventUpgradeVersionComparing", properties);
    }

    public void onUpgradePackageDownload(String currentVersion, String newVersion, int result) {
        Properties properties = new Properties().putValue("current_version", currentVersion)
                .putValue("remote_version", newVersion).putValue("download_result", result);
        trackEventWithProperties("kAnalyticsEventUpgradePackageDownload", properties);
    }

    public void onUpgradePackageOtaComparing(String currentVersion, String newVersion, int result) {
        Properties properties = new Properties().putValue("current_version", currentVersion)
                .putValue("remote_version", newVersion).putValue("ota_result", result);
        trackEventWithProperties("kAnalyticsEventUpgradePackageOtaComparing", properties);
    }

    public void onUpgradePackageUpload(String currentVersion, String newVersion, int result, int batteryInfo, int systemMode) {
        Properties properties = new Properties().putValue("current_version", currentVersion).putValue("remote_version", newVersion)
                .putValue("upload_result", result).putValue("battery_info", batteryInfo).putValue("system_mode", systemMode);
        trackEventWithProperties("kAnalyticsEventUpgradePackageUpload", properties);
    }

    public void onUpgradeCeStates(int result, int states) {
        Properties properties = new Properties().putValue("upgrade_result", result).putValue("upgrade_states", states);
        trackEventWithProperties("kAnalyticsEventUpgradeCeStates", properties);
    }

    /**
     * Thin wrappers over Preferences using the shared context; loadInt returns defValue when the
     * key was never written.
     */
    private void saveInt(String key, int value) {
        Preferences.setInt(context, key, value);
    }

    private int loadInt(String key, int defValue) {
        return Preferences.getInt(context, key, defValue);
    }

    /**
     * Sends the same event name as onPhotoEditCompleted, but with duration always 0 and without
     * the size, beauty and rotation properties.
     */
    public void onPhotoEditResult(boolean successful, String filterType) {
        Log.d("HoverAnalyticsImpl",
                String.format("trackPhotoEditResult: result=%s filterType=%s", successful,
                        filterType));
        // The media source is whatever was last saved through saveCurrentSource, onShareSource,
        // onVideoEditStart or onClickCreateMovie, or 0 if none.
        int source = loadCurrentSource();
        int duration = 0;
        Properties param = new Properties().putValue("media_source", source)
                .putValue("result", successful).putValue("duration", duration)
                .putValue("filter", filterType);
        trackEventWithProperties("kAnalyticsEventEditPhotoCompleted", param);
    }

    public void onPhotoEditCompleted(boolean successful, String filterType, boolean beautifyUsed, int origWidth, int origHeight, int saveWidth, int saveHeight, float orientation, float rotateAngle) {
        int source = loadCurrentSource();
        // Returns -1 unless a start time is stored under key_edit_photo_duration.
        long duration = stopTimer("key_edit_photo_duration");
        Properties param = new Properties().putValue("media_source", source)
                .putValue("result", successful).putValue("duration", duration)
                .putValue("filter", filterType).putValue("beauty", beautifyUsed)
                .putValue("orig_width", origWidth).putValue("orig_height", origHeight)
                .putValue("save_width", saveWidth).putValue("save_height", saveHeight)
                .putValue("orig_roll", orientation).putValue("rotate_angle", rotateAngle);
        trackEventWithProperties("kAnalyticsEventEditPhotoCompleted", param);
    }

    public void onVideoEditStart(int source, int mediaType) {
        // Pairs with onVideoEditCompleted through this key; the doubled underscore is part of the
        // key and must match exactly.
        startTimer("key_edit_video__duration");
        // -1 means "keep the stored source", so callers without a source of their own reuse the
        // last saved one.
        if (source == -1) {
            source = loadCurrentSource();
        }
        // The editing flag lets onVideoEditExit report an abandoned edit as a failed completion if
        // no completion arrives first.
        markVideoEditing();
        saveCurrentSource(source);
        saveCurrentMediaType(mediaType);
        // Each new edit starts the checked-video count at 1; callers may raise it later through
        // saveCheckedVideosCount.
        saveCheckedVideosCount(1);
        trackEvent("kAnalyticsEventClickEditVideo");
    }

    public void onVideoEditCompleted(boolean successful, int musicType) {
        // Cleared first so that a later onVideoEditExit finds no pending edit and does not send a
        // second completion for the same edit.
        clearVideoEditing();
        long duration = stopTimer("key_edit_video__duration");
        int source = loadCurrentSource();
        // A stored source of 0, which is also loadCurrentSource's default when nothing was saved,
        // is reported as 2.
        if(source == 0){
            source = 2;
        }
        int mediaType = loadCurrentMediaType();
        int count = loadCheckedVideosCount();
        String music = "None";
        // Maps the music index to a theme name; -1 becomes "Local", and -2 or any value not listed
        // keeps the initial "None".
        switch (musicType) {
            case 0:
                music = "Journey";
                break;
            case 1:
                music = "Documentary";
                break;
            case 2:
                music = "Sport";
                break;
            case 3:
                music = "Love";
                break;
            case 4:
                music = "Pets";
                break;
            case 5:
                music = "Dance";
                break;
            case 6:
                music = "Party";
                break;
            case 7:
                music = "Life";
                break;
            case 8:
                music = "Memories";
                break;
            case -1:
                music = "Local";
                break;
            case -2:
                music = "None";
                break;
        }
        Properties param = new Properties().putValue("media_source", source).putValue("media_type", mediaType)
                .putValue("result", successful).putValue("duration", duration).putValue("count", count).putValue("music",music);
        trackEventWithProperties("kAnalyticsEventEditVideoCompleted", param);
    }

    public void onVideoEditExit() {
        // Sends a failed completion only when an edit started by onVideoEditStart has not yet
        // completed.
        cancelPendingVideoEdit();
    }

    private void markVideoEditing() {
        Preferences.setBoolean(context, "in_video_editing", true);
    }

    private void cancelPendingVideoEdit() {
        // onVideoEditCompleted already clears the flag, so resetting it afterwards leaves the same
        // state either way.
        if (Preferences.getBoolean(context, "in_video_editing", false)) {
            // -2 reports the music as "None"
            onVideoEditCompleted(false, -2);
            Preferences.setBoolean(context, "in_video_editing", false);
        }
    }

    private void clearVideoEditing() {
        Preferences.setBoolean(context, "in_video_editing", false);
    }

    public void onShortVideoEditStart() {
        // Pairs with onShortVideoEditCompleted through this key; the timer is not guarded by a
        // flag, so an unmatched completion reports -1.
        startTimer("key_edit_short_video__duration");
        trackEvent("kAnalyticsEventClickEditShortVideo");
    }

    public void onShortVideoEditCompleted(int source, boolean successful, String musicName) {
        long duration = stopTimer("key_edit_short_video__duration");
        Properties param = new Properties().putValue("media_source", source).putValue("duration", duration)
                .putValue("theme", musicName).putValue("result", successful);
        trackEventWithProperties("kAnalyticsEventEditShortVideoCompleted", param);
    }

    public void onShortVideoInsufficient(String reason) {
        Properties param = new Properties().putValue("reason", reason);
        trackEventWithProperties("kAnalyticsEventEditShortVideoInsufficient", param);
    }

    public void onShortVideoCanceled(int size) {
        Properties param = new Properties().putValue("remaining_count", size);
        trackEventWithProperties("kAnalyticsEventShortVideoCanceled", param);
    }

    public void onMediaDownloaded(int sceneType, int mediaSource, int mediaType) {
        Properties param = new Properties().putValue("scene_type", sceneType).putValue("media_type", mediaType).putValue("media_source", mediaSource);
        trackEventWithProperties("kAnalyticsEventMediaDownloaded", param);
    }

    public void onVideoDownloadCanceled(int cancelType) {
        Properties param = new Properties().putValue("cancel_type", cancelType);
        trackEventWithProperties("kAnalyticsEventVideoDownloadCanceled", param);
    }

    public void onVideoDownloadTimeout() {
        // Timeout and abandonment share one event and differ only in cancel_type: 3 here and 1
        // below.
        onVideoDownloadCanceled(3);
    }

    public void onVideoDownloadAbandoned() {
        onVideoDownloadCanceled(1);
    }

    public void onMediaDeleted(int source, int type) {
        Properties param = new Properties().putValue("media_source", source).putValue("media_type", type);
        trackEventWithProperties("kAnalyticsEventMediaDeleted", param);
    }

    public void onMediaShared(int source, int mediaType, boolean isEdited, String platform, boolean success) {
        Properties param = new Properties().putValue("media_source", source)
                .putValue("media_type", mediaType).putValue("edited", isEdited)
                .putValue("platform_type", platform).putValue("result", success);
        trackEventWithProperties("kAnalyticsEventMediaShared", param);
    }

    public void onShareSource(int source) {
        // Only records the source for later share and edit events; no analytics event is sent.
        Log.d("HoverAnalyticsImpl", "trackShareSource-source: " + source);
        saveCurrentSource(source);
    }

    public void saveCurrentSource(int source) {
        saveInt("current_source", source);
    }

    public int loadCurrentSource() {
        // 0 is returned when no source has been saved, which onVideoEditCompleted reports as 2.
        return loadInt("current_source", 0);
    }

    private void saveCurrentMediaType(int type) {
        saveInt("key_current_media_type", type);
    }

    private int loadCurrentMediaType() {
        return loadInt("key_current_media_type", 0);
    }


    public void saveCheckedVideosCount(int count) {
        saveInt("key_checked_videos_count", count);
    }

    public int loadCheckedVideosCount() {
        // Defaults to 1 so a completion without a prior save still reports a single video.
        return loadInt("key_checked_videos_count", 1);
    }

    public void onSharePhoto(boolean isEdited, String platform, boolean success) {
        int source = loadCurrentSource();
        // platform must be non-null since equals is called on it; two platform labels are
        // rewritten to their capitalised spelling before reporting.
        if (platform.equals("Wechat")){
            platform = "WeChat";
        }
        if (platform.equals("WechatMoments")){
            platform = "WeChatMoments";
        }
        Log.d("HoverAnalyticsImpl", "trackSharePhoto-source: " + source);
        // Photos are always reported with media_type 1; the source comes from the last saved
        // value.
        onMediaShared(source, 1, isEdited, platform, success);
    }

    public void onShareMediaType(boolean isEdited, int mediaType, String platform, boolean success) {
        int source = loadCurrentSource();
        if (platform.equals("Wechat")){
            platform = "WeChat";
        }
        if (platform.equals("WechatMoments")){
            platform = "WeChatMoments";
        }
        onMediaShared(source, mediaType, isEdited, platform, success);
    }

    public void onRecordStartPreviewVideo() {
        // Arms a one-shot flag so only a save that follows a recorded preview start is reported.
        Preferences.setBoolean(context, "key_record_start_preview_video", true);
    }

    public void onSavePreviewVideoResult(boolean success) {
        // Sends the result once, then clears the flag so repeated saves without a new start send
        // nothing.
        if (Preferences.getBoolean(context, "key_record_start_preview_video", false)) {
            Properties properties = new Properties().putValue("result", success);
            trackEventWithProperties("kAnalyticsEventSavePreviewVideoResult", properties);
            Preferences.setBoolean(context, "key_record_start_preview_video", false);
        }

    }

    public void onStartSpin() {
        trackEvent("kAnalyticsEventStartSpin");
    }


    public void onStartImuCalibration() {
        trackEvent("kAnalyticsEventStartImuCalibration");
    }

    public void onImuCalibrationCompleted(boolean result) {
        Properties properties = new Properties().putValue("result", result);
        trackEventWithProperties("kAnalyticsEventImuCalibrationCompleted", properties);
    }

    public void onSceneCountWhenEnd(int count) {
        Properties properties = new Properties().putValue("count", count);
        trackEventWithProperties("kAnalyticsEventSceneCountWhenEnd", properties);
    }

    public void onGridTappedToBrowse(int media_type, int media_source) {
        Properties properties = new Properties().putValue("media_type", media_type).putValue("media_source", media_source);
        trackEventWithProperties("kAnalyticsEventGridTappedToBrowse", properties);
    }

    public void onTapTrialVersion() {
        trackEvent("kAnalyticsEventTapTrialVersion");
    }

    public void onEnterSceneTutorialShown(boolean result, int sceneType) {
        Properties properties = new Properties().putValue("is_show", result).putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventEnterSceneTutorialShown", properties);
    }

    public void onBatteryResistanceMsg(int resistanceState, int resistanceValue) {
        Properties properties = new Properties().putValue("resistance_state", resistanceState).putValue("resistance_value", resistanceValue);
        trackEventWithProperties("kAnalyticsEventBatteryResistanceMsg", properties);
    }

    public void onPushNotificationSendTag(String tag) {
        Properties properties = new Properties().putValue("tag", tag);
        trackEventWithProperties("kAnalyticsEventPushNotificationSendTag", properties);
    }

    public void onClickCreateMovie(int source) {
        // Saving the source here is what onVideoSelected, onEnterVideoEditModel and
        // onCustomVideoEditCompleted later read back.
        saveCurrentSource(source);
        Properties properties = new Properties().putValue("media_source", source);
        trackEventWithProperties("kAnalyticsEventClickCreateMovie", properties);
    }

    public void onVideoSelected(boolean videoIsPreview) {
        int source = loadCurrentSource();
        Properties properties = new Properties().putValue("media_source", source).putValue("video_is_preview", videoIsPreview);
        trackEventWithProperties("kAnalyticsEventVideoSelected", properties);
    }

    public void onEnterVideoEditModel(boolean videoIsPreview) {
        int source = loadCurrentSource();
        // The timer key is the event name string itself, and onCustomVideoEditCompleted stops the
        // same key, so both strings must stay identical.
        startTimer("kAnalyticsEventVideoEditCompleted");
        Properties properties = new Properties().putValue("media_source", source).putValue("video_is_preview", videoIsPreview);
        trackEventWithProperties("kAnalyticsEventEnterVideoEditModel", properties);
    }

    /**
     * Sends the same event name as onMediaShared with an added video_is_preview property, after
     * the same platform-label rewrite.
     */
    public void onVideoMediaShared(boolean isEdited, int mediaType, boolean videoIsPreview, String platform, boolean success) {
        int source = loadCurrentSource();
        if (platform.equals("Wechat")){
            platform = "WeChat";
        }
        if (platform.equals("WechatMoments")){
            platform = "WeChatMoments";
        }
        Properties param = new Properties().putValue("media_source", source)
                .putValue("media_type", mediaType).putValue("edited", isEdited)
                .putValue("video_is_preview", videoIsPreview)
                .putValue("platform_type", platform).putValue("result", success);
        trackEventWithProperties("kAnalyticsEventMediaShared", param);
    }

    public void onCustomVideoEditCompleted(boolean videoIsPreview, String videoTheme, long videoDuration, int videoClipsCount, boolean isCustomTransition) {
        int source = loadCurrentSource();
        // Returns -1 unless onEnterVideoEditModel stored a start under this key; result is always
        // reported as true.
        long duration = stopTimer("kAnalyticsEventVideoEditCompleted");
        Properties properties = new Properties().putValue("result", true).putValue("duration", duration).putValue("media_source", source).putValue("video_is_preview", videoIsPreview).putValue("video_theme", videoTheme).putValue("video_duration", videoDuration).putValue("video_clips_count", videoClipsCount).putValue("is_custom", isCustomTransition);
        trackEventWithProperties("kAnalyticsEventVideoEditCompleted", properties);
    }

    /**
     * previewItem must be non-null, as getScene and getType are called on it directly.
     */
    public void onSocialhubPreviewView(PreviewItem previewItem) {
        Properties properties = new Properties().putValue("scene_type", previewItem.getScene()).putValue("media_type", previewItem.getType());
        trackEventWithProperties("kAnalyticsEventSocialhubPreviewView", properties);

    }

    public void onSocialhubPreviewShare(PreviewItem previewItem,String platform) {
        // The platform argument is sent under the "page" property rather than "platform_type".
        Properties properties = new Properties().putValue("scene_type", previewItem.getScene()).putValue("page", platform).putValue("media_type", previewItem.getType());
        trackEventWithProperties("kAnalyticsEventSocialhubPreviewShare", properties);

    }

    public void onSocialhubPreviewLike(PreviewItem previewItem,String type) {
        // The type argument is sent under "page", the same property name the share event uses for
        // its platform.
        Properties properties = new Properties().putValue("scene_type", previewItem.getScene()).putValue("page", type).putValue("media_type", previewItem.getType());
        trackEventWithProperties("kAnalyticsEventSocialhubPreviewLike", properties);
    }

    /**
     * The photo assistant methods below only forward the scene type, plus a completion flag for
     * the back result, to their events.
     */
    public void onPhotoAssistantStart(int sceneType) {
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventPhotoAssistantStart", properties);
    }

    public void onPhotoAssistantFarthest(int sceneType) {
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventPhotoAssistantFarthest", properties);
    }

    public void onPhotoAssistantBackStart(int sceneType) {
        Properties properties = new Properties().putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventPhotoAssistantBackStart", properties);
    }

    public void onPhotoAssistantBackResult(boolean result, int sceneType) {
        Properties properties = new Properties().putValue("is_back_completed", result).putValue("scene_type", sceneType);
        trackEventWithProperties("kAnalyticsEventPhotoAssistantBackResult", properties);
    }


}
