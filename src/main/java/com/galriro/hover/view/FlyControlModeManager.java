/*
 * Binds the flight-control widgets of a host activity and turns their touches, and the device's
 * tilt in motion mode, into per-axis speed values for a HoverController. Touch listeners call
 * onToggle to set an axis bit in activeMask and onProgress to store the mode's speed factor times
 * a ratio. Most sliders and the classic pad drive that ratio through a Handler ramp that steps by
 * 0.1 every 150 ms; the motion slider, the assistant slider and the orientation listener set it
 * directly. Callers read the result through getActiveMask and getOutputAxes, which flips and
 * scales the raw values. updatePanelVisibility and refreshModeUi choose which panel and mode to
 * show from the flight status, and applyMode loads that mode's speed profile and sensitivity row.
 */
package com.galriro.hover.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.Preferences;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.view.widget.ControlTouchView;
import com.galriro.hover.view.widget.MotionTutorialView;
import com.galriro.hover.view.widget.SettingListener;
import com.galriro.hover.view.widget.WaveView;

/**
 * The type Fly control mode manager.
 */
public class FlyControlModeManager implements SettingListener {
  private final static String TAG = FlyControlModeManager.class.getSimpleName();

  /**
   * Each profile holds one speed factor per axis index 0 to 4, and onProgress multiplies the ratio
   * by it. Indices 3 and 4 are 2.0 in every profile, and the NONE profile zeroes axes 0 to 2.
   */
  private static final float[] SPEED_PROFILE_NONE = new float[]{0.0f, 0.0f, 0.0f, 2.0f, 2.0f};
  private static final float[] SPEED_PROFILE_NORMAL = new float[]{1.2f, 1.2f, 1.2f, 2.0f, 2.0f};
  private static final float[] SPEED_PROFILE_FAST = new float[]{7.0f, 7.0f, 1.5f, 2.0f, 2.0f};
  private static final float[] SPEED_PROFILE_SLOW = new float[]{2.4f, 2.4f, 1.5f, 2.0f, 2.0f};
  private static final float[] SPEED_PROFILE_GENTLE = new float[]{0.6f, 1.2f, 0.5f, 2.0f, 2.0f};
  /**
   * Indexed by the effective mode from applyMode, 0 to 5; modes 4 and 5 share the GENTLE profile.
   * For example, mode 2 selects FAST, so a ratio of 0.5 on axis 0 stores 3.5.
   */
  private static final float[][] SPEED_PROFILES = {
      SPEED_PROFILE_NONE,
      SPEED_PROFILE_NORMAL,
      SPEED_PROFILE_FAST,
      SPEED_PROFILE_SLOW,
      SPEED_PROFILE_GENTLE,
      SPEED_PROFILE_GENTLE
  };

  /**
   * Rows line up with SPEED_PROFILES by mode, and each row's three values go unchanged to
   * setHoverParams. Rows 0 and 1, rows 2 and 3, and rows 4 and 5 are pairwise equal.
   */
  private static final int[][] SENSITIVITY_TABLE = {
      {55, 55, 0},
      {55, 55, 0},
      {99, 99, 0},
      {99, 99, 0},
      {75, 100, 0},
      {75, 100, 0}
  };

  /**
   * The Left control.
   */
  protected View leftControl;
  /**
   * The Preview container.
   */
  protected View previewContainer;
  private RelativeLayout flyPanel;
  private View classicRightContainer;
  private ImageView classicRightButton;
  private ImageView classicRightMidButton;
  private View upDownContainer;
  private ImageView upDownButton;
  private View sliderContainer;
  private View motionButton;
  private View motionUpDownContainer;
  private ImageView motionUpDownButton;
  private View motionSliderPic;
  private ImageView joystickLeftButton;
  private ImageView joystickRightButton;
  private ImageView joystickLeftCircle;
  private ImageView joystickRightCircle;
  private ImageView classicModeButton;
  private ImageView motionModeButton;
  private ImageView joystickModeButton;
  private ImageView cameraUpButton;
  private View cameraUpContainer;
  private ImageView cameraForwardButton;
  private View cameraForwardContainer;
  private View assistantContainer;
  private View assistantButtonContainer;
  private ImageView assistantButton;
  private View trackingContainer;
  private ImageView trackingOpenButton;
  private View trackingButtonContainer;
  /**
   * Found under the same id as sliderContainer. It receives this manager as its SettingListener
   * callback, so its joystick gestures reach onToggle, onProgress and onReset as well.
   */
  private ControlTouchView joystickControl;
  private MotionTutorialView motionTutorialView;

  /**
   * Stays null when the activity does not implement HoverActivityHost. Both touch listeners and
   * the mode click listener call it without a check.
   */
  private HoverActivityHost controlHost;
  private WaveView waveView;
  private TextView trackingTipView;
  /**
   * Time at which the tracking tip was last shown; the MSG_TIP_TIMEOUT poll measures the 5000 ms
   * display window from it.
   */
  private long tipShowTime = 0L;
  /**
   * Static, so the tracking tip is shown at most once per process, across every instance of this
   * manager.
   */
  private static boolean tipNotYetShown = true;

  /**
   * The Controller.
   */
  protected HoverController controller;
  /**
   * The Context.
   */
  protected Context context;
  /**
   * The mode given to the constructor. Compared against 7 in applyMode to decide whether the
   * stored preference overrides modes below 4, and against 1 and 2 to choose the assistant
   * slider's axes and to suppress the tracking tip.
   */
  private int hostMode;

  /**
   * Holds the mode passed to the last applyMode call, before any preference substitution.
   */
  private int currentMode;

  /**
   * Mirrors the result of the last syncLockState call; true only while the host is showing a
   * control tutorial.
   */
  private boolean controlLocked = false;

  /**
   * Bit i is set while axis i is active. For example, axes 0 and 1 give 3, and releasing axis 0
   * leaves 2. It is volatile so a reader of getActiveMask on another thread sees the latest write.
   */
  private volatile byte activeMask = 0;
  /**
   * Per-axis values written by onProgress as speed factor times ratio, zeroed on an axis's release
   * and on the first activation from an idle mask.
   */
  private float[] rawAxisValues = new float[5];
  /**
   * Reused buffer that getOutputAxes fills from rawAxisValues and returns directly, so each call
   * overwrites the array that the previous call returned.
   */
  private float[] outputAxisValues = new float[5];
  /**
   * Optional per-axis multipliers; getOutputAxes applies them only when this is non-null.
   */
  private float[] axisScales;
  /**
   * The speed row that applyMode picked from SPEED_PROFILES. It stays null until applyMode sees a
   * mode from 0 to 5, and until then onProgress ignores every value.
   */
  private float[] modeSpeeds;

  /**
   * Maps the three mode buttons to modes 1, 2 and 3, and sends any other view id to 1.
   */
  private View.OnClickListener modeClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      int mode;
      switch (view.getId()) {
        case R.id.btn_control_classic:
          mode = 1;
          break;
        case R.id.btn_control_motion:
          mode = 2;
          break;
        case R.id.btn_control_joystick:
          mode = 3;
          break;
        default:
          mode = 1;
          break;
      }

      LogWriter.getInstance(BaseApplication.getAppContext()).writeLog(
          "USER: FlyControlModeManager mode picker clicked:" + mode);
      // Analytics receives both the mode stored before the click and the new mode, so this call
      // must run before setFlyControlMode overwrites the stored mode.
      HoverAnalytics.getInstance(BaseApplication.getAppContext()).onControlModeInFlyScene(
          controller.getFlightStatus().getFlyControlMode(), mode);
      controlHost.reportControlModeUse(true);
      // Stores the mode before refreshModeUi, because refreshModeUi reads it back from the flight
      // status rather than taking it as an argument.
      controller.getFlightStatus().setFlyControlMode(mode);

      refreshModeUi();
    }
  };

  /**
   * Instantiates a new Fly control mode manager.
   *
   * @param controller the controller
   * @param activity   the activity
   * @param mode       the mode
   */
  public FlyControlModeManager(HoverController controller, Activity activity, int mode) {
    this.controller = controller;
    this.context = activity;
    hostMode = mode;
    // The host is needed for tutorials, mode-use reports and the joystick binding; any other
    // activity leaves controlHost null.
    if (activity instanceof HoverActivityHost) {
      controlHost = (HoverActivityHost) activity;
    }
    // Runs after controller and context are set, because bindViews converts dip values with
    // context and the tracking toggle reads the controller.
    bindViews(activity);

  }

  /**
   * Looks up every control view in the activity, attaches the touch and click listeners, and
   * prepares the tracking wave. The activity's layout must already be inflated, since each lookup
   * result is used without a null check.
   */
  private void bindViews(Activity activity) {
    leftControl = activity.findViewById(R.id.left_control);
    previewContainer = activity.findViewById(R.id.preview_container);

    // The three mode buttons and their labels are looked up inside the capture-settings container,
    // not in the whole activity.
    View container = activity.findViewById(R.id.container_setting_capture);
    classicModeButton = (ImageView) container.findViewById(R.id.btn_control_classic);
    motionModeButton = (ImageView) container.findViewById(R.id.btn_control_motion);
    joystickModeButton = (ImageView) container.findViewById(R.id.btn_control_joystick);
    classicLabel = (TextView) container.findViewById(R.id.btn_control_classic_text);
    motionLabel = (TextView) container.findViewById(R.id.btn_control_motion_text);
    joystickLabel = (TextView) container.findViewById(R.id.btn_control_joystick_text);

    classicModeButton.setOnClickListener(modeClickListener);
    motionModeButton.setOnClickListener(modeClickListener);
    joystickModeButton.setOnClickListener(modeClickListener);

    flyPanel = (RelativeLayout) activity.findViewById(R.id.panel_fly_control);

    classicRightContainer = activity.findViewById(R.id.container_fly_right_classic);
    classicRightButton = (ImageView) activity.findViewById(R.id.btn_fly_classic_right);
    classicRightMidButton = (ImageView) activity.findViewById(R.id.btn_fly_classic_right_mid);
    // The classic pad takes its touches on the outer button. The inner mid button only moves as a
    // knob inside flyTouchListener.
    classicRightButton.setOnTouchListener(flyTouchListener);

    upDownContainer = activity.findViewById(R.id.container_fly_control_up_down);
    sliderContainer = activity.findViewById(R.id.fly_control_slider);
    upDownButton = (ImageView) activity.findViewById(R.id.btn_fly_control_up_down);
    // The listener is set on the container, so a touch anywhere on the slider track starts the
    // gesture, not only a touch on the button.
    upDownContainer.setOnTouchListener(sliderTouchListener);

    motionButton = activity.findViewById(R.id.btn_fly_motion);
    // The motion button uses flyTouchListener, where a press starts orientation sensing. The
    // motion up-down slider below uses sliderTouchListener.
    motionButton.setOnTouchListener(flyTouchListener);
    motionUpDownContainer = activity.findViewById(R.id.container_motion_up_down);
    motionSliderPic = activity.findViewById(R.id.pic_motion_slider);
    motionUpDownButton = (ImageView) activity.findViewById(R.id.btn_motion_up_down);
    motionUpDownContainer.setOnTouchListener(sliderTouchListener);

    joystickLeftButton = (ImageView) activity.findViewById(R.id.btn_fly_joystick_left);
    joystickRightButton = (ImageView) activity.findViewById(R.id.btn_fly_joystick_right);
    joystickLeftCircle = (ImageView) activity.findViewById(R.id.fly_joystick_left_circle);
    joystickRightCircle = (ImageView) activity.findViewById(R.id.fly_joystick_right_circle);

    trackingContainer = activity.findViewById(R.id.container_tracking_control_lay);
    trackingOpenButton = (ImageView) activity.findViewById(R.id.btn_control_open);
    trackingButtonContainer = activity.findViewById(R.id.container_tracking_control_btn);
    cameraUpButton = (ImageView) activity.findViewById(R.id.btn_camera_control_videos_up);
    cameraUpContainer = activity.findViewById(R.id.container_camera_control_videos_up);
    cameraForwardButton = (ImageView) activity.findViewById(R.id.btn_camera_control_videos_forward);
    cameraForwardContainer = activity.findViewById(R.id.container_camera_control_videos_forward);
    cameraUpContainer.setOnTouchListener(sliderTouchListener);
    cameraForwardContainer.setOnTouchListener(sliderTouchListener);

    assistantContainer = activity.findViewById(R.id.container_assistant_control);
    assistantButtonContainer = activity.findViewById(R.id.container_assistant_control_btn);
    assistantButtonContainer.setOnTouchListener(sliderTouchListener);
    assistantButton = (ImageView) activity.findViewById(R.id.btn_assistant_control_mid);

    waveView = (WaveView) activity.findViewById(R.id.wave_view_control_open);
    // The wave grows between 24 and 42 dp. It is started and then hidden right away, so making it
    // visible later in mode 4 shows it already animating.
    waveView.setMaxWaveRadius(CommonUtils.dipToPx(context, 42.0f));
    waveView.setMinWaveRadius(CommonUtils.dipToPx(context, 24.0f));
    waveView.startWave();
    waveView.setVisibility(View.GONE);
    trackingTipView = (TextView) activity.findViewById(R.id.control_in_tracking_tip);

    // Toggles the tracking control buttons. Opening them also stops and hides the first-time wave,
    // and each open or close is reported with the selected filter.
    trackingOpenButton.setOnClickListener(view -> {
      if (trackingButtonContainer.getVisibility() == View.GONE) {
        trackingButtonContainer.setVisibility(View.VISIBLE);
        trackingOpenButton.setImageResource(R.mipmap.n5_btn_camera_float_selected);
        if (waveView.getVisibility() == View.VISIBLE) {
          waveView.stopWave();
          waveView.setVisibility(View.GONE);
        }
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackingControlOpen(
            controller.getFlightStatus().getSelectedFilter());
      } else {
        trackingButtonContainer.setVisibility(View.GONE);
        trackingOpenButton.setImageResource(R.mipmap.n5_btn_camera_float_normal);
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackingControlClose(
            controller.getFlightStatus().getSelectedFilter());
      }
    });

    // The same view as sliderContainer, cast to ControlTouchView. bindJoysticks hands it the two
    // joystick buttons, their circles and the host, which may be null.
    joystickControl = (ControlTouchView) activity.findViewById(R.id.fly_control_slider);
    joystickControl.setCallback(this);
    joystickControl.bindJoysticks(joystickLeftButton, joystickRightButton, joystickLeftCircle,
        joystickRightCircle, controlHost);
    motionTutorialView = (MotionTutorialView) activity
        .findViewById(R.id.camera_settings_tutorial_motion);
  }

  /**
   * The Classic label.
   */
  private TextView classicLabel;
  /**
   * The Motion label.
   */
  private TextView motionLabel;
  /**
   * The Joystick label.
   */
  private TextView joystickLabel;

  /**
   * Reset.
   */
  public void resetControls() {
    // Hides the classic, motion and up-down controls and turns off the joystick, so that applyMode
    // can then show only the controls of the chosen mode.
    classicRightContainer.setVisibility(View.GONE);
    motionButton.setVisibility(View.GONE);
    upDownContainer.setVisibility(View.GONE);
    motionUpDownContainer.setVisibility(View.GONE);
    joystickControl.setJoystick(false);
  }

  /**
   * Only modes 1 to 3 change the button images and label colours, with the chosen label in
   * camera_tip_bg and the others white. Any other mode leaves them as they are.
   */
  private void updateModeButtons(int mode) {
    switch (mode) {
      case 1:
        classicModeButton.setImageResource(R.drawable.btn_camera_setting_mode_classic_selected);
        motionModeButton.setImageResource(R.drawable.btn_camera_setting_mode_motion);
        joystickModeButton.setImageResource(R.drawable.btn_camera_setting_mode_joystick);
        classicLabel.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
        motionLabel.setTextColor(context.getResources().getColor(R.color.whole_white));
        joystickLabel.setTextColor(context.getResources().getColor(R.color.whole_white));
        break;
      case 2:
        classicModeButton.setImageResource(R.drawable.btn_camera_setting_mode_classic);
        motionModeButton.setImageResource(R.drawable.btn_camera_setting_mode_motion_selected);
        joystickModeButton.setImageResource(R.drawable.btn_camera_setting_mode_joystick);
        classicLabel.setTextColor(context.getResources().getColor(R.color.whole_white));
        motionLabel.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
        joystickLabel.setTextColor(context.getResources().getColor(R.color.whole_white));
        break;
      case 3:
        classicModeButton.setImageResource(R.drawable.btn_camera_setting_mode_classic);
        motionModeButton.setImageResource(R.drawable.btn_camera_setting_mode_motion);
        joystickModeButton.setImageResource(R.drawable.btn_camera_setting_mode_joystick_selected);
        classicLabel.setTextColor(context.getResources().getColor(R.color.whole_white));
        motionLabel.setTextColor(context.getResources().getColor(R.color.whole_white));
        joystickLabel.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
        break;
      default:
        break;
    }
  }

  /**
   * Refresh mode ui.
   */
  public void refreshModeUi() {
    // The mode comes from the flight status, so a stored mode of 4 or 5 leaves the buttons
    // unchanged but still reaches applyMode.
    int mode = controller.getFlightStatus().getFlyControlMode();
    updateModeButtons(mode);
    applyMode(mode);
  }

  /**
   * Update panel visibility.
   *
   * @param isLand  the is land
   * @param isRight the is right
   */
  public void updatePanelVisibility(boolean isLand, boolean isRight) {
    // Chooses among the fly panel, the assistant slider and the tracking controls from the flight
    // status. isLand and isRight only gate visibility: when isRight is true, the fly panel or
    // tracking container shows only if isLand is also true. Otherwise it shows unconditionally.
    if (controller.getFlightStatus().isFlying()
        && controller.getFlightStatus().getSelectedFilter() != 5
        && controller.getFlightStatus().getSelectedFilter() != 6) {
      // Manual flight shows the fly panel for the stored mode and hides both the assistant and
      // tracking controls.
      if (controller.getFlightStatus().isManualMode()) {
        if (isRight) {
          flyPanel.setVisibility(isLand ? View.VISIBLE : View.GONE);
        } else {
          flyPanel.setVisibility(View.VISIBLE);
        }
        assistantContainer.setVisibility(View.GONE);
        trackingContainer.setVisibility(View.GONE);

        refreshModeUi();
      } else if (controller.getFlightStatus().isHdrEnabled()) {
        flyPanel.setVisibility(View.GONE);
        trackingContainer.setVisibility(View.GONE);
        if (controller.getFlightStatus().isAutoPathActive()) {
          assistantContainer.setVisibility(View.GONE);
        } else {
          assistantContainer.setVisibility(View.VISIBLE);
        }

        applyMode(5);
      } else {
        assistantContainer.setVisibility(View.GONE);
        // The firmware version is compared against a fixed minimum. Firmware at or above it gets
        // the tracking controls and mode 4; older firmware falls back to the stored mode.
        if (VersionUtils.isAtLeastVersion(com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(),
            "1-1.8-1.0.17")) {
          if (isRight) {
            trackingContainer.setVisibility(isLand ? View.VISIBLE : View.GONE);
          } else {
            trackingContainer.setVisibility(View.VISIBLE);
          }

          applyMode(4);
        } else {
          refreshModeUi();
        }

        // Every branch of automatic flight ends with the fly panel hidden.
        flyPanel.setVisibility(View.GONE);
      }
    } else if (!controller.getFlightStatus().isFlying()) {
      assistantContainer.setVisibility(View.GONE);
      trackingContainer.setVisibility(View.GONE);
      // Returning here skips the filter 5 and 6 block below, so the panel stays hidden while
      // tracking is enabled on the ground.
      if (controller.getFlightStatus().isTrackingEnabled()) {
        flyPanel.setVisibility(View.GONE);
        return;
      }
      if (isRight) {
        flyPanel.setVisibility(isLand ? View.VISIBLE : View.GONE);
      } else {
        flyPanel.setVisibility(View.VISIBLE);
      }

      refreshModeUi();
    }

    // Runs whether or not the aircraft is flying. When flying outside manual mode the panel stays
    // hidden; when the track is lost it is hidden in every case.
    if (controller.getFlightStatus().getSelectedFilter() == 5
        || controller.getFlightStatus().getSelectedFilter() == 6) {
      // A lost track hides the panel first; otherwise flight outside manual mode hides it, and
      // every other case shows it.
      if (controller.getFlightStatus().isTrackLost()) {
        flyPanel.setVisibility(View.GONE);
      } else if (controller.getFlightStatus().isFlying()
          && !controller.getFlightStatus().isManualMode()) {
        flyPanel.setVisibility(View.GONE);
      } else {
        flyPanel.setVisibility(View.VISIBLE);
      }
      // The stored mode is applied again here, even though earlier branches may already have
      // applied it.
      refreshModeUi();
    }
  }

  /**
   * Apply mode configuration.
   *
   * @param mode the current mode
   */
  private void applyMode(int mode) {
    // Recorded before the preference override below, so currentMode keeps the mode that was asked
    // for.
    currentMode = mode;

    // 普通模式: 检查用户偏好设置
    if (hostMode != 7 && mode < 4) {
      // Unless hostMode is 7, any requested mode below 4 is replaced by the stored preference,
      // which defaults to 1. For example, applyMode(3) with a stored 2 loads the motion controls
      // and profile 2.
      mode = Preferences.getInt(context, "key_setting_control_mode", 1);
    }

    if (mode == 2) {
      // The motion tutorial appears only the first time mode 2 is applied; the flag is cleared at
      // once, so it is never shown again.
      if (Preferences.getBoolean(context, "key_first_time_to_motion", true)) {
        motionTutorialView.setVisibility(View.VISIBLE);
        Preferences.setBoolean(context, "key_first_time_to_motion", false);
      }
    }

    // 从配置表获取速度系数与灵敏度,并设置到控制器
    if (mode >= 0 && mode <= 5) {
      // An effective mode outside 0 to 5 leaves both the previous speed row and the previous hover
      // parameters in place. For example, mode 1 loads NORMAL and sensitivity 55, 55, 0.
      modeSpeeds = SPEED_PROFILES[mode];
      com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext())
          .setHoverParams(SENSITIVITY_TABLE[mode][0], SENSITIVITY_TABLE[mode][1],
              SENSITIVITY_TABLE[mode][2]);
    }
    // Mode 5 skips the reset, so whatever classic, motion or joystick controls are visible stay as
    // they are.
    if (mode != 5) {
      resetControls();

      switch (mode) {
        case 1:
          resetTrackingUi();
          upDownContainer.setVisibility(View.VISIBLE);
          classicRightContainer.setVisibility(View.VISIBLE);
          break;
        case 2:
          resetTrackingUi();
          motionUpDownContainer.setVisibility(View.VISIBLE);
          motionButton.setVisibility(View.VISIBLE);
          break;
        case 3:
          resetTrackingUi();
          joystickControl.setJoystick(true);
          break;
        // Mode 4 does not call resetTrackingUi, so the tracking button state and any tip already
        // showing survive a re-apply.
        case 4:
              /* 跟随模式首次引导 */
          if (Preferences.getBoolean(BaseApplication.getAppContext(), "key_tracking_control_first_time",
              true)) {
            waveView.setVisibility(View.VISIBLE);
            Preferences.setBoolean(BaseApplication.getAppContext(),
                "key_tracking_control_first_time",
                false);
          }
          // The tip is skipped when hostMode is 1 or 2. The first message is sent with no delay
          // and then re-posts itself every 500 ms until 5000 ms have passed.
          if (tipNotYetShown && hostMode != 1 && hostMode != 2) {
            trackingTipView.setVisibility(View.VISIBLE);
            tipNotYetShown = false;
            tipShowTime = System.currentTimeMillis();
            handler.sendEmptyMessage(MSG_TIP_TIMEOUT);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Reset tracking ui.
   */
  private void resetTrackingUi() {
    // Cancels the tip poll before hiding the tip, so a pending poll cannot keep running for a tip
    // that is already hidden.
    handler.removeMessages(MSG_TIP_TIMEOUT);
    trackingTipView.setVisibility(View.GONE);
    trackingButtonContainer.setVisibility(View.GONE);
    trackingOpenButton.setImageResource(R.mipmap.n5_btn_camera_float_normal);
  }

  /**
   * Update control lock state.
   *
   * @return the boolean
   */
  private boolean syncLockState() {
    // When the host shows a control tutorial, the touch is consumed and control is locked.
    // Otherwise the lock clears, so the !controlLocked checks after this call always pass.
    boolean tutorialShown = controlHost.showControlTutorialIfNeeded();
    if (tutorialShown) {
      controlLocked = true;
    } else {
      controlLocked = false;
    }
    return tutorialShown;
  }

  /**
   * Makes vibrateOnce fire once per assistant gesture; it is cleared only on the assistant's
   * ACTION_UP.
   */
  private boolean hapticFired;

  // 轴: 0 左右, 1 前后, 2 上下
  private View.OnTouchListener sliderTouchListener = new View.OnTouchListener() {
    // Handles five sliders. Each computes the upward drag from the raw down point, clamps it to
    // the travel, moves its button by it and turns it into a ratio for one axis. Only the motion
    // and classic up-down sliders check the tutorial lock. The method always returns true, so this
    // view keeps receiving the gesture's later events.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      // Any touch on these sliders first has the host report the control mode in use.
      controlHost.reportControlModeUse(false);

      final int eventAction = motionEvent.getAction();

      // Views are matched by id, so every slider container needs its own distinct id for the right
      // branch to run.
      if (view.getId() == motionUpDownContainer.getId()) {
        if (syncLockState()) {
          return true;
        }

        // Motion模式: 上下拖动控制
        if (eventAction == MotionEvent.ACTION_DOWN && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager motionUpDown down");
          // touchStartX, touchStartY and maxTravel are shared with the other sliders and the
          // classic pad, so they hold only the latest gesture's values.
          touchStartX = motionUpDownButton.getX();
          touchStartY = motionUpDownButton.getY();
          // Half the container height minus two-thirds of the button height, in integer pixels.
          // For example, a 300 px container with a 60 px button gives 150 - 40 = 110 px.
          maxTravel =
              (motionUpDownContainer.getHeight() / 2) - (motionUpDownButton.getHeight()) * 2 / 3;
          motionUpDownContainer
              .setBackgroundResource(R.mipmap.n5_bg_camera_motion_slider_pressed);
          touchDownRawY = motionEvent.getRawY();
          onToggle(2, true);
        } else if (eventAction == MotionEvent.ACTION_MOVE && !controlLocked) {
          // Positive when the finger has moved up from the down point, because screen y grows
          // downwards.
          float diffY = touchDownRawY - motionEvent.getRawY();
          if (diffY < -maxTravel) {
            diffY = -maxTravel;
          }
          if (diffY > maxTravel) {
            diffY = maxTravel;
          }
          motionUpDownButton.setX(touchStartX);
          motionUpDownButton.setY(touchStartY - diffY);
          float ratio = CommonUtils.getRatioSquare(diffY, maxTravel);
          // The motion slider sets axis 2 from the ratio directly on every move, with no ramp and
          // no dead zone.
          onProgress(2, ratio);
        } else if (eventAction == MotionEvent.ACTION_UP && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager motionUpDown up");
          motionUpDownButton.setX(touchStartX);
          motionUpDownButton.setY(touchStartY);
          onToggle(2, false);
          motionUpDownContainer
              .setBackgroundResource(R.mipmap.bg_camera_motion_slider);
          // The motion and classic up-down sliders call onReset on release; the camera sliders do
          // not.
          onReset();
        }
      } else if (view.getId() == cameraUpContainer.getId()) {
        // 跟随模式: 上下控制
        if (eventAction == MotionEvent.ACTION_DOWN && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager TrackingFlyUpDown down");
          touchStartX = cameraUpButton.getX();
          touchStartY = cameraUpButton.getY();
          // Same travel formula as above, taken from this container's and button's heights on each
          // DOWN.
          maxTravel = (cameraUpContainer.getHeight() / 2) - (cameraUpButton.getHeight()) * 2 / 3;
          cameraUpContainer
              .setBackgroundResource(R.mipmap.n5_btn_camera_control_videos_up_whole_pressed);
          touchDownRawY = motionEvent.getRawY();

          cameraUpButton.setPressed(true);
          onToggle(2, true);
        } else if (eventAction == MotionEvent.ACTION_MOVE && !controlLocked) {
          float diffY = touchDownRawY - motionEvent.getRawY();
          if (diffY < -maxTravel) {
            diffY = -maxTravel;
          }
          if (diffY > maxTravel) {
            diffY = maxTravel;
          }
          cameraUpButton.setX(touchStartX);
          cameraUpButton.setY(touchStartY - diffY);
          float ratio = CommonUtils.getRatioSquare(diffY, maxTravel);
          // Ratios inside plus or minus 0.04 post nothing. Beyond that, each MOVE event posts
          // another ramp step on axis 2 with no delay, in the drag's direction.
          if (ratio < -0.04) {
            sendRatioMessage(2, -1, 0);
          } else if (ratio > 0.04) {
            sendRatioMessage(2, 1, 0);
          }
        } else if (eventAction == MotionEvent.ACTION_UP && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager TrackingFlyUpDown up");
          cameraUpButton.setX(touchStartX);
          cameraUpButton.setY(touchStartY);
          cameraUpButton.setPressed(false);
          // Releasing the axis also cancels pending ramp messages and resets currentRatio to 0.
          onToggle(2, false);
          cameraUpContainer
              .setBackgroundResource(R.mipmap.n5_btn_camera_control_videos_up_whole);
        }
      } else if (view.getId() == cameraForwardContainer.getId()) {
        // 跟随模式: 前后控制
        if (eventAction == MotionEvent.ACTION_DOWN && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager TrackingFlyUpDown down");
          touchStartX = cameraForwardButton.getX();
          touchStartY = cameraForwardButton.getY();
          maxTravel =
              (cameraForwardContainer.getHeight() / 2) - (cameraForwardButton.getHeight()) * 2 / 3;
          cameraForwardContainer
              .setBackgroundResource(R.mipmap.n5_btn_camera_control_videos_forward_whole_pressed);
          touchDownRawY = motionEvent.getRawY();

          cameraForwardButton.setPressed(true);
          // The forward slider drives axis 1 instead of axis 2.
          onToggle(1, true);
        } else if (eventAction == MotionEvent.ACTION_MOVE && !controlLocked) {
          float diffY = touchDownRawY - motionEvent.getRawY();
          if (diffY < -maxTravel) {
            diffY = -maxTravel;
          }
          if (diffY > maxTravel) {
            diffY = maxTravel;
          }
          cameraForwardButton.setX(touchStartX);
          cameraForwardButton.setY(touchStartY - diffY);
          // Same dead zone and ramp as the up slider, on axis 1: dragging up ramps forward and
          // dragging down ramps backward.
          float ratio = CommonUtils.getRatioSquare(diffY, maxTravel);
          if (ratio < -0.04) {
            sendRatioMessage(1, -1, 0);
          } else if (ratio > 0.04) {
            sendRatioMessage(1, 1, 0);
          }
        } else if (eventAction == MotionEvent.ACTION_UP && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager TrackingFlyUpDown up");
          cameraForwardButton.setX(touchStartX);
          cameraForwardButton.setY(touchStartY);
          cameraForwardButton.setPressed(false);
          onToggle(1, false);
          cameraForwardContainer
              .setBackgroundResource(R.mipmap.n5_btn_camera_control_videos_forward_whole);
        }
      } else if (view.getId() == upDownContainer.getId()) {
        // 经典模式: 上下拖动控制
        if (syncLockState()) {
          // A shown tutorial consumes every event of this slider before any button or axis state
          // changes.
          return true;
        }

        if (eventAction == MotionEvent.ACTION_DOWN && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager TrackingFlyUpDown down");
          touchStartX = upDownButton.getX();
          touchStartY = upDownButton.getY();
          // The classic up-down slider reuses the pressed and normal backgrounds of the camera up
          // slider.
          maxTravel = (upDownContainer.getHeight() / 2) - (upDownButton.getHeight()) * 2 / 3;
          upDownButton.setPressed(true);
          upDownContainer
              .setBackgroundResource(R.mipmap.n5_btn_camera_control_videos_up_whole_pressed);
          touchDownRawY = motionEvent.getRawY();
          onToggle(2, true);
        } else if (eventAction == MotionEvent.ACTION_MOVE && !controlLocked) {
          float diffY = touchDownRawY - motionEvent.getRawY();
          if (diffY < -maxTravel) {
            diffY = -maxTravel;
          }
          if (diffY > maxTravel) {
            diffY = maxTravel;
          }
          upDownButton.setX(touchStartX);
          upDownButton.setY(touchStartY - diffY);
          float ratio = CommonUtils.getRatioSquare(diffY, maxTravel);
          if (ratio < -0.04) {
            sendRatioMessage(2, -1, 0);
          } else if (ratio > 0.04) {
            sendRatioMessage(2, 1, 0);
          }
        } else if (eventAction == MotionEvent.ACTION_UP && !controlLocked) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager TrackingFlyUpDown up");
          upDownButton.setX(touchStartX);
          upDownButton.setY(touchStartY);
          upDownButton.setPressed(false);
          onToggle(2, false);
          upDownContainer
              .setBackgroundResource(R.mipmap.n5_btn_camera_control_videos_up_whole);
          // Unlike the camera sliders, release here also calls onReset, which hands control back
          // to the camera controller while HDR is on.
          onReset();
        }
      } else if (view.getId() == assistantButtonContainer.getId()) {
        // 辅助模式: 上下拖动控制
        if (eventAction == MotionEvent.ACTION_DOWN) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager AssistantFlyBtn down");
          // The assistant slider keeps its own start, travel and down point, so its values are
          // separate from the fields the other sliders share.
          assistantStartY = assistantButton.getY();
          assistantMaxTravel =
              (assistantButtonContainer.getHeight() / 2) - (assistantButton.getHeight()) * 2 / 3;
          assistantButtonContainer.setBackgroundResource(
              (R.mipmap.n5_bg_camera_group_motion_pressed));
          assistantDownRawY = motionEvent.getRawY();

          assistantButton.setPressed(true);
          // hostMode 1 drives axes 1 and 2 together; hostMode 2 drives only axis 2; any other
          // hostMode activates no axis.
          if (hostMode == 1) {
            onToggle(1, true);
            onToggle(2, true);
          } else if (hostMode == 2) {
            onToggle(2, true);
          }
        } else if (eventAction == MotionEvent.ACTION_MOVE) {
          // Outside the dead zone the progress values are fixed, not ramped. With the GENTLE
          // profile of mode 5, hostMode 1 pulling down stores 1.2 × -0.5 = -0.6 on axis 1 and 0.5
          // × -0.2 = -0.1 on axis 2.
          float diffY = assistantDownRawY - motionEvent.getRawY();
          if (diffY < -assistantMaxTravel) {
            diffY = -assistantMaxTravel;
          }
          if (diffY > assistantMaxTravel) {
            diffY = assistantMaxTravel;
          }
          assistantButton.setY(assistantStartY - diffY);
          float ratio = CommonUtils.getRatioSquare(diffY, assistantMaxTravel);
          if (ratio < -0.04) {
            // The axes are toggled on again before progress is set, so after an earlier
            // releaseAxes the same drag restarts from an idle mask.
            if (controller.getFlightStatus().getDistanceLimitState() != 9) {
              if (hostMode == 1) {
                onToggle(1, true);
                onToggle(2, true);
                onProgress(1, -0.5f);
                onProgress(2, -0.2f);
              } else if (hostMode == 2) {
                onToggle(2, true);
                onProgress(2, -1);
              }
            } else {
              // A distance-limit state of 9 blocks the downward direction: the device vibrates
              // once for the gesture, the axes are released and the near background shows.
              vibrateOnce();
              releaseAxes();

              assistantButtonContainer
                  .setBackgroundResource(R.mipmap.n5_bg_camera_group_motion_pressed_near);
            }
          } else if (ratio > 0.04) {
            // A state of 8 blocks the upward direction in the same way and shows the far
            // background.
            if (controller.getFlightStatus().getDistanceLimitState() != 8) {
              if (hostMode == 1) {
                onToggle(1, true);
                onToggle(2, true);
                onProgress(1, 0.5f);
                onProgress(2, 0.2f);
              } else if (hostMode == 2) {
                onToggle(2, true);
                onProgress(2, 1);
              }
            } else {
              vibrateOnce();
              releaseAxes();

              assistantButtonContainer
                  .setBackgroundResource(R.mipmap.n5_bg_camera_group_motion_pressed_far);
            }
          }
        } else if (eventAction == MotionEvent.ACTION_UP) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager AssistantFlyBtn up");
          assistantButton.setY(assistantStartY);
          assistantButton.setPressed(false);
          assistantButtonContainer.setBackgroundResource((R.mipmap.n5_bg_camera_group_motion));
          // Cleared here so the next gesture can vibrate again when it meets the distance limit.
          hapticFired = false;
          releaseAxes();
        }
      }

      return true;
    }

    // Runs a 300 ms vibration once per gesture. The pattern starts with no delay, and -1 means the
    // pattern is not repeated.
    private void vibrateOnce() {
      if (!hapticFired) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 300};
        if (vibrator != null) {
          vibrator.vibrate(pattern, -1);
        }
        hapticFired = true;
      }
    }

    // Releases the same axes that hostMode chose on DOWN, then asks the camera controller to
    // convert to manual control.
    private void releaseAxes() {
      if (hostMode == 1) {
        onToggle(1, false);
        onToggle(2, false);
      } else if (hostMode == 2) {
        onToggle(2, false);
      }
      com.galriro.core.camera.HoverController.getInstance(context).convertManualControl(true);
    }
  };

  /**
   * Start positions and travel shared across the sliders and the classic pad. The classic knob
   * keeps its own start in classicStartX and classicStartY.
   */
  private float touchStartX;
  private float touchStartY;
  private float classicStartX;
  private float classicStartY;
  private float maxTravel;
  private float touchDownRawX;
  private float touchDownRawY;

  private float assistantMaxTravel;
  private float assistantStartY;
  private float assistantDownRawY;

  /**
   * Exactly one of these is true while the classic pad holds a direction. Entering a new direction
   * re-anchors the drag there and clears the other three.
   */
  private boolean horizontalLeftLock = false;
  private boolean verticalUpLock = false;
  private boolean horizontalRightLock = false;
  private boolean verticalDownLock = false;

  /**
   * Handles the motion button and the classic pad, and always returns true so that both views keep
   * the whole gesture.
   */
  private View.OnTouchListener flyTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      controlHost.reportControlModeUse(false);

      // Only the motion button treats CANCEL as UP, so an interrupted tilt gesture still stops its
      // sensors and releases its axes.
      final int eventAction = view.getId() == motionButton.getId()
          && motionEvent.getAction() == MotionEvent.ACTION_CANCEL
          ? MotionEvent.ACTION_UP : motionEvent.getAction();

      // While a tutorial shows, a motion button release still releases axes 0 and 1 and stops the
      // sensors, so a press that began before the tutorial does not stay active.
      if (syncLockState()) {
        if (view.getId() == motionButton.getId() && eventAction == MotionEvent.ACTION_UP) {
          view.setPressed(false);
          onToggle(1, false);
          onToggle(0, false);
          stopOrientationSensing();
        }
        return true;
      }

      // Pressed state flips on both DOWN and UP. Fly-control updates start on DOWN only if no
      // axis is already active.
      if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_UP) {
        if (!controlLocked) {
          view.setPressed(!view.isPressed());
          // Updates start only when no axis is active, so a second finger pressing during an
          // ongoing gesture does not restart them.
          if (eventAction == MotionEvent.ACTION_DOWN && !hasActiveAxes()) {
            controller.startFlyControlUpdates();
          }
          if (view.getId() == motionButton.getId()) {
            // Motion模式: 倾斜控制水平移动
            if (eventAction == MotionEvent.ACTION_DOWN) {
              LogWriter.getInstance(BaseApplication.getAppContext())
                  .writeLog("USER: FlyControlModeManager motion down");
              onToggle(1, true);
              onToggle(0, true);
              startOrientationSensing();
            } else {
              LogWriter.getInstance(BaseApplication.getAppContext())
                  .writeLog("USER: FlyControlModeManager motion up");
              onToggle(1, false);
              onToggle(0, false);
              stopOrientationSensing();
              onReset();
            }
          }
        }
      }

      // The classic pad locks onto one direction at a time: the dominant axis of the drag since
      // the anchor picks right, down, up or left. Switching direction re-anchors the drag and
      // toggles the axes, and ties between the two axes match no branch.
      if (view.getId() == classicRightButton.getId()) {
        // 经典模式: 自由方向盘拖动
        if (eventAction == MotionEvent.ACTION_DOWN) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager classic Down");

          classicStartX = classicRightMidButton.getX();
          classicStartY = classicRightMidButton.getY();
          // Same travel formula as the sliders, using the container height for both the horizontal
          // and the vertical clamp.
          maxTravel =
              (classicRightContainer.getHeight() / 2) - (classicRightMidButton.getHeight()) * 2 / 3;
          touchDownRawX = motionEvent.getRawX();
          touchDownRawY = motionEvent.getRawY();
          // 更新按钮状态
          classicRightButton.setImageResource(R.mipmap.n5_btn_camera_control_pressed);
          classicRightMidButton.setPressed(true);
        } else if (eventAction == MotionEvent.ACTION_MOVE) {
          // posX and posY are the drag from the anchor with right and down positive; they choose
          // the direction branch.
          float posX = motionEvent.getRawX() - touchDownRawX;
          float posY = motionEvent.getRawY() - touchDownRawY;
          // diffX and diffY are the same drag negated and clamped to the travel; they position the
          // knob and feed the ratio.
          float diffY = touchDownRawY - motionEvent.getRawY();
          float diffX = touchDownRawX - motionEvent.getRawX();
          if (diffX < -maxTravel) {
            diffX = -maxTravel;
          }
          if (diffX > maxTravel) {
            diffX = maxTravel;
          }
          if (diffY < -maxTravel) {
            diffY = -maxTravel;
          }
          if (diffY > maxTravel) {
            diffY = maxTravel;
          }
          if (posX > 0 && Math.abs(posX) - Math.abs(posY) > 0) { // 向右拖动
            // On the first move to the right, the anchor moves to the current point, the knob
            // recentres, axis 0 turns on and axis 1 turns off. onToggle(1, false) also cancels the
            // ramp and zeroes currentRatio, so the new direction ramps from 0.
            if (!horizontalRightLock) {
              touchDownRawX = motionEvent.getRawX();
              touchDownRawY = motionEvent.getRawY();
              horizontalLeftLock = false;
              verticalDownLock = false;
              verticalUpLock = false;
              horizontalRightLock = true;
              classicRightMidButton.setX(classicStartX);
              classicRightMidButton.setY(classicStartY);
              onToggle(0, true);
              onToggle(1, false);
              // Zeroing diffX keeps the re-anchoring move from posting a ramp step.
              diffX = 0;
            } else {
              // diffX is negative for a drag to the right, so subtracting it moves the knob right.
              // For example, with a 110 px travel, 60 px right of the anchor puts the knob 60 px
              // right of its start.
              classicRightMidButton.setX(classicStartX - diffX);
              classicRightMidButton.setY(classicStartY);
            }
            // A drag to the right gives a negative diffX, so a ratio below -0.04 ramps axis 0
            // upward.
            if (CommonUtils.getRatioSquare(diffX, maxTravel) < -0.04) {
              sendRatioMessage(0, 1, 0);
            }
          } else if (posY > 0 && Math.abs(posX) - Math.abs(posY) < 0) { // 向下拖动
            if (!verticalDownLock) {
              touchDownRawX = motionEvent.getRawX();
              touchDownRawY = motionEvent.getRawY();
              horizontalLeftLock = false;
              verticalDownLock = true;
              verticalUpLock = false;
              horizontalRightLock = false;
              classicRightMidButton.setX(classicStartX);
              classicRightMidButton.setY(classicStartY);
              onToggle(0, false);
              onToggle(1, true);
              diffY = 0;
            } else {
              classicRightMidButton.setX(classicStartX);
              classicRightMidButton.setY(classicStartY - diffY);
            }
            // A drag down gives a negative diffY, so a ratio below -0.04 ramps axis 1 down.
            if (CommonUtils.getRatioSquare(diffY, maxTravel) < -0.04) {
              sendRatioMessage(1, -1, 0);
            }
          } else if (posY < 0 && Math.abs(posY) - Math.abs(posX) > 0) { // 向上拖动
            if (!verticalUpLock) {
              touchDownRawX = motionEvent.getRawX();
              touchDownRawY = motionEvent.getRawY();
              horizontalLeftLock = false;
              verticalDownLock = false;
              verticalUpLock = true;
              horizontalRightLock = false;
              classicRightMidButton.setX(classicStartX);
              classicRightMidButton.setY(classicStartY);
              onToggle(0, false);
              onToggle(1, true);
              diffY = 0;
            } else {
              classicRightMidButton.setX(classicStartX);
              classicRightMidButton.setY(classicStartY - diffY);
            }
            // A drag up gives a positive diffY, so a ratio above 0.04 ramps axis 1 up.
            if (CommonUtils.getRatioSquare(diffY, maxTravel) > 0.04) {
              sendRatioMessage(1, 1, 0);
            }
          } else if (posX < 0 && Math.abs(posX) - Math.abs(posY) > 0) { // 向左拖动
            if (!horizontalLeftLock) {
              touchDownRawX = motionEvent.getRawX();
              touchDownRawY = motionEvent.getRawY();
              horizontalLeftLock = true;
              verticalDownLock = false;
              verticalUpLock = false;
              horizontalRightLock = false;
              classicRightMidButton.setX(classicStartX);
              classicRightMidButton.setY(classicStartY);
              onToggle(0, true);
              onToggle(1, false);
              diffX = 0;
            } else {
              classicRightMidButton.setX(classicStartX - diffX);
              classicRightMidButton.setY(classicStartY);
            }
            // A drag to the left gives a positive diffX, so a ratio above 0.04 ramps axis 0 down.
            if (CommonUtils.getRatioSquare(diffX, maxTravel) > 0.04) {
              sendRatioMessage(0, -1, 0);
            }
          }

        } else if (eventAction == MotionEvent.ACTION_UP) {
          LogWriter.getInstance(BaseApplication.getAppContext())
              .writeLog("USER: FlyControlModeManager classic up");
          // Both axes are released whichever direction was held, which also stops any ramp in
          // progress.
          onToggle(0, false);
          onToggle(1, false);
          classicRightMidButton.setX(classicStartX);
          classicRightMidButton.setY(classicStartY);
          classicRightMidButton.setPressed(false);
          classicRightButton.setImageResource(R.mipmap.n5_btn_camera_control);
          // All locks clear, so the next press re-anchors on its first move.
          horizontalRightLock = false;
          horizontalLeftLock = false;
          verticalUpLock = false;
          verticalDownLock = false;

          onReset();
        }
      }
      return true;
    }
  };

  /**
   * On idle.
   */
  public void onIdle() {

  }

  // ===== Motion sensor state =====
  private SensorEventListener orientationListener = new SensorEventListener() {
    // Combines the latest magnetic reading with each accelerometer event into pitch and roll. The
    // first complete reading becomes the baseline, and later readings drive axes 0 and 1 by their
    // tilt relative to it.
    @Override
    public void onSensorChanged(SensorEvent event) {
      float pitch = 0, roll = 0;

      if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
        // Keeps a reference to the event's values array rather than a copy.
        magneticValues = event.values;
        magneticReady = true;
      }

      // Nothing is computed until at least one magnetic reading has arrived after
      // startOrientationSensing.
      if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && magneticReady) {
        SensorManager.getRotationMatrix(rotationMatrix, null, event.values, magneticValues);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        // getOrientation fills azimuth, pitch and roll in radians at indices 0, 1 and 2; only
        // pitch and roll are used.
        double rawPitch = Math.toDegrees(orientationAngles[1]);
        double rawRoll = Math.toDegrees(orientationAngles[2]);

        // The baseline reading sends no progress, so whatever tilt the device has at press time
        // counts as neutral.
        if (!orientationInitialized) {
          orientationInitialized = true;
          baselinePitch = (float) rawPitch;
          baselineRoll = (float) rawRoll;
        } else {
          // A 90-degree change from the baseline maps to plus or minus 1, with pitch inverted. For
          // example, baseline pitch 10 and raw pitch -8 give (8 + 10) / 90 = 0.2.
          pitch = (-(float) rawPitch + baselinePitch) / 90.0f;
          roll = ((float) rawRoll - baselineRoll) / 90.0f;

          // A tilt four times larger on one axis zeroes the other. With pitch 0.2 and roll 0.033,
          // 4 × 0.033 = 0.13 < 0.2, so roll becomes 0.
          if (Math.abs(pitch) * 4.0f < Math.abs(roll)) {
            pitch = 0.0f;
          } else {
            if (Math.abs(roll) * 4.0f < Math.abs(pitch)) {
              roll = 0.0f;
            }
          }

          // Pitch drives axis 0 and roll drives axis 1, each shaped by CommonUtils.signedSquare
          // before onProgress applies the speed factor.
          onProgress(0, CommonUtils.signedSquare(pitch));
          onProgress(1, CommonUtils.signedSquare(roll));
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  };
  /**
   * Sensor state is reset on every startOrientationSensing call, so each press takes a new
   * baseline.
   */
  private boolean orientationInitialized = false;
  private boolean magneticReady = false;
  private float baselinePitch = 0, baselineRoll = 0;
  private float[] rotationMatrix;
  private float[] orientationAngles;
  private float[] magneticValues;

  /**
   * Registers the one listener for both the accelerometer and the magnetic sensor at UI rate, then
   * allocates the work arrays.
   */
  private void startOrientationSensing() {
    orientationInitialized = false;
    magneticReady = false;

    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_UI);

    Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    sensorManager.registerListener(orientationListener, magnetic, SensorManager.SENSOR_DELAY_UI);

    orientationAngles = new float[3];
    magneticValues = new float[3];
    rotationMatrix = new float[9];
  }

  private void stopOrientationSensing() {
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Unregistering without a sensor removes the listener from both sensors at once.
    sensorManager.unregisterListener(orientationListener);
  }

  /**
   * Called by this manager's touch and sensor code and by the joystick view. Activating an axis
   * from an idle mask zeroes every value and restarts updates; releasing an axis sends the current
   * values before its bit clears.
   */
  @Override
  public void onToggle(int axisId, boolean isActive) {
    if (isActive) {
      if (!hasActiveAxes()) {
        // Starting from an idle mask clears stale raw and output values. It also restarts the
        // fly-control updates, so a new gesture never inherits the previous one's speeds.
        for (int i = 0; i < rawAxisValues.length; i++) {
          rawAxisValues[i] = 0;
          outputAxisValues[i] = 0;
        }
        controller.sendFlyControl();
        controller.startFlyControlUpdates();
        AnalyticsEvents.recordFlightControlMode(context, controller.getFlightStatus());
      }
      // The byte mask holds axis bits up to 7. For example, axis 2 sets bit value 4.
      activeMask |= (1 << axisId);
      // Toggling an axis that is already active keeps its raw value and only clears its output
      // slot.
      outputAxisValues[axisId] = 0;
    } else {
      // The raw value is zeroed before sending, so the send carries 0 for the released axis.
      rawAxisValues[axisId] = 0;
      // The values are sent on every axis release, even while other axes stay active.
      controller.sendFlyControl();
      activeMask &= (~(1 << axisId));
      // Every release cancels all pending ramp messages and zeroes the one shared currentRatio,
      // whichever axis the ramp was driving.
      handler.removeMessages(MSG_UPDATE_RATIO);
      currentRatio = 0.0f;
    }
  }

  /**
   * Stores the mode's speed factor times the ratio, so the stored value ranges over plus or minus
   * that factor when the ratio stays within plus or minus 1. For example, NORMAL on axis 2 with
   * ratio 0.5 stores 0.6.
   */
  @Override
  public void onProgress(int axisId, float ratio) {
    // Values arriving before applyMode has picked a speed row are dropped.
    if (modeSpeeds != null) {
      rawAxisValues[axisId] = modeSpeeds[axisId] * ratio;
    }
  }

  /**
   * Hands control back to the camera controller on release, but only while HDR is on.
   */
  @Override
  public void onReset() {
    if (controller.getFlightStatus().isHdrEnabled()) {
      com.galriro.core.camera.HoverController
          .getInstance(context).convertManualControl(true);
    }
  }

  /**
   * Has active axes boolean.
   *
   * @return the boolean
   */
  public boolean hasActiveAxes() {
    // True while any axis bit is set, whichever listener set it.
    return activeMask != 0;
  }

  /**
   * Clear active axes.
   */
  public void clearActiveAxes() {
    // Clears the bits without zeroing the axis values or sending them.
    activeMask = 0;
  }

  /**
   * Gets output axes.
   *
   * @return the output axes
   */
  public float[] getOutputAxes() {
    // Rebuilds every output slot from the raw values on each call. With camera flip on, raw {0.6,
    // -1.2, 0.3, 0, 0} gives {-0.6, 1.2, 0.3, -0, 0}.
    for (int i = 0; i < rawAxisValues.length; i++) {
      float val = rawAxisValues[i];
      // Camera flip negates axes 0, 1 and 3 only; axes 2 and 4 keep their sign.
      if (controller.getFlightStatus().isCameraFlip() && (i == 0
          || 1 == i
          || 3 == i)) {
        val *= -1.0f;
      }
      outputAxisValues[i] = val;
      if (axisScales != null) {
        outputAxisValues[i] *= axisScales[i];
      }
    }
    // Returns the internal buffer itself, so a caller that keeps it sees it change on the next
    // call.
    return outputAxisValues;
  }

  /**
   * Gets active mask.
   *
   * @return the active mask
   */
  public byte getActiveMask() {
    // Bit i reports whether axis i is active, in the layout onToggle writes.
    return activeMask;
  }

  /**
   * Message codes for the ratio ramp and the tracking-tip timeout on the manager's handler.
   */
  private static final int MSG_UPDATE_RATIO = 100;
  private static final int MSG_TIP_TIMEOUT = 200;

  /**
   * direction only gives the ramp direction through its sign.
   */
  private void sendRatioMessage(int axisId, float direction, int delayMillis) {
    // The axis goes under "type" and the direction under "ratio"; handleMessage reads both back by
    // those keys.
    Message msg = new Message();
    msg.what = MSG_UPDATE_RATIO;
    Bundle bundle = new Bundle();
    bundle.putInt("type", axisId);
    bundle.putFloat("ratio", direction);
    msg.setData(bundle);
    handler.sendMessageDelayed(msg, delayMillis);
  }

  /**
   * Created with the no-argument Handler constructor, so it runs on the looper of the thread that
   * constructs this manager.
   */
  private ControlHandler handler = new ControlHandler();

  /**
   * Runs the ratio ramp and the tracking-tip timeout. Each ramp message moves the shared
   * currentRatio by 0.1 toward its sign and schedules the next step until the ratio reaches plus
   * or minus 1.
   */
  private class ControlHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_UPDATE_RATIO:
          Bundle bundle = msg.getData();
          int axisId = bundle.getInt("type");
          float direction = bundle.getFloat("ratio");
          // Only the sign of the stored value matters; follow-up messages carry currentRatio
          // itself, so they keep ramping in the same direction.
          if (direction > 0) {
            currentRatio += 0.1f;
            if (currentRatio > 1.0f) {
              currentRatio = 1.0f;
              // Hitting the clamp cancels every queued ramp message, including extra ones posted
              // by later MOVE events.
              removeMessages(MSG_UPDATE_RATIO);
            }
          } else {
            currentRatio -= 0.1f;
            if (currentRatio < -1.0f) {
              currentRatio = -1.0f;
              removeMessages(MSG_UPDATE_RATIO);
            }
          }

          // For example, from 0 an upward ramp stores 0.1, 0.2 and so on, reaching the clamp at
          // 1.0 after about ten steps, roughly 1.5 s.
          onProgress(axisId, currentRatio);

          if (currentRatio < 1.0f
              && currentRatio > -1.0f) {
            // Each step inside the open range posts one follow-up after 150 ms. Steps posted by
            // further MOVE events add their own chains, which all move the same currentRatio.
            sendRatioMessage(axisId, currentRatio, 150);
          }

          break;
        case MSG_TIP_TIMEOUT:
          // Checks every 500 ms after the first immediate check and hides the tip on the first
          // check more than 5000 ms after tipShowTime, so between about 5.0 and 5.5 s.
          if (System.currentTimeMillis() - tipShowTime > 5000) {
            trackingTipView.setVisibility(View.GONE);
          } else {
            sendEmptyMessageDelayed(MSG_TIP_TIMEOUT, 500);
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * The one ramp value shared by all axes and chains. onToggle with false resets it to 0.
   */
  private float currentRatio = 0.0f;

  /**
   * Release.
   */
  public void release() {
    // Cancels both message kinds before dropping the handler. After this, onToggle with false,
    // sendRatioMessage and resetTrackingUi would use a null handler, so release has to be the last
    // call on this manager.
    if (handler != null) {
      handler.removeMessages(MSG_UPDATE_RATIO);
      handler.removeMessages(MSG_TIP_TIMEOUT);
      handler = null;
    }
  }
}
