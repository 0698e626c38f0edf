/*
 * Runs the photo-capture screen. bindViews wires views from the activity layout and takes a
 * DroneMessageHandler from the presenter, so it must run before anything else. Clicks, volume keys
 * and slider gestures are then sent to that handler. The capture delay of 0, 3 or 10 seconds is
 * stored in the presenter's flight status. Each delay button writes it there, and
 * refreshCaptureIcon and updateCountdownSelection repaint from the stored value. Taps and long
 * presses set exposure points, a drag on the compensation track becomes a value from -100 to 100,
 * and the assistant buttons call onAutoPathMode with 1, 2 or 3.
 */
package com.galriro.hover.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.BaseApplication;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.control.support.DroneMessageHandler;
import com.galriro.hover.view.HoverMainView;
import com.galriro.hover.view.widget.WaveListener;

/**
 * 相机拍摄视图
 *
 */

public class CameraCaptureView extends HoverMainView implements View.OnClickListener,
        WaveListener {

    private static final String TAG = CameraCaptureView.class.getSimpleName();

    /**
     * The left-panel button that opens the delay popup. Its image and the countdownText colour
     * show the stored delay.
     */
    private ImageView countdownIcon;
    private TextView countdownText;
    /**
     * The popup that offers the 0, 3 and 10 second choices. Its visibility is changed only through
     * animateCaptureDelay, and while it is visible onTap and onLongPress close panels instead of
     * setting exposure.
     */
    private View captureDelayContainer;
    private ImageView countdown0sIcon;
    private TextView countdown0sText;
    private ImageView countdown3sIcon;
    private TextView countdown3sText;
    private ImageView countdown10sIcon;
    private TextView countdown10sText;
    /**
     * The draggable bar and the track it slides on. The touch listener is attached to the slide's
     * parent, not to either of these views.
     */
    private ImageView aeCompensationBar = null;
    private ImageView aeCompensationSlide = null;
    /**
     * Slider geometry, read on the first ACTION_DOWN and then reused. touchStartY is the bar's Y,
     * screenOriginX is the screen X of the bar's parent, and minTouchX and maxTouchX are the raw
     * screen limits half a slide width either side of the bar.
     */
    private float touchStartY = 0;
    private float screenOriginX = 0;
    private float minTouchX = 0;
    private float maxTouchX = 0;
    /**
     * Until this is set, setAeCompensationVisible leaves the bar where it is, because the geometry
     * fields are still zero.
     */
    private boolean touchInitialized = false;
    /**
     * Time of the last compensation value sent. It limits moves to one send per 250 ms.
     */
    private long lastUpdateTime = 0;

    /**
     * Cast from presenter.getPresenter() in bindViews. Every capture, exposure and auto-path
     * command goes through it.
     */
    private DroneMessageHandler controller;

    /**
     * Set only by updateAssistantState when stop is true. While it is false, calls with stop false
     * are ignored.
     */
    private boolean assistantEnabled;


    /**
     * The confirm and cancel dialogs for the photo assistant, and the two back buttons that take
     * turns being shown.
     */
    private View confirmLayout;
    private View cancelLayout;
    private View backContainer;
    private View backStopContainer;


    /**
     * Stores only the presenter. Views are looked up later in bindViews.
     */
    public CameraCaptureView(HoverController presenter) {
        this.presenter = presenter;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bindViews(BaseActivity activity) {
        super.bindViews(activity);
        leftContainer = activity.findViewById(R.id.left_control_camera);
        leftBackground = leftContainer.findViewById(R.id.left_black_background);
        aeCompensationBar = activity.findViewById(R.id.ae_compensation_bar);
        aeCompensationSlide = activity.findViewById(R.id.ae_compensation_slide);
        ((View) aeCompensationSlide.getParent()).setOnTouchListener(touchListener);


        shutterButton = leftContainer.findViewById(R.id.btn_camera_shutter);
        controller = (DroneMessageHandler) presenter.getPresenter();
        landButton = leftContainer.findViewById(R.id.btn_fly_land);
        closeButton = leftContainer.findViewById(R.id.camera_close);

        closeButton.setOnClickListener(closeClickListener);

        captureDelayContainer = activity.findViewById(R.id.container_capture_delay);
        // Consumes every touch on the popup so it does not reach the preview behind it.
        captureDelayContainer.setOnTouchListener((v, event) -> true);
        countdownIcon = leftContainer.findViewById(R.id.camera_capture_countdown);
        countdownIcon.setOnClickListener(this);
        countdownText = activity.findViewById(R.id.tv_countDown);

        countdownText.setText(R.string.camera_left_timer);
        countdown0sIcon = captureDelayContainer.findViewById(R.id.btn_countdown_0s);
        countdown0sText = captureDelayContainer.findViewById(R.id.btn_countdown_0s_text);
        countdown3sIcon = captureDelayContainer.findViewById(R.id.btn_countdown_3s);
        countdown3sText = captureDelayContainer.findViewById(R.id.btn_countdown_3s_text);
        countdown10sIcon = captureDelayContainer.findViewById(R.id.btn_countdown_10s);
        countdown10sText = captureDelayContainer.findViewById(R.id.btn_countdown_10s_text);

        countdown0sIcon.setOnClickListener(this);
        countdown3sIcon.setOnClickListener(this);
        countdown10sIcon.setOnClickListener(this);

        tutorialButton = rightControlCamera.findViewById(R.id.open_tutorial_img);
        tutorialButton.setOnClickListener(this);
        switchSceneButton = rightControlCamera.findViewById(R.id.btn_switch_scene);
        switchSceneButton.setOnClickListener(this);

        // Tap and long-press gestures from the slider view arrive at onTap and onLongPress below.
        flySliderView.setTouchCallback(this);


        // Yes and no on both dialogs go through onClick.
        confirmLayout = activity.findViewById(R.id.layout_assistant_confirm);
        activity.findViewById(R.id.btn_assistant_confirm_yes).setOnClickListener(this);
        activity.findViewById(R.id.btn_assistant_confirm_no).setOnClickListener(this);

        cancelLayout = activity.findViewById(R.id.layout_assistant_cancel);
        activity.findViewById(R.id.btn_assistant_cancel_yes).setOnClickListener(this);
        activity.findViewById(R.id.btn_assistant_cancel_no).setOnClickListener(this);

        // Only one of the back and back-stop buttons is shown at a time. cancel_yes swaps in the
        // stop button, and a tap on stop swaps the back button in again.
        backContainer = activity.findViewById(R.id.container_assistant_back_btn);
        backContainer.setOnClickListener(this);

        backStopContainer = activity.findViewById(R.id.container_assistant_back_stop_btn);
        backStopContainer.setOnClickListener(this);

    }


    @Override
    public void setMode(int mode) {
        // currentMode selects the analytics mode and the one-time hint in showTrackingResult.
        // enterMode2 is requested only when the controller reports the feature as supported.
        currentMode = mode;
        if (controller.isFeatureSupported()) {
            controller.enterMode2();
        }
    }

    @Override
    public void refreshTutorialList() {
        super.refreshTutorialList();

        // Fits the preview between the left and right control columns.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.right_control);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.left_control);
        previewContainer.setLayoutParams(layoutParams);

        // Slides the right panel in from one panel width offscreen to 0 over 240 ms. Both listener
        // callbacks do nothing.
        rightControlCamera.setTranslationX(rightControlCamera.getWidth());
        rightControlCamera.animate().translationX(0).setDuration(240)
                .setStartDelay(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator anim) {
            }

            @Override
            public void onAnimationEnd(Animator anim) {
            }
        }).start();

        rightControlCamera.setVisibility(View.VISIBLE);
        leftContainer.setVisibility(View.VISIBLE);
        // The shutter gets its listener here, not in bindViews, so it does nothing until this
        // method has run.
        shutterButton.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParamsVideo = (RelativeLayout.LayoutParams) videoContainer
                .getLayoutParams();
        layoutParamsVideo.addRule(RelativeLayout.LEFT_OF, R.id.right_list_photo);
        videoContainer.setLayoutParams(layoutParamsVideo);

        flySliderView.setListenTouch(true);

        // refreshControls only refreshes the delay icon here, and setControlsEnabled(true) re-enables the
        // capture controls.
        refreshControls();
        setControlsEnabled(true);
        // The recording timer is hidden because this screen takes photos.
        videoRecordingTime.setVisibility(View.GONE);
        activityHost.updatePanelVisibility(true, false);
    }

    @Override
    public void showCaptureTimer(int countdown) {
        // Countdown 0 hides the timer badge. Countdowns 1 to 10 pick TIMER_ICONS[countdown - 1], so
        // 3 uses the third icon. Any other value shows the badge with the icon it already had.
        captureTimerImage.setVisibility(countdown == 0 ? View.GONE : View.VISIBLE);
        if (countdown > 0 && countdown <= 10) {
            captureTimerImage.setImageResource(TIMER_ICONS[countdown - 1]);
        }
    }


    /**
     * 音量键监听
     */
    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // Either volume key starts a capture with true, where the shutter button passes false.
        // Returning true consumes the key so the system volume does not change.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                controller.startCapture(true);
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        // Key release is consumed as well, so the volume keys never reach the system while this
        // view handles them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Only opens the cancel dialog. The return request is sent from
            // btn_assistant_cancel_yes.
            case R.id.container_assistant_back_btn:
                cancelLayout.setVisibility(View.VISIBLE);
                break;

            // Sends auto-path mode 3, shows the back button again, turns tracking off, restores
            // the panels and logs the back result as false.
            case R.id.container_assistant_back_stop_btn:
                controller.onAutoPathMode(3);
                backStopContainer.setVisibility(View.GONE);
                backContainer.setVisibility(View.VISIBLE);
                presenter.getFlightStatus().setTrackingEnabled(false);
                restoreCameraState();
                HoverAnalytics.getInstance(context).onPhotoAssistantBackResult(false, currentMode);
                break;

            case R.id.btn_switch_scene:
                // This acts as a toggle. An open scene panel just closes. Otherwise the other
                // panels close first, and this one slides in only if hidePanels() returned
                // true.
                if (modesPhotoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                } else if (hidePanels()) {
                    slideIn(modesPhotoBg, 500);
                }
                break;


            case R.id.btn_assistant_cancel_no:
                cancelLayout.setVisibility(View.GONE);
                break;

            // Sends mode 2 and shows the stop button in place of back, so the next tap there goes
            // to the container_assistant_back_stop_btn case.
            case R.id.btn_assistant_cancel_yes:
                controller.onAutoPathMode(2);
                cancelLayout.setVisibility(View.GONE);
                backContainer.setVisibility(View.GONE);
                backStopContainer.setVisibility(View.VISIBLE);
                HoverAnalytics.getInstance(context).onPhotoAssistantBackStart(currentMode);
                break;

            // Mode 1 starts the assistant after the user confirms.
            case R.id.btn_assistant_confirm_yes:
                controller.onAutoPathMode(1);
                confirmLayout.setVisibility(View.GONE);
                HoverAnalytics.getInstance(context).onPhotoAssistantStart(currentMode);
                break;
            // Declining closes the dialog and stops the auto path instead of sending a mode.
            case R.id.btn_assistant_confirm_no:
                confirmLayout.setVisibility(View.GONE);
                controller.stopAutoPath();
                break;

            // Same toggle as btn_switch_scene. Opening also logs the selected filter.
            case R.id.open_tutorial_img:
                if (tutorialPhotoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                } else if (hidePanels()) {
                    slideIn(tutorialPhotoBg, 500);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPreviewTutorialOpened(presenter.getFlightStatus().getSelectedFilter());
                }
                break;
            // super.hidePanels is used here because this class's hidePanels would close the popup
            // first. The popup would then always read GONE and reopen, so it could never be
            // toggled shut. With the base call, a second tap sees VISIBLE and passes false.
            case R.id.camera_capture_countdown:
                super.hidePanels();
                animateCaptureDelay(captureDelayContainer.getVisibility() == View.GONE);
                updateCountdownSelection();
                refreshCaptureIcon();
                break;
            // The three delay buttons log a change only when the value differs, passing old and
            // new, as in 3 to 0. They then repaint the panel icon and the popup choices and close
            // the popup through hidePanels.
            case R.id.btn_countdown_0s:
                if (presenter.getFlightStatus().getCaptureTimer() != 0) {
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchCaptureDelay(presenter.getFlightStatus().getCaptureTimer(), 0);
                    presenter.getFlightStatus().setCaptureTimer(0);
                }
                updateCountdownSelection();
                refreshCaptureIcon();
                // 关闭倒计时图层
                hidePanels();
                break;
            case R.id.btn_countdown_3s:
                if (presenter.getFlightStatus().getCaptureTimer() != 3) {
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchCaptureDelay(presenter.getFlightStatus().getCaptureTimer(), 3);
                    presenter.getFlightStatus().setCaptureTimer(3);
                }
                updateCountdownSelection();
                refreshCaptureIcon();
                // 关闭倒计时图层
                hidePanels();
                break;
            case R.id.btn_countdown_10s:
                if (presenter.getFlightStatus().getCaptureTimer() != 10) {
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchCaptureDelay(presenter.getFlightStatus().getCaptureTimer(), 10);
                    presenter.getFlightStatus().setCaptureTimer(10);
                }
                updateCountdownSelection();
                refreshCaptureIcon();
                // 关闭倒计时图层
                hidePanels();
                break;
            case R.id.btn_camera_shutter:
                Log.d(TAG, "Shutter button clicked");
                controller.startCapture(false);
                activityHost.showCaptureGuideOnce();
                break;


        }
    }

    @Override
    public void setModesVisible(boolean visible) {
        // Hiding the modes also closes the delay popup and other panels. Showing them does nothing
        // more.
        super.setModesVisible(visible);
        if (!visible) {
            hidePanels();
        }
    }

    @Override
    public boolean hidePanels() {
        animateCaptureDelay(false);
        return super.hidePanels();
    }

    /**
     * A delay other than 0, 3 or 10 leaves the icon and colour unchanged. The text is white for 0
     * and camera_tip_bg for the other two.
     */
    private void updateCaptureIcon(int delay) {
        switch (delay) {
            case 0:
                countdownIcon.setImageResource(R.drawable.btn_camera_capture_0s);
                countdownText.setTextColor(context.getResources().getColor(R.color.whole_white));
                break;
            case 3:
                countdownIcon.setImageResource(R.drawable.btn_camera_capture_3s);
                countdownText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
                break;
            case 10:
                countdownIcon.setImageResource(R.drawable.btn_camera_capture_10s);
                countdownText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
                break;
        }
    }

    /**
     * Clearing any animation still running stops an earlier scale from finishing over the new
     * state.
     */
    private void animateCaptureDelay(boolean show) {
        // 清除未结束的动画
        if (captureDelayContainer.getAnimation() != null) {
            captureDelayContainer.clearAnimation();
        }
        // Acts only on a real change, so asking to show a visible popup or hide a gone one does
        // nothing. Visibility is set before the animation starts, so getVisibility already reports
        // the target. The pivot is the left edge at 60% of the popup's height.
        if (show && (captureDelayContainer.getVisibility() == View.GONE)) {
            // 显示倒计时图层
            captureDelayContainer.setVisibility(View.VISIBLE);
            ScaleAnimation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.6f);
            animation.setDuration(300);
            captureDelayContainer.startAnimation(animation);
        }
        if (!show && (captureDelayContainer.getVisibility() == View.VISIBLE)) {
            // 隐藏倒计时图层
            captureDelayContainer.setVisibility(View.GONE);
            ScaleAnimation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.6f);
            animation.setDuration(300);
            captureDelayContainer.startAnimation(animation);
        }
    }


    @Override
    protected void refreshControls() {
        // For this view, refreshing controls means only the delay icon.
        refreshCaptureIcon();
    }

    /**
     * Reads the stored delay and passes it on only when it is 0, 3 or 10. Any other value leaves
     * the icon as it was.
     */
    public void refreshCaptureIcon() {
        if (presenter.getFlightStatus().getCaptureTimer() == 0) {
            updateCaptureIcon(0);
        } else if (presenter.getFlightStatus().getCaptureTimer() == 3) {
            updateCaptureIcon(3);
        } else if (presenter.getFlightStatus().getCaptureTimer() == 10) {
            updateCaptureIcon(10);
        }
    }

    /**
     * Highlights exactly one of the three choices with its selected image and camera_tip_bg text,
     * and resets the other two to white. A stored value other than 0, 3 or 10 changes nothing.
     */
    private void updateCountdownSelection() {
        if (presenter.getFlightStatus().getCaptureTimer() == 0) {
            countdown0sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_0s_selected);
            countdown0sText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
            countdown3sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_3s);
            countdown3sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown10sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_10s);
            countdown10sText.setTextColor(context.getResources().getColor(R.color.whole_white));

        } else if (presenter.getFlightStatus().getCaptureTimer() == 3) {
            countdown0sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_0s);
            countdown0sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown3sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_3s_selected);
            countdown3sText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
            countdown10sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_10s);
            countdown10sText.setTextColor(context.getResources().getColor(R.color.whole_white));
        } else if (presenter.getFlightStatus().getCaptureTimer() == 10) {
            countdown0sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_0s);
            countdown0sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown3sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_3s);
            countdown3sText.setTextColor(context.getResources().getColor(R.color.whole_white));
            countdown10sIcon.setImageResource(R.drawable.btn_camera_setting_countdown_10s_selected);
            countdown10sText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
        }
    }

    /**
     * The frame's side is 20% of the preview height and it is centred on the given fractions. With
     * a 1600 x 1000 preview and xPercent 0.5, size is 200 and x = 800 - 100 = 700.
     */
    public void showExposureAt(boolean show, float xPercent, float yPercent) {
        aeTouchFrame.setVisibility(View.VISIBLE);
        int containerW = previewContainer.getWidth();
        int containerH = previewContainer.getHeight();
        float calSize = 0.2f;
        int size = (int) (containerH * calSize);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) aeTouchFrame.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = layoutParams.width;
        aeTouchFrame.setLayoutParams(layoutParams);

        // The pressed state marks a long-press lock, because show is the same flag that controls
        // the compensation bar.
        aeTouchFrame.setPressed(show);

        float x = containerW * xPercent - size / 2;
        float y = containerH * yPercent - size / 2;
        aeTouchFrame.setX(x);
        aeTouchFrame.setY(y);
        setAeCompensationVisible(show);
        // The pivot passed is the touch point in preview pixels. animateExposureScale turns it
        // into an offset inside the frame.
        animateExposureScale(containerW * xPercent, containerH * yPercent);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // Panels are closed first so none stay open while controls are off. The shutter and the
        // preview thumbnail switch clickable, and the other controls switch enabled.
        hidePanels();
        landButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        shutterButton.setClickable(enabled);
        takePicturePreview.setClickable(enabled);
        modesPhotoBg.setEnabled(enabled);
        tutorialPhotoBg.setEnabled(enabled);
        tutorialButton.setEnabled(enabled);
        switchSceneButton.setEnabled(enabled);
        countdownIcon.setEnabled(enabled);
    }

    public void hideExposureIndicator() {
        aeTouchFrame.setVisibility(View.GONE);
    }

    /**
     * 更新AE区域为屏幕中心
     */
    public void showExposureAtCenter() {
        // Centres the frame at its current size. Unlike showExposureAt, it does not resize the
        // frame.
        aeTouchFrame.setVisibility(View.VISIBLE);
        aeTouchFrame.setX(previewContainer.getWidth() / 2 - aeTouchFrame.getWidth() / 2);
        aeTouchFrame.setY(previewContainer.getHeight() / 2 - aeTouchFrame.getHeight() / 2);
        animateExposureScale(previewContainer.getWidth() / 2, previewContainer.getHeight() / 2);
    }

    /**
     * 对焦框scale动画
     */
    private void animateExposureScale(float x, float y) {
        // Shrinks from double size to normal over 120 ms. The pivot is absolute pixels from the
        // frame's left and top, so x minus the frame's X gives the focus point inside the frame.
        // From showExposureAt that is size / 2.
        Animation animation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f,
                x - aeTouchFrame.getX(), y - aeTouchFrame.getY());
        animation.setDuration(120);
        aeTouchFrame.startAnimation(animation);
    }

    @Override
    public void onTap(float[] point) {
        // Gestures adjust exposure only when no panel or delay popup is open. Otherwise the
        // gesture just closes them. point must hold at least two entries.
        if (modesPhotoBg.getVisibility() != View.VISIBLE
                && tutorialPhotoBg.getVisibility() != View.VISIBLE
                && captureDelayContainer.getVisibility() != View.VISIBLE) {
            // false marks a plain tap here, and onLongPress passes true for a lock.
            controller.setAeTouch(false, point[0], point[1]);
            AnalyticsEvents.logPhotoTouchAe();
        } else {
            hidePanels();
        }
    }

    @Override
    public void onLongPress(float[] point) {
        // Same gating as onTap, but this passes true to setAeTouch and logs an exposure-lock
        // event.
        if (modesPhotoBg.getVisibility() != View.VISIBLE
                && tutorialPhotoBg.getVisibility() != View.VISIBLE
                && captureDelayContainer.getVisibility() != View.VISIBLE) {
            controller.setAeTouch(true, point[0], point[1]);
            AnalyticsEvents.logPhotoExposureLock();
        } else {
            hidePanels();
        }
    }

    @Override
    public void onTouchDown() {
    }

    /**
     * Repositioning needs the geometry from a first drag. The midpoint of minTouchX and maxTouchX
     * is the bar's original screen X, so subtracting screenOriginX puts the bar back at its
     * starting spot inside its parent.
     */
    public void setAeCompensationVisible(boolean visible) {
        aeLockContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && touchInitialized) {
            aeCompensationBar.setX((minTouchX + maxTouchX) / 2 - screenOriginX);
            aeCompensationBar.setY(touchStartY);
        }
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        // The assistant overlay is hidden while video is paused.
        assistantDetectView.setVisibility(View.GONE);

    }

    public void restoreCameraState() {
        activityHost.updatePanelVisibility(true, false);

    }

    /**
     * Shows the hint once per mode for modes 1 and 2, then clears the static flag so it stays
     * hidden afterwards.
     */
    public void showTrackingResult(PayloadParser holder, boolean noResult) {
        if (!noResult && holder != null && holder.getItemCount() > 0) {
            if (currentMode == 1 && HoverController.flags[1]) {
                popMessageContainer.setVisibility(View.VISIBLE);
                popMessageText.setText(R.string.tap_to_enable_photo_assistant);
                HoverController.flags[1] = false;
            } else if (currentMode == 2 && HoverController.flags[2]) {
                popMessageContainer.setVisibility(View.VISIBLE);
                popMessageText.setText(R.string.tap_to_enable_photo_assistant);
                HoverController.flags[2] = false;
            }
        }
        // Both branches copy 8 bytes starting at offset 7 of the holder's data, so that data must
        // be at least 15 bytes long.
        byte[] trackData = new byte[8];
        int number = 1;
        int itemCount = holder.getItemCount();
        byte[] data = holder.getData();
        // With no result, the overlay is drawn only within 500 ms of the last received frame,
        // for a single target. Otherwise every item is passed.
        if (noResult) {
            if (Math.abs(System.currentTimeMillis() - presenter.getLastReceiveTime()) > 500) {
                return;
            }
            System.arraycopy(data, 7, trackData, 0, 8);
        } else {
            System.arraycopy(data, 7, trackData, 0, 8);
            number = itemCount;
        }
        // The overlay is placed over the preview with offsets from the left panel and right panel
        // widths, and is mirrored when the camera is flipped.
        assistantDetectView.setVisibility(View.VISIBLE);
        assistantDetectView.setParentView(previewContainer);
        assistantDetectView.setSizeAndOffset(0, leftContainer.getWidth(), rightControlCamera.getWidth());
        assistantDetectView.setMirror(presenter.getFlightStatus().isCameraFlip());
        assistantDetectView.setTracking(noResult);
        assistantDetectView.setDetections(holder, number, trackData);
        // Forces a redraw so the new detections show straight away.
        previewContainer.invalidate();
    }

    /**
     * The confirm dialog replaces any hint bubble that is showing.
     */
    public void showAssistantConfirm() {
        confirmLayout.setVisibility(View.VISIBLE);
        if (popMessageContainer.getVisibility() == View.VISIBLE) {
            popMessageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With stop true, the flag is recorded and the back button replaces the stop button. With stop
     * false and the stored flag false, the method returns and nothing changes.
     */
    public void updateAssistantState(boolean assistantEnabled, boolean stop) {
        if (stop) {
            this.assistantEnabled = assistantEnabled;
            backContainer.setVisibility(View.VISIBLE);
            backStopContainer.setVisibility(View.GONE);
        } else {
            if (!this.assistantEnabled) return;
        }
        // Uses the parameter, not the field. With stop false this is reached only when the field
        // is already true.
        assistantControlBack.setVisibility(assistantEnabled ? View.VISIBLE : View.GONE);
    }

    public void setYawEnabled(boolean enabled) {
        if (flySliderView != null) {
            flySliderView.setYawEnable(enabled);
        }
    }


    /**
     * Turns a horizontal drag on the track into exposure compensation. The bar's Y stays fixed at
     * touchStartY.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Geometry is read once, on the first press, and later layout changes are not
                // picked up.
                if (!touchInitialized) {
                    touchStartY = aeCompensationBar.getY();
                    int[] position = new int[2];
                    ((ViewGroup) aeCompensationBar.getParent()).getLocationOnScreen(position);
                    screenOriginX = position[0];

                    aeCompensationBar.getLocationOnScreen(position);
                    minTouchX = position[0] - aeCompensationSlide.getWidth() / 2;
                    maxTouchX = position[0] + aeCompensationSlide.getWidth() / 2;
                    touchInitialized = true;
                }
            } else if (MotionEvent.ACTION_MOVE == action || MotionEvent.ACTION_UP == action) {
                // The raw screen X is clamped to the track, then converted to the parent's
                // coordinates for setX.
                float x = motionEvent.getRawX();
                if (x < minTouchX) x = minTouchX;
                if (x > maxTouchX) x = maxTouchX;
                aeCompensationBar.setX(x - screenOriginX);
                aeCompensationBar.setY(touchStartY);
                long now = System.currentTimeMillis();
                // Moves send at most every 250 ms, and release always sends so the final position
                // is applied.
                if (now - lastUpdateTime > 250 || MotionEvent.ACTION_UP == action) {
                    // Maps the clamped X to -100..100. With min 100, max 300 and x 250, (150 * 200
                    // / 200) - 100 gives 50. The left end gives -100 and the right end gives 100.
                    int offset = (int) ((x - minTouchX) * 2 * 100 / (maxTouchX - minTouchX)) - 100;
                    controller.setAeCompensation(offset);
                    lastUpdateTime = now;
                }
            }
            // Returning true keeps MOVE and UP events coming to this listener.
            return true;
        }
    };

    /**
     * Ten badges for countdowns 1 to 10, indexed by countdown - 1 in showCaptureTimer.
     */
    public static final int[] TIMER_ICONS = {
            R.mipmap.pic_camera_timer_1, R.mipmap.pic_camera_timer_2, R.mipmap
            .pic_camera_timer_3, R.mipmap.pic_camera_timer_4, R.mipmap.pic_camera_timer_5, R.mipmap
            .pic_camera_timer_6, R.mipmap.pic_camera_timer_7, R.mipmap.pic_camera_timer_8, R
            .mipmap.pic_camera_timer_9, R.mipmap.pic_camera_timer_10};
}
