/*
 * Holds a camera's mode settings alongside runtime and UI flags in one mutable object. The first
 * constructor loads part of the settings from SharedPreferences with per-key defaults,
 * saveToPreferences writes a smaller subset back, and the copy constructor clones only the mode
 * settings. All other fields are plain state set and read through accessors, each setter storing
 * its argument as given.
 */
package com.galriro.core.tutorial;

import android.content.SharedPreferences;

/**
 * 相机配置管理类
 * <p>
 * 核心功能：
 * 1. 管理相机运行状态和模式参数
 * 2. 支持部分配置持久化存储/加载
 */
public class CameraSettings {
    // 偏好持久化配置项
    private static final String KEY_FLY_CONTROL_MODE = "key_camera_fly_control_mode";
    /**
     * Holds the last nonzero fly control mode under its own key, apart from KEY_FLY_CONTROL_MODE,
     * so storing a mode of 0 does not erase it; see setFlyControlMode.
     */
    private static final String KEY_FLY_CONTROL_MODE_NONE = "key_camera_fly_control_mode_none";
    private static final String KEY_CAMERA_MODE = "key_camera_mode";
    private static final String KEY_CAMERA_FLIP = "key_camera_flip";
    private static final String KEY_FLASH_MODE = "key_camera_flash_mode";
    private static final String KEY_CAPTURE_TIMER = "key_camera_capture_timer";
    private static final String KEY_VIDEO_RESOLUTION = "key_camera_video_resolution";
    private static final String KEY_MANUAL_MODE = "key_camera_manual_mode";
    private static final String KEY_TRACK_AUTO_RECORD = "key_track_auto_record";
    private static final String KEY_BEAST_MODE = "key_beast_mode";
    // 时间常量
    public static final long FOURTEEN_DAYS_MILLIS = 14 * 24L * 60 * 60 * 1000; // 14天毫秒数

    /**
     * Manual Mode Values
     */
    public static final int[] binaryValues = new int[]{
            0,
            1
    };
    /**
     * binaryValues[0] is 0, so manualMode falls back to 0 when no stored value exists.
     */
    public static final int defaultManualMode = binaryValues[0]; // Default to first value

    // 设置名称
    private int selectedFilter;
    private int cameraMode;
    private boolean cameraFlip;         // Camera mirror/flip setting
    private int flyControlMode;
    private int flyControlModeNone;     // Last fly control mode other than 0
    private int flashMode;
    private int captureTimer;
    private int trackMode;
    private boolean flying;
    private boolean manualModeActive;
    private int videoResolution;
    private boolean enabled;
    private int manualMode;

    private boolean trackAutoRecord;
    private boolean beastMode;
    private long sessionId;

    // 系统状态
    private boolean orbiting;
    /**
     * Only recording, following, locked, landing and spinning are volatile, so writes to them are
     * seen across threads. The other state fields carry no such guarantee.
     */
    private volatile boolean recording;
    private volatile boolean following;
    private volatile boolean locked;
    private volatile boolean landing;
    private volatile boolean spinning;

    // UI状态
    private boolean autoPathActive;
    private boolean trackingEnabled;
    private boolean hdrEnabled;
    private boolean trackLost;
    private int distanceLimitState;
    private boolean previewActive;

    /**
     * Default Constructor
     *
     * @param preferences SharedPreferences instance for persistent storage
     *                     Note: Loads last-used settings or falls back to defaults
     */
    public CameraSettings(SharedPreferences preferences) {
        // Each read supplies its own default when the key is absent: cameraMode 0, cameraFlip
        // true, both fly control modes 1, flashMode 2, captureTimer 0.
        cameraMode = preferences.getInt(KEY_CAMERA_MODE, 0);
        cameraFlip = preferences.getBoolean(KEY_CAMERA_FLIP, true);
        flyControlMode = preferences.getInt(KEY_FLY_CONTROL_MODE, 1);
        flyControlModeNone = preferences.getInt(KEY_FLY_CONTROL_MODE_NONE, 1);
        flashMode = preferences.getInt(KEY_FLASH_MODE, 2);
        captureTimer = preferences.getInt(KEY_CAPTURE_TIMER, 0);

        // The video resolution is stored as a String and parsed here, so its default is the text
        // "6"; a stored value that is not a decimal integer makes parseInt throw
        // NumberFormatException and the constructor fails.
        String strVideoResolution = preferences.getString(KEY_VIDEO_RESOLUTION, Integer.toString(6));
        videoResolution = Integer.parseInt(strVideoResolution);

        this.trackAutoRecord = preferences.getBoolean(KEY_TRACK_AUTO_RECORD, true);
        this.beastMode = preferences.getBoolean(KEY_BEAST_MODE, false);
        // Read as an int under KEY_MANUAL_MODE, the same key and type that saveToPreferences
        // writes.
        this.manualMode = preferences.getInt(KEY_MANUAL_MODE, defaultManualMode);
    }

    /**
     * Copy Constructor (copies a subset of the settings)
     *
     * @param original CameraSettings instance to clone
     */
    public CameraSettings(CameraSettings original) {
        // Copies only the fields listed below. videoResolution, trackAutoRecord, beastMode,
        // sessionId, enabled and all runtime and UI state start at 0 or false in the copy.
        selectedFilter = original.selectedFilter;
        cameraMode = original.cameraMode;
        cameraFlip = original.cameraFlip;
        flyControlMode = original.flyControlMode;
        flyControlModeNone= original.flyControlModeNone;
        flashMode = original.flashMode;
        captureTimer = original.captureTimer;
        trackMode = original.trackMode;
        manualMode = original.manualMode;
        flying = original.flying;
        manualModeActive = original.manualModeActive;
    }

    /**
     * Persist current settings to SharedPreferences
     *
     * @param sp target preferences
     */
    public void saveToPreferences(SharedPreferences sp) {
        // Writes four values only: flyControlMode, flyControlModeNone, manualMode and
        // captureTimer. cameraMode, cameraFlip, flashMode, videoResolution, trackAutoRecord and
        // beastMode are read by the constructor but not written here, so a new instance loaded
        // from the same preferences gets whatever those keys already hold.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_FLY_CONTROL_MODE, flyControlMode);
        editor.putInt(KEY_FLY_CONTROL_MODE_NONE, flyControlModeNone);
        editor.putInt(KEY_MANUAL_MODE, manualMode);
        editor.putInt(KEY_CAPTURE_TIMER, captureTimer);
        editor.apply(); // Asynchronous save
    }

    /**
     * selectedFilter and trackMode are not persisted; they carry over only through the copy
     * constructor.
     */
    public void setSelectedFilter(int selectedFilter) {
        this.selectedFilter = selectedFilter;
    }

    public int getSelectedFilter() {
        return selectedFilter;
    }

    public int getManualMode() {
        return manualMode;
    }

    public void setManualMode(int manualMode) {
        this.manualMode = manualMode;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }


    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int mode) {
        cameraMode = mode;
    }

    public boolean isCameraFlip() {
        return cameraFlip;
    }

    public void setCameraFlip(boolean flip) {
        cameraFlip = flip;
    }

    public int getFlyControlMode() {
        return flyControlMode;
    }

    public void setFlyControlMode(int mode) {
        flyControlMode = mode;
        // A nonzero mode is also remembered in flyControlModeNone, so switching to 0 keeps the
        // previous mode there: after setFlyControlMode(3) then setFlyControlMode(0),
        // flyControlMode is 0 and flyControlModeNone stays 3.
        if (mode != 0) {
            flyControlModeNone = mode;
        }
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int mode) {
        flashMode = mode;
    }

    public int getCaptureTimer() {
        return captureTimer;
    }

    /**
     * captureTimer is one of the four values saveToPreferences writes, so a change here reaches a
     * later instance only after that call.
     */
    public void setCaptureTimer(int timer) {
        captureTimer = timer;
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(int resolution) {
        videoResolution = resolution;
    }

    public int getTrackMode() {
        return trackMode;
    }

    /**
     * No method here writes flying or manualModeActive; only the copy constructor assigns them,
     * from the original.
     */
    public boolean isFlying() {
        return flying;
    }

    /**
     * Reports the boolean manualModeActive, which is separate from the int manualMode that
     * getManualMode returns and saveToPreferences persists.
     */
    public boolean isManualMode() {
        return manualModeActive;
    }

    public void setTrackMode(int mode) {
        trackMode = mode;
    }

    public boolean isOrbiting() {
        return orbiting;
    }

    public void setOrbiting(boolean orbiting) {
        this.orbiting = orbiting;
    }

    /**
     * Each volatile flag is set by a single write; reading two flags, such as recording and
     * following, gives no consistent snapshot of both.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLanding(boolean landing) {
        this.landing = landing;
    }

    public boolean isLanding() {
        return landing;
    }

    public void setSpinning(boolean spinning) {
        this.spinning = spinning;
    }

    public boolean isSpinning() {
        return spinning;
    }

    /**
     * The UI flags from autoPathActive to previewActive start false in every instance, since
     * neither constructor sets them.
     */
    public boolean isAutoPathActive() {
        return autoPathActive;
    }

    public void setAutoPathActive(boolean autoPathActive) {
        this.autoPathActive = autoPathActive;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isHdrEnabled() {
        return hdrEnabled;
    }

    public void setHdrEnabled(boolean hdrEnabled) {
        this.hdrEnabled = hdrEnabled;
    }

    public boolean isTrackLost() {
        return trackLost;
    }

    public void setTrackLost(boolean trackLost) {
        this.trackLost = trackLost;
    }

    public int getDistanceLimitState() {
        return distanceLimitState;
    }

    /**
     * distanceLimitState is a bare int; this class defines no named values for it and stores
     * whatever is passed.
     */
    public void setDistanceLimitState(int distanceLimitState) {
        this.distanceLimitState = distanceLimitState;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    public void setPreviewActive(boolean previewActive) {
        this.previewActive = previewActive;
    }

}
