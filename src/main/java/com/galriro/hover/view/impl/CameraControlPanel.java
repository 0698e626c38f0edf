/*
 * Drives the camera screen's manual control panel: it binds views from the activity, routes button
 * clicks, volume keys and preview gestures to the PhotoMode controller and to the presenter's
 * flight status and device settings, and redraws selection state from those values. Photo and
 * video layouts are swapped with 240 ms slide and scale animations, and each animation ends by
 * applying RelativeLayout rules so the settled layout holds the final position. A settings popup
 * holds the countdown and flash choices and opens or closes with a scale animation; hidePanels
 * closes it together with the base class's panels. An exposure compensation slider turns a dragged
 * position into a value from -100 to 100, sent at a throttled rate. bindViews must run before any
 * other method, because every view field is assigned there.
 */
package com.galriro.hover.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.BaseApplication;
import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.tutorial.CameraSettings;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.control.support.PhotoMode;
import com.galriro.hover.view.HoverMainView;
import com.galriro.hover.view.widget.WaveListener;

/**
 * Implements OnClickListener so that every button goes through one switch keyed by view id, and
 * WaveListener so that it receives the tap and long-press callbacks handled at the end of the
 * class.
 */
public class CameraControlPanel extends HoverMainView implements View.OnClickListener, WaveListener {
    private static final String TAG = CameraControlPanel.class.getSimpleName();

    private View settingContainer; //设置面板
    //定时拍摄
    private ImageView countdown0sButton;
    private ImageView countdown3sButton;
    private ImageView countdown10sButton;
    private TextView countdown0sText;
    private TextView countdown3sText;
    private TextView countdown10sText;
    private View countdownContainer;
    //flash mode
    private ImageView flashOffButton;
    private ImageView flashOnButton;
    private ImageView flashAutoButton;
    private TextView flashOffText;
    private TextView flashOnText;
    private TextView flashAutoText;
    private View flashModeContainer;
    //capture more button
    private ImageView cameraSettingButton;
    private ImageView switchVideoButton;


    /**
     * Capture controller
     */
    private PhotoMode cameraController;

    private ImageView aeCompensationBar = null;
    private ImageView aeCompensationSlide = null;
    /**
     * Slider geometry, filled in on the first press of the bar: barStartY is the bar's y relative
     * to its parent, and the other three are screen x positions in pixels.
     */
    private float barStartY = 0;
    private float barParentX = 0;
    private float barMinX = 0;
    private float barMaxX = 0;
    /**
     * Set on the first press and never cleared in this class, so the geometry is measured only
     * once.
     */
    private boolean barTouched = false;
    /**
     * Time of the last compensation value sent, used to throttle values while dragging.
     */
    private long lastBarUpdateTime = 0;

    /**
     * Stores the presenter in the inherited field. No view is bound until bindViews runs, so
     * calling other methods before it would reach null fields.
     */
    public CameraControlPanel(HoverController presenter) {
        super();
        this.presenter = presenter;
    }

    @Override
    public void bindViews(BaseActivity activity) {
        super.bindViews(activity);
        leftContainer = activity.findViewById(R.id.container_left_manual);
        leftContainer.setVisibility(View.VISIBLE);

        settingContainer = activity.findViewById(R.id.container_setting_capture);
        // The settings popup consumes every touch, so taps inside it do not reach the preview or
        // gesture views beneath it.
        settingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // The presenter's own presenter is cast to PhotoMode; any other type throws
        // ClassCastException here.
        cameraController = (PhotoMode) presenter.getPresenter();

        landButton = (ImageView) leftContainer.findViewById(R.id.btn_fly_land);
        closeButton = (ImageView) leftContainer.findViewById(R.id.camera_close);
        closeButton.setOnClickListener(closeClickListener);
        shutterButton = (ImageView) leftContainer.findViewById(R.id.btn_manual_shutter);
        switchVideoButton = (ImageView) leftContainer.findViewById(R.id.btn_camera_switch_video);
        cameraSettingButton = (ImageView) leftContainer.findViewById(R.id.btn_camera_setting);
        leftBackground = leftContainer.findViewById(R.id.left_black_background);

        // The AE bar and slide are looked up in the activity, not in leftContainer. The touch
        // listener sits on the slide's parent, so a drag anywhere on that parent moves the bar.
        aeCompensationBar = (ImageView) activity.findViewById(R.id.ae_compensation_bar);
        aeCompensationSlide = (ImageView) activity.findViewById(R.id.ae_compensation_slide);
        ((View) aeCompensationSlide.getParent()).setOnTouchListener(barTouchListener);

        countdownContainer = settingContainer.findViewById(R.id.container_countdown);
        flashModeContainer = settingContainer.findViewById(R.id.container_flash_mode);
        countdown0sButton = (ImageView) settingContainer.findViewById(R.id.btn_countdown_0s);
        countdown0sText = (TextView) settingContainer.findViewById(R.id.btn_countdown_0s_text);
        countdown3sButton = (ImageView) settingContainer.findViewById(R.id.btn_countdown_3s);
        countdown3sText = (TextView) settingContainer.findViewById(R.id.btn_countdown_3s_text);
        countdown10sButton = (ImageView) settingContainer.findViewById(R.id.btn_countdown_10s);
        countdown10sText = (TextView) settingContainer.findViewById(R.id.btn_countdown_10s_text);
        flashOffButton = (ImageView) settingContainer.findViewById(R.id.btn_camera_flash_off);
        flashOffText = (TextView) settingContainer.findViewById(R.id.btn_camera_flash_off_text);
        flashOnButton = (ImageView) settingContainer.findViewById(R.id.btn_camera_flash_on);
        flashOnText = (TextView) settingContainer.findViewById(R.id.btn_camera_flash_on_text);
        flashAutoButton = (ImageView) settingContainer.findViewById(R.id.btn_camera_flash_auto);
        flashAutoText = (TextView) settingContainer.findViewById(R.id.btn_camera_flash_auto_text);

        // Every button goes to onClick below, which dispatches on view id.
        shutterButton.setOnClickListener(this);
        switchVideoButton.setOnClickListener(this);
        cameraSettingButton.setOnClickListener(this);
        countdown0sButton.setOnClickListener(this);
        countdown3sButton.setOnClickListener(this);
        countdown10sButton.setOnClickListener(this);
        flashOffButton.setOnClickListener(this);
        flashOnButton.setOnClickListener(this);
        flashAutoButton.setOnClickListener(this);
        // Registers this panel as the slider's touch callback; onTouchDown, onTap and onLongPress
        // below are its WaveListener methods.
        flySliderView.setTouchCallback(this);
    }

    /**
     * Rebuilds the screen for the current camera mode. Mode 0 gets the photo layout with flash
     * reset to 2, which is the off button in onClick; any other mode gets the video layout. The
     * controls are then redrawn and enabled again.
     */
    @Override
    public void refreshTutorialList() {
        if (presenter.getFlightStatus().getCameraMode() == 0) {
            showPhotoView();
            presenter.getDeviceSettings().setFlashMode(2);
        } else {
            showVideoView();
        }
        activityHost.updatePanelVisibility(true, false);
        presenter.getFlightStatus().setCameraMode(presenter.getFlightStatus().getCameraMode());
        // refreshControls resets the capture mode and redraws the flash and countdown buttons, so it must
        // run after the flash reset above.
        refreshControls();
        setControlsEnabled(true);
        super.refreshTutorialList();
    }

    /**
     * Closes open panels first, then enables or disables every control, including the tutorial and
     * mode lists. onClick calls it with false after a camera mode switch is accepted, and
     * refreshTutorialList calls it with true.
     */
    @Override
    public void setControlsEnabled(boolean enabled) {
        hidePanels();
        countdown0sButton.setEnabled(enabled);
        countdown3sButton.setEnabled(enabled);
        countdown10sButton.setEnabled(enabled);
        flashAutoButton.setEnabled(enabled);
        flashOffButton.setEnabled(enabled);
        flashOnButton.setEnabled(enabled);
        facingAwayButton.setEnabled(enabled);
        facingMeButton.setEnabled(enabled);
        switchVideoButton.setEnabled(enabled);
        cameraSettingButton.setEnabled(enabled);
        shutterButton.setEnabled(enabled);
        takePicturePreview.setEnabled(enabled);
        landButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        tutorialButton.setEnabled(enabled);
        switchSceneButton.setEnabled(enabled);
        tutorialPhotoList.setEnabled(enabled);
        tutorialVideoList.setEnabled(enabled);
        modesPhotoList.setEnabled(enabled);
        modesVideoList.setEnabled(enabled);

    }

    /**
     * Hiding the mode lists also closes the settings popup and any other panel through hidePanels.
     */
    @Override
    public void setModesVisible(boolean visible) {
        super.setModesVisible(visible);
        if (!visible) {
            hidePanels();
        }
    }

    /**
     * Closes the settings popup, then returns the base class result. onClick slides a list in only
     * when that result is true.
     */
    @Override
    public boolean hidePanels() {
        animateSettingPanel(false);
        return super.hidePanels();
    }

    /**
     * 触发点击事件，状态改变
     *
     * @param view 需要点击的界面view
     */
    @Override
    public void onClick(final View view) {
        // Dispatch is by view id, so the tutorial and scene buttons behave the same whether they
        // were bound from the photo controls or the video controls.
        switch (view.getId()) {
            // Each countdown choice logs analytics and stores the timer only when the value
            // changes, but it always redraws the buttons.
            case R.id.btn_countdown_0s:
                if (presenter.getFlightStatus().getCaptureTimer() != 0) {
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchCaptureDelay(presenter.getFlightStatus().getCaptureTimer(), 0);
                    presenter.getFlightStatus().setCaptureTimer(0);
                }
                refreshCountdownButtons();
                break;
            case R.id.btn_countdown_3s:
                if (presenter.getFlightStatus().getCaptureTimer() != 3) {
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchCaptureDelay(presenter.getFlightStatus().getCaptureTimer(), 3);
                    presenter.getFlightStatus().setCaptureTimer(3);
                }
                refreshCountdownButtons();
                break;
            case R.id.btn_countdown_10s:
                if (presenter.getFlightStatus().getCaptureTimer() != 10) {
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchCaptureDelay(presenter.getFlightStatus().getCaptureTimer(), 10);
                    presenter.getFlightStatus().setCaptureTimer(10);
                }
                refreshCountdownButtons();
                break;

            // Flash values are 0 auto, 1 on and 2 off. Analytics logs the old and new value on
            // every click; the setting is written and applied to the camera only when it differs
            // from the current one.
            case R.id.btn_camera_flash_off:
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchFlashState(presenter.getFlightStatus().getFlashMode(), 2);
                if (presenter.getFlightStatus().getFlashMode() != 2) {
                    presenter.getDeviceSettings().setFlashMode(2);
                    cameraController.applyFlashMode();
                }
                break;
            case R.id.btn_camera_flash_on:
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchFlashState(presenter.getFlightStatus().getFlashMode(), 1);
                if (presenter.getFlightStatus().getFlashMode() != 1) {
                    presenter.getDeviceSettings().setFlashMode(1);
                    cameraController.applyFlashMode();
                }
                break;
            case R.id.btn_camera_flash_auto:
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchFlashState(presenter.getFlightStatus().getFlashMode(), 0);
                if (presenter.getFlightStatus().getFlashMode() != 0) {
                    presenter.getDeviceSettings().setFlashMode(0);
                    cameraController.applyFlashMode();
                }
                break;

            case R.id.btn_switch_scene:
                // When either scene list is open, the click only closes panels. A list slides in
                // only if hidePanels returns true.
                if (modesPhotoBg.getVisibility() == View.VISIBLE || modesVideoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                } else {
                    if (isPhotoMode()) {
                        if (hidePanels()) {
                            slideIn(modesPhotoBg, 500);
                        }
                    } else {
                        if (hidePanels()) {
                            slideIn(modesVideoBg, 500);
                        }
                    }
                }
                break;
            // Works the same way as the scene button, but for the tutorial lists. The analytics
            // event is logged on every open attempt, even when hidePanels returned false and no
            // list slid in.
            case R.id.open_tutorial_img:
                if (tutorialPhotoBg.getVisibility() == View.VISIBLE || tutorialVideoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                } else {
                    if (isPhotoMode()) {
                        if (hidePanels()) {
                            slideIn(tutorialPhotoBg, 500);
                        }
                    } else {
                        if (hidePanels()) {
                            slideIn(tutorialVideoBg, 500);
                        }
                    }
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPreviewTutorialOpened(presenter.getFlightStatus().getSelectedFilter());
                }
                break;
            // Requests the other mode. If the presenter refuses the switch, the controls stay
            // enabled.
            case R.id.btn_camera_switch_video:
                Log.d(TAG, "Camera more button clicked");
                if (presenter.getFlightStatus().getCameraMode() == 0) {
                    if (presenter.switchCameraMode(1))
                        setControlsEnabled(false);
                } else {
                    if (presenter.switchCameraMode(0))
                        setControlsEnabled(false);
                }
                break;
            case R.id.btn_manual_shutter:
                Log.d(TAG, "Shutter button clicked");
                // Photo mode takes a picture with false; the volume key path passes true. It also
                // asks the host for its capture guide.
                if (presenter.getFlightStatus().getCameraMode() == 0) {
                    cameraController.capturePhoto(false);
                    activityHost.showCaptureGuideOnce();
                } else {
                    // In video mode the shutter starts or stops recording.
                    if (presenter.getFlightStatus().isRecording()) {
                        cameraController.stopRecording();
                    } else {
                        // Recording starts only when the gimbal mode is 5 and the status checks
                        // below pass. Otherwise an alert is shown and nothing is recorded.
                        if (presenter.getDroneLink().getSystemModelCode() != 5) {
                            activityHost.showAlert(R.string.disabled_when_camera_still);
                        } else if (com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).getHoverStatusByte() == 1
                                && com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).getHoverCheckData()[9] != 0
                                && com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).getHoverCheckData()[10] != 0) {
                            activityHost.showAlert(R.string.video_record_gimbal_error);
                        } else {
                            cameraController.startRecording();
                        }
                    }
                }
                break;
            case R.id.btn_camera_setting:
                super.hidePanels();
                // super is called so that the panel is not closed first by this class's
                // hidePanels, which would turn the toggle into a reopen. The panel opens
                // when GONE and closes when visible.
                animateSettingPanel(settingContainer.getVisibility() == View.GONE);
                break;
        }
    }

    @Override
    protected void refreshControls() {
        // The mode is reset and its recording UI refreshed before the buttons are redrawn, so they
        // show the state after the reset.
        cameraController.resetTrackMode();
        cameraController.refreshRecordingUi();
        refreshFlashButtons();
        refreshCountdownButtons();
    }

    /**
     * Marks one flash button as selected, with its selected drawable and camera_tip_bg text
     * colour, and resets the other two to their plain drawable and white text. A mode outside 0 to
     * 2 leaves all three buttons as they were.
     */
    public void refreshFlashButtons() {
        switch (presenter.getFlightStatus().getFlashMode()) {
            case 0:
                flashOffButton.setImageResource(R.drawable.btn_camera_setting_flash_off);
                flashOffText.setTextColor(context.getResources().getColor(R.color.whole_white));
                flashOnButton.setImageResource(R.drawable.btn_camera_setting_flash_on);
                flashOnText.setTextColor(context.getResources().getColor(R.color.whole_white));
                flashAutoButton.setImageResource(R.drawable.btn_camera_setting_flash_auto_selected);
                flashAutoText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
                break;
            case 1:
                flashOffButton.setImageResource(R.drawable.btn_camera_setting_flash_off);
                flashOffText.setTextColor(context.getResources().getColor(R.color.whole_white));
                flashOnButton.setImageResource(R.drawable.btn_camera_setting_flash_on_selected);
                flashOnText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
                flashAutoButton.setImageResource(R.drawable.btn_camera_setting_flash_auto);
                flashAutoText.setTextColor(context.getResources().getColor(R.color.whole_white));
                break;
            case 2:
                flashOffButton.setImageResource(R.drawable.btn_camera_setting_flash_off_selected);
                flashOffText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
                flashOnButton.setImageResource(R.drawable.btn_camera_setting_flash_on);
                flashOnText.setTextColor(context.getResources().getColor(R.color.whole_white));
                flashAutoButton.setImageResource(R.drawable.btn_camera_setting_flash_auto);
                flashAutoText.setTextColor(context.getResources().getColor(R.color.whole_white));
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same selection scheme for the 0, 3 and 10 second timers. Any other timer value
     * leaves the buttons unchanged.
     */
    private void refreshCountdownButtons() {
        if (presenter.getFlightStatus().getCaptureTimer() == 0) {
            countdown0sButton.setImageResource(R.drawable.btn_camera_setting_countdown_0s_selected);
            countdown0sText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
            countdown3sButton.setImageResource(R.drawable.btn_camera_setting_countdown_3s);
            countdown3sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown10sButton.setImageResource(R.drawable.btn_camera_setting_countdown_10s);
            countdown10sText.setTextColor(context.getResources().getColor(R.color.whole_white));
        } else if (presenter.getFlightStatus().getCaptureTimer() == 3) {
            countdown0sButton.setImageResource(R.drawable.btn_camera_setting_countdown_0s);
            countdown0sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown3sButton.setImageResource(R.drawable.btn_camera_setting_countdown_3s_selected);
            countdown3sText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
            countdown10sButton.setImageResource(R.drawable.btn_camera_setting_countdown_10s);
            countdown10sText.setTextColor(context.getResources().getColor(R.color.whole_white));
        } else if (presenter.getFlightStatus().getCaptureTimer() == 10) {
            countdown0sButton.setImageResource(R.drawable.btn_camera_setting_countdown_0s);
            countdown0sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown3sButton.setImageResource(R.drawable.btn_camera_setting_countdown_3s);
            countdown3sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown10sButton.setImageResource(R.drawable.btn_camera_setting_countdown_10s_selected);
            countdown10sText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
        }
    }

    /**
     * TIMER_ICONS must hold at least 10 entries, because countdown 10 reads index 9.
     */
    @Override
    public void showCaptureTimer(int countdown) {
        // A value of 0 hides the timer icon. TIMER_ICONS starts at 1 second, so countdown 3 uses
        // entry 2. Values below 0 or above 10 show the icon with whatever image it already had.
        captureTimerImage.setVisibility((countdown == 0) ? View.GONE : View.VISIBLE);
        if (countdown > 0 && countdown <= 10) {
            captureTimerImage.setImageResource(CameraCaptureView.TIMER_ICONS[countdown - 1]);
        }
    }

    /**
     * Volume keys act as a shutter only when the camera mode equals
     * CameraSettings.binaryValues[0]. In any other mode they are left unhandled and false is
     * returned.
     */
    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (presenter.getFlightStatus().getCameraMode() == CameraSettings.binaryValues[0]) {
                    cameraController.capturePhoto(true);
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /**
     * Reports the volume key release as handled under the same condition as the press, without
     * acting, so a consumed press is not followed by an unconsumed release.
     */
    @Override
    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (presenter.getFlightStatus().getCameraMode() == CameraSettings.binaryValues[0]) {
                    handled = true;
                }
                break;
        }
        return handled;
    }

    /**
     * Opens or closes the settings popup based on its visibility. Visibility changes at once, and
     * a 300 ms scale animation pivoting on the left edge at 60% of the height plays over it. A
     * request that matches the current state, or a panel that is INVISIBLE, changes nothing beyond
     * the flash call.
     */
    public void animateSettingPanel(boolean show) {
        // applyFlashMode runs on every call, including when the panel is already in the requested
        // state.
        cameraController.applyFlashMode();
        // Any running scale is cleared first, so a quick reopen or reclose does not run two
        // animations on the panel.
        if (settingContainer.getAnimation() != null) {
            settingContainer.clearAnimation();
        }
        if (show && (settingContainer.getVisibility() == View.GONE)) {
            settingContainer.setVisibility(View.VISIBLE);
            ScaleAnimation expandAnim = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.6f);
            expandAnim.setDuration(300);
            settingContainer.startAnimation(expandAnim);
        }
        if (!show && (settingContainer.getVisibility() == View.VISIBLE)) {
            settingContainer.setVisibility(View.GONE);
            ScaleAnimation shrinkAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.6f);
            shrinkAnim.setDuration(300);
            settingContainer.startAnimation(shrinkAnim);
        }
    }

    /**
     * Only in video mode, where the mode equals binaryValues[1], does it update the shutter icon,
     * record time, switch button and blinking dot. In any other mode it only hides the record
     * time.
     */
    public void setRecording(boolean recording) {
        if (presenter.getFlightStatus().getCameraMode() == CameraSettings.binaryValues[1]) {
            shutterButton.setImageResource(
                    (recording) ? R.drawable.btn_camera_stop_record : R.drawable.btn_shutter_video);
            videoRecordingTime.setVisibility((recording) ? View.VISIBLE : View.GONE);
            // The photo/video switch is hidden while recording, so it cannot be tapped until
            // recording stops.
            switchVideoButton.setVisibility((recording) ? View.GONE : View.VISIBLE);
            if (recording) {
                startBlink(recordingDotImage, 1000);
            } else {
                recordingDotImage.clearAnimation();
                // Stopping resets the time text, so the next recording starts from 00:00 on
                // screen.
                recordingTimeText.setText("00:00");
            }
        } else {
            videoRecordingTime.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the string as given; the caller formats it.
     */
    public void setRecordTime(String secondsStr) {
        recordingTimeText.setText(secondsStr);
    }

    /**
     * Lays out photo mode. It rebinds the tutorial and scene buttons, slides the camera controls
     * and the left panel in, and shrinks the preview into the gap between them.
     */
    private void showPhotoView() {
        // Each right panel has its own tutorial and scene buttons with the same ids, so these
        // fields are pointed at the photo copies and given this click listener.
        tutorialButton = (ImageView) rightControlCamera.findViewById(R.id.open_tutorial_img);
        tutorialButton.setOnClickListener(this);
        switchSceneButton = (ImageView) rightControlCamera.findViewById(R.id.btn_switch_scene);
        switchSceneButton.setOnClickListener(this);

        shutterButton.setImageResource(R.drawable.btn_shutter_photo);
        switchVideoButton.setImageResource(R.mipmap.n5_btn_camera_swich_video);

        // Restores the black background that showVideoView replaces with the video image.
        leftContainer.setBackgroundColor(activityHost.getContext().getResources().getColor(R.color.whole_black));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        //在某个控件左边
        params.addRule(RelativeLayout.LEFT_OF, R.id.right_list_photo);
        videoContainer.setLayoutParams(params);
        rightControlCamera.setVisibility(View.VISIBLE);
        rightControlVideo.setVisibility(View.GONE);
        // The right controls start one width off screen and slide in over 240 ms. When the slide
        // ends, the preview is anchored to the left of right_control.
        rightControlCamera.setTranslationX(rightControlCamera.getWidth());
        rightControlCamera.animate().translationX(0).setDuration(240).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rightControlCamera.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.right_control);
                previewContainer.setLayoutParams(params);
            }
        }).start();
        leftContainer.setVisibility(View.VISIBLE);
        // The left panel starts shifted left by its own width before it slides to 0.
        leftContainer.setTranslationX(-leftContainer.getWidth());

        leftContainer.animate().translationX(0).setDuration(240).setStartDelay(0).
                setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        leftContainer.setTranslationX(0);
                    }
                }).start();
        Log.d(TAG, "show view animation：" + previewContainer.getWidth() + ", "
                + leftContainer.getWidth() + ", " + rightControlCamera.getWidth());
        // The preview animation runs only when all three views have a width. If any width is 0, it
        // is skipped, and only the right panel's end listener changes the preview's rules.
        if (previewContainer.getWidth() != 0 && leftContainer.getWidth() != 0 && rightControlCamera.getWidth() != 0) {
            // The preview shrinks about its centre to fit the gap between the two panels and
            // shifts by half their width difference. Example: preview 1920, left 240 and right 320
            // give scale 1360/1920, about 0.708, and shift (240-320)/2 = -40. That puts the centre
            // at 920, midway between 240 and 1600.
            float scale = 1.0f * (previewContainer.getWidth() - leftContainer.getWidth() - rightControlCamera.getWidth())
                    / previewContainer.getWidth();
            previewContainer.setScaleX(1);
            previewContainer.setTranslationX(0);
            previewContainer.animate().translationX((leftContainer.getWidth() - rightControlCamera.getWidth()) / 2)
                    .scaleX(scale)
                    .setDuration(240).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // Scale and shift are reset when the layout rules are applied, so the rules,
                    // not the transform, hold the final position.
                    previewContainer.setTranslationX(0);
                    previewContainer.setScaleX(1);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.right_control);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.left_control);
                    previewContainer.setLayoutParams(params);
                }
            }).start();
        }
        // Photo mode listens for slider touches and shows the countdown options. The flash options
        // appear only when BaseApplication.loggingEnabled is false.
        flySliderView.setListenTouch(true);
        countdownContainer.setVisibility(View.VISIBLE);
        if (!BaseApplication.loggingEnabled) {
            flashModeContainer.setVisibility(View.VISIBLE);
        }
        videoRecordingTime.setVisibility(View.GONE);
    }


    /**
     * Reverses showPhotoView. It points the buttons at the video copies, slides the camera
     * controls and the left panel out, and stretches the preview back to full width.
     */
    private void showVideoView() {
        tutorialButton = (ImageView) rightControlVideo.findViewById(R.id.open_tutorial_img);
        tutorialButton.setOnClickListener(this);
        switchSceneButton = (ImageView) rightControlVideo.findViewById(R.id.btn_switch_scene);
        switchSceneButton.setOnClickListener(this);

        shutterButton.setImageResource(R.drawable.btn_shutter_video);
        switchVideoButton.setImageResource(R.mipmap.n5_btn_camera_swich_photo);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        //在某个控件左边
        params.addRule(RelativeLayout.LEFT_OF, R.id.right_list_video);
        videoContainer.setLayoutParams(params);
        rightControlCamera.setTranslationX(0);
        // The right camera controls slide out by their own width. When the slide ends, they are
        // hidden, the video controls are shown, and the preview's LEFT_OF rule is removed.
        rightControlCamera.animate().translationX(rightControlCamera.getWidth()).setDuration(240).setStartDelay(0).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rightControlCamera.setVisibility(View.GONE);
                rightControlCamera.setVisibility(View.GONE);
                rightControlVideo.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
                params.removeRule(RelativeLayout.LEFT_OF);
                previewContainer.setLayoutParams(params);
            }
        }).start();
        leftContainer.setTranslationX(0);
        Log.e(TAG, "showVideoView: mLeftContainer");
        // The left panel slides off to the left, then takes the video background and returns to
        // translation 0, so it reappears in place with the new background.
        leftContainer.animate().translationX(-leftContainer.getWidth()).setDuration(240).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                leftContainer.setBackgroundResource(R.mipmap.n5_bg_camera_video);
                leftContainer.setTranslationX(0);
            }
        }).start();
        Log.d(TAG, "show view animation：" + previewContainer.getWidth() + ", "
                + leftContainer.getWidth() + ", " + rightControlCamera.getWidth());
        if (previewContainer.getWidth() != 0 && leftContainer.getWidth() != 0 && rightControlCamera.getWidth() != 0) {
            // Scale and shift undo the photo layout. Example: preview 1360, left 240 and right 320
            // give scale 1920/1360, about 1.41, and shift -(240-320)/2 = 40, which moves the
            // centre from 920 to 960.
            float scale = 1.0f * (previewContainer.getWidth() + leftContainer.getWidth() + rightControlCamera.getWidth())
                    / previewContainer.getWidth();
            previewContainer.setScaleX(1);
            previewContainer.setTranslationX(0);

            previewContainer.animate()
                    .translationX(-(leftContainer.getWidth() - rightControlCamera.getWidth()) / 2)
                    .scaleX(scale)
                    .setDuration(240).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // After the transform is reset, both side rules are removed so the preview
                    // spans the full width.
                    previewContainer.setTranslationX(0);
                    previewContainer.setScaleX(1);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
                    params.removeRule(RelativeLayout.LEFT_OF);
                    params.removeRule(RelativeLayout.RIGHT_OF);
                    previewContainer.setLayoutParams(params);
                }
            }).start();
        }
        // Brings the shutter icon and record time in line with any recording already in progress.
        setRecording(presenter.getFlightStatus().isRecording());
        // Video mode hides the exposure lock and focus frame, turns off slider touch listening,
        // and hides the countdown and flash options.
        aeLockContainer.setVisibility(View.GONE);
        aeTouchFrame.setVisibility(View.GONE);
        flySliderView.setListenTouch(false);
        countdownContainer.setVisibility(View.GONE);
        flashModeContainer.setVisibility(View.GONE);
    }

    /**
     * 显示对焦框，对焦位置animation
     */
    public void showTouchFocus(boolean singleTap, float xRate, float yRate) {

        // The frame is a square 20% of the preview height, centred on the point given as fractions
        // of the preview size. Example: preview 1000 by 600 with rates 0.5 and 0.25 gives size 120
        // and top-left corner 440, 90.
        aeTouchFrame.setVisibility(View.VISIBLE);
        int previewWidth = previewContainer.getWidth();
        int previewHeight = previewContainer.getHeight();
        int size = (int) (previewHeight * 0.2f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) aeTouchFrame.getLayoutParams();
        params.width = size;
        params.height = params.width;
        aeTouchFrame.setLayoutParams(params);
        // The pressed state marks a single tap, and only a single tap shows the AE compensation
        // slider.
        aeTouchFrame.setPressed(singleTap);
        float x = previewWidth * xRate - size / 2;
        float y = previewHeight * yRate - size / 2;
        aeTouchFrame.setX(x);
        aeTouchFrame.setY(y);
        setAeCompensationVisible(singleTap);
        // The zoom pivot is the touch point in preview pixels.
        animateFocus(previewWidth * xRate, previewHeight * yRate);
    }

    public void hideFocusIndicator() {
        aeTouchFrame.setVisibility(View.GONE);
    }

    /**
     * Centres the frame using its current size, unlike showTouchFocus, which resizes it. The
     * halves use integer division.
     */
    public void centerFocus() {
        aeTouchFrame.setVisibility(View.VISIBLE);
        float x = previewContainer.getWidth() / 2 - aeTouchFrame.getWidth() / 2;
        float y = previewContainer.getHeight() / 2 - aeTouchFrame.getHeight() / 2;
        aeTouchFrame.setX(x);
        aeTouchFrame.setY(y);
        animateFocus(previewContainer.getWidth() / 2, previewContainer.getHeight() / 2);
    }

    /**
     * Shrinks the frame from twice its size to normal in 120 ms, pivoting at the given pixel
     * position.
     */
    private void animateFocus(float x, float y) {
        ScaleAnimation scaleAnim = new ScaleAnimation(2, 1.0f, 2, 1.0f, x, y);
        scaleAnim.setDuration(120);
        aeTouchFrame.startAnimation(scaleAnim);
    }

    /**
     * Touch-down needs no response; only completed taps and long presses act.
     */
    @Override
    public void onTouchDown() {

    }

    /**
     * If the photo modes list, the photo tutorial list or the settings popup is open, a tap only
     * closes panels and sets no exposure point. Otherwise point[0] and point[1] go to setAeTouch
     * with lock false, so point must hold at least two values.
     */
    @Override
    public void onTap(float[] point) {
        if (modesPhotoBg.getVisibility() == View.VISIBLE
                || tutorialPhotoBg.getVisibility() == View.VISIBLE
                || settingContainer.getVisibility() == View.VISIBLE) {
            hidePanels();
            return;
        }
        cameraController.setAeTouch(false, point[0], point[1]);
        AnalyticsEvents.logPhotoTouchAe();
    }

    /**
     * Uses the same guard as onTap, but sets the point with lock true and logs it as an exposure
     * lock.
     */
    @Override
    public void onLongPress(float[] point) {
        if (modesPhotoBg.getVisibility() == View.VISIBLE
                || tutorialPhotoBg.getVisibility() == View.VISIBLE
                || settingContainer.getVisibility() == View.VISIBLE) {
            hidePanels();
            return;
        }
        cameraController.setAeTouch(true, point[0], point[1]);
        AnalyticsEvents.logPhotoExposureLock();
    }

    /**
     * The bar is recentred only after its first press, because barMinX, barMaxX, barParentX and
     * barStartY are measured then; before that press they are all 0.
     */
    public void setAeCompensationVisible(boolean visible) {
        aeLockContainer.setVisibility((visible) ? View.VISIBLE : View.GONE);
        if (visible && barTouched) {
            //补偿滑块回到中间位置
            aeCompensationBar.setX((barMinX + barMaxX) / 2 - barParentX);
            aeCompensationBar.setY(barStartY);
        }
    }

    private void startBlink(View view, int duration) {
        // Alpha swings between 0.01 and 1 and reverses forever, so one full dim-and-back cycle
        // takes twice the duration. It runs until setRecording clears it.
        AlphaAnimation blink = new AlphaAnimation(0.01f, 1.0f);
        blink.setDuration(duration);
        blink.setRepeatCount(Animation.INFINITE);
        blink.setRepeatMode(Animation.REVERSE);
        view.startAnimation(blink);
    }

    /**
     * Drags the AE compensation bar along the slide and turns its position into a compensation
     * value. It returns true for every event, so the parent keeps receiving the rest of the
     * gesture.
     */
    private View.OnTouchListener barTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Geometry is captured on the first press only, in screen pixels: the parent's
                    // left edge, and a range of half the slide width on either side of the bar's
                    // screen x at that moment. Later presses reuse these values.
                    if (!barTouched) {
                        barStartY = aeCompensationBar.getY();
                        int[] xy = new int[2];
                        ((ViewGroup) aeCompensationBar.getParent()).getLocationOnScreen(xy);
                        barParentX = xy[0];
                        aeCompensationBar.getLocationOnScreen(xy);
                        barMinX = xy[0] - (aeCompensationSlide.getWidth() / 2);
                        barMaxX = xy[0] + (aeCompensationSlide.getWidth() / 2);
                        barTouched = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Raw x is clamped to the range and converted to parent coordinates. y stays
                    // fixed, so the bar moves only horizontally.
                    float x = event.getRawX();
                    if (x < barMinX) x = barMinX;
                    if (x > barMaxX) x = barMaxX;
                    aeCompensationBar.setX(x - barParentX);
                    aeCompensationBar.setY(barStartY);
                    // While dragging, a value is sent at most every 250 ms. Releasing always sends
                    // one, so the final position is never dropped.
                    long thisTime = System.currentTimeMillis();
                    if ((thisTime - lastBarUpdateTime > 250) || (MotionEvent.ACTION_UP == action)) {
                        // Example: a slide width of 400 with the bar at screen x 500 gives a range
                        // of 300 to 700. A finger at 600 yields 300*200/400 - 100 = 50, and the
                        // two ends yield -100 and 100.
                        int compensation = (int) ((x - barMinX) * 200 / (barMaxX - barMinX)) - 100;
                        cameraController.setAeCompensation(compensation);//补偿值为-100~100之间，中间值为0
                        lastBarUpdateTime = thisTime;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Only in camera mode 0 does it change the flash options, showing them when loggingEnabled is
     * false and hiding them otherwise. In other modes their visibility is left as it is.
     */
    public void refreshFlashVisibility() {
        if(presenter.getFlightStatus().getCameraMode() == 0) {
            if(!BaseApplication.loggingEnabled) {
                flashModeContainer.setVisibility(View.VISIBLE);
            } else {
                flashModeContainer.setVisibility(View.GONE);
            }
        }
    }
}
