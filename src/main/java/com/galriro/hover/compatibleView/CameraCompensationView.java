/*
 * Camera-mode screen that binds the capture controls and turns taps, long presses, volume keys and
 * slider drags into calls on CameraCompensationPresenter. It also draws what that presenter
 * reports back. bindViews must run first: it looks up the views and takes the presenter from the
 * HoverController. Touches on the preview send a point as fractions of the preview size, and the
 * presenter answers through showFocus, hideFocus and centerFocus once the drone replies. The
 * exposure slider measures its bounds on the first press and maps drag position to a compensation
 * value from -100 to 100, while the countdown setting lives in the flight status and toggles
 * between 0 and 3 seconds.
 */
package com.galriro.hover.compatibleView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.view.HoverMainView;
import com.galriro.hover.view.widget.WaveListener;

public class CameraCompensationView extends HoverMainView implements View.OnClickListener, WaveListener {
    public static final String TAG = CameraCompensationView.class.getSimpleName();
    /**
     * Icons for countdowns 1 to 5, indexed by countdown minus one in showCaptureTimer.
     */
    public static final int[] TIMER_ICON_RES = new int[] {
            R.mipmap.pic_camera_timer_1,
            R.mipmap.pic_camera_timer_2,
            R.mipmap.pic_camera_timer_3,
            R.mipmap.pic_camera_timer_4,
            R.mipmap.pic_camera_timer_5,
    };
    private ImageView captureCountdownView;
    private TextView countdownText;
    /**
     * Same object as presenter.getPresenter(), cast once in bindViews so the mode-specific methods
     * are reachable.
     */
    private CameraCompensationPresenter controller;

    private View updateCautionView;

    public CameraCompensationView(HoverController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bindViews(BaseActivity activity) {
        super.bindViews(activity);

        leftContainer = activity.findViewById(R.id.left_control_camera);
        leftBackground = leftContainer.findViewById(R.id.left_black_background);
        aeCompensationBar = (ImageView) activity.findViewById(R.id.ae_compensation_bar);
        aeCompensationSlide = (ImageView) activity.findViewById(R.id.ae_compensation_slide);
        ((View) aeCompensationSlide.getParent()).setOnTouchListener(aeTouchListener);
        shutterButton = (ImageView) leftContainer.findViewById(R.id.btn_camera_shutter);
        // Requires the HoverController's presenter to be a CameraCompensationPresenter; the cast
        // throws otherwise.
        controller = (CameraCompensationPresenter) presenter.getPresenter();

        landButton = (ImageView) leftContainer.findViewById(R.id.btn_fly_land);

        closeButton = (ImageView) leftContainer.findViewById(R.id.camera_close);
        closeButton.setOnClickListener(closeClickListener);

        captureCountdownView = (ImageView) leftContainer.findViewById(R.id.camera_capture_countdown);
        captureCountdownView.setOnClickListener(this);

        tutorialButton = (ImageView) rightControlCamera.findViewById(R.id.open_tutorial_img);
        tutorialButton.setOnClickListener(this);
        switchSceneButton = (ImageView) rightControlCamera.findViewById(R.id.btn_switch_scene);
        switchSceneButton.setOnClickListener(this);

        flySliderView.setTouchCallback(this);

        // The modes and tutorial entries of the right control are hidden in this mode.
        rightControlCamera.findViewById(R.id.btn_camera_right_modes).setVisibility(View.GONE);
        rightControlCamera.findViewById(R.id.btn_camera_right_tutorial).setVisibility(View.GONE);

        updateCautionView = activity.findViewById(R.id.container_update_caution);
        // Starts visible; setAeBarVisible hides it while exposure is locked.
        updateCautionView.setVisibility(View.VISIBLE);

        countdownText = (TextView) activity.findViewById(R.id.tv_countDown);
    }

    @Override
    public void refreshTutorialList() {
        super.refreshTutorialList();
        RelativeLayout.LayoutParams previewlayoutCameraParams = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        previewlayoutCameraParams.addRule(RelativeLayout.LEFT_OF, R.id.right_control);
        previewlayoutCameraParams.addRule(RelativeLayout.RIGHT_OF, R.id.left_control);
        previewContainer.setLayoutParams(previewlayoutCameraParams);

        // Places the right control off to the right by its own width and slides it back to 0 over
        // 240 ms; the listener callbacks do nothing.
        rightControlCamera.setTranslationX(rightControlCamera.getWidth());
        rightControlCamera.animate()
                .translationX(0f)
                .setDuration(240)
                .setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                })
                .start();

        rightControlCamera.setVisibility(View.VISIBLE);
        leftContainer.setVisibility(View.VISIBLE);
        // The shutter listener is attached here rather than in bindViews, so shutter clicks reach
        // onClick only after this method has run.
        shutterButton.setOnClickListener(this);

        RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        vlp.addRule(RelativeLayout.LEFT_OF, R.id.right_list_photo);
        videoContainer.setLayoutParams(vlp);

        flySliderView.setListenTouch(true);

        // Refreshes the countdown icon. setControlsEnabled(true) re-enables the controls that
        // takePhoto disabled.
        refreshControls();
        setControlsEnabled(true);
        videoRecordingTime.setVisibility(View.GONE);
        activityHost.updatePanelVisibility(true, false);
    }

    @Override
    public void showCaptureTimer(int countdown) {
        // Countdown 0 hides the timer icon, and countdowns 1..5 map to TIMER_ICON_RES[countdown - 1],
        // e.g. 3 uses pic_camera_timer_3. Any other value leaves the icon visible with its previous
        // image.
        captureTimerImage.setVisibility(countdown == 0 ? View.GONE : View.VISIBLE);
        if (countdown > 0 && countdown <= TIMER_ICON_RES.length) {
            captureTimerImage.setImageResource(TIMER_ICON_RES[countdown - 1]);
        }
    }

    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // Both volume keys act as a shutter on key down; other keys return false so the caller
        // handles them.
        boolean consumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                controller.takePhoto(true);
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    @Override
    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        // Volume key-ups are consumed as well, so neither half of the press is passed on.
        boolean consumed;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switch_scene:
                // Tapping the button of an open panel closes it. Otherwise the panel slides in
                // only when hidePanels returns true.
                if (modesPhotoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                } else if (hidePanels()) {
                    slideIn(modesPhotoBg, 500);
                }
                break;
            case R.id.open_tutorial_img:
                if (tutorialPhotoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                } else if (hidePanels()) {
                    slideIn(tutorialPhotoBg, 500);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext())
                            .onPreviewTutorialOpened(presenter.getFlightStatus().getSelectedFilter());
                }
                break;

            case R.id.btn_camera_shutter:
                Log.d(TAG, "Shutter button clicked");
                activityHost.showCaptureGuideOnce();
                controller.takePhoto(false);
                break;
            // Toggles the stored timer between 0 and 3 seconds; any other stored value is left
            // unchanged and the button keeps its image.
            case R.id.camera_capture_countdown:
                Log.e(TAG, "onClick: " + presenter.getFlightStatus().getCaptureTimer());
                if (presenter.getFlightStatus().getCaptureTimer() == 0) {
                    presenter.getFlightStatus().setCaptureTimer(3);
                    showCountdown(3);
                } else if (presenter.getFlightStatus().getCaptureTimer() == 3) {
                    presenter.getFlightStatus().setCaptureTimer(0);
                    showCountdown(0);
                }
                break;
        }
    }

    /**
     * Only 0 and 3 have an image and label; any other value leaves the button and text as they
     * were.
     */
    private void showCountdown(int countDownTimeSec) {
        switch (countDownTimeSec) {
            case 0:
                captureCountdownView.setImageResource(R.drawable.btn_camera_capture_0s);
                countdownText.setTextColor(context.getResources().getColor(R.color.whole_white));
                countdownText.setText(R.string.camera_left_timer);
                break;
            case 3:
                captureCountdownView.setImageResource(R.drawable.btn_camera_capture_3s);
                countdownText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));
                countdownText.setText("3s");
                break;
        }
    }

    @Override
    protected void refreshControls() {
        updateCountdownView();
    }

    @Override
    public void setMode(int mode) {
        currentMode = mode;
    }

    /**
     * Same rule as the countdown button: only timers of 0 or 3 redraw it.
     */
    public void updateCountdownView() {
        if (presenter
                .getFlightStatus().getCaptureTimer() == 0) {
            showCountdown(0);
        } else if (presenter
                .getFlightStatus().getCaptureTimer() == 3) {
            showCountdown(3);
        }
    }

    /**
     * x and y are fractions of the preview size. The square frame is 20% of the preview height and
     * centred on the point, e.g. a 1000 by 500 preview with x 0.5 and y 0.2 gives a 100-pixel
     * frame at left 450 and top 50. A locked frame shows in the pressed state and brings up the
     * exposure bar.
     */
    public void showFocus(boolean locked, float x, float y) {
        aeTouchFrame.setVisibility(View.VISIBLE);
        int previewWidth = previewContainer.getWidth();
        int previewHeight = previewContainer.getHeight();
        int frameSize = (int) (previewHeight * 0.2f);
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)
                aeTouchFrame.getLayoutParams();
        frameParams.width = frameSize;
        frameParams.height = frameParams.width;
        aeTouchFrame.setLayoutParams(frameParams);
        aeTouchFrame.setPressed(locked);

        // frameSize / 2 is integer division, so an odd size loses half a pixel.
        float top = previewHeight * y - frameSize / 2;
        float left = previewWidth * x - frameSize / 2;
        aeTouchFrame.setX(left);
        aeTouchFrame.setY(top);

        setAeBarVisible(locked);
        animateFocus(previewWidth * x, previewHeight * y);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // Enabling or disabling also closes any open panel.
        hidePanels();
        landButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        // The shutter and preview take-picture views are toggled by clickability, not by enabled
        // state.
        shutterButton.setClickable(enabled);
        takePicturePreview.setClickable(enabled);
        modesPhotoBg.setEnabled(enabled);
        tutorialPhotoBg.setEnabled(enabled);
        tutorialButton.setEnabled(enabled);
        switchSceneButton.setEnabled(enabled);
    }

    public void hideFocus() {
        aeTouchFrame.setVisibility(View.GONE);
    }

    /**
     * Uses the frame's current width and height, so it centres at the size last set by showFocus;
     * all divisions are integer.
     */
    public void centerFocus() {
        aeTouchFrame.setVisibility(View.VISIBLE);
        aeTouchFrame.setX(previewContainer.getWidth() / 2 - aeTouchFrame.getWidth() / 2);
        aeTouchFrame.setY(previewContainer.getHeight() / 2 - aeTouchFrame.getHeight() / 2);
        animateFocus(previewContainer.getWidth() / 2, previewContainer.getHeight() / 2);
    }

    // exposure compensation slider
    private ImageView aeCompensationBar = null;
    private ImageView aeCompensationSlide = null;
    /**
     * Slider geometry measured on the first ACTION_DOWN. barY is the bar's layout Y and barScreenX
     * the parent's screen X. barMinX and barMaxX lie half the slide width either side of the bar's
     * screen X.
     */
    private float barY = 0;
    private float barScreenX = 0;
    private float barMinX = 0;
    private float barMaxX = 0;
    private boolean barInitialized = false;
    /**
     * Time the last compensation was sent, used to limit drag updates to one per 250 ms.
     */
    private long lastSlideTime = 0;

    private void animateFocus(float x, float y) {
        // Shrinks the frame from double size to normal in 120 ms, pivoting on the touch point
        // relative to the frame's top-left corner.
        ScaleAnimation scaleAnimation = new ScaleAnimation(2, 1, 2, 1,
                x - aeTouchFrame.getX(), y - aeTouchFrame.getY());
        scaleAnimation.setDuration(120);

        aeTouchFrame.startAnimation(scaleAnimation);
    }

    @Override
    public void onTap(float[] point) {
        // A touch while a panel is open only closes the panel. Otherwise the point is sent
        // unlocked; onLongPress sends it locked.
        if (modesPhotoBg.getVisibility() == View.VISIBLE ||
                tutorialPhotoBg.getVisibility() == View.VISIBLE) {
            hidePanels();
        } else {
            controller.setTouchFocus(false, point[0], point[1]);
            AnalyticsEvents.logPhotoTouchAe();
        }
    }

    @Override
    public void onLongPress(float[] point) {
        if (modesPhotoBg.getVisibility() == View.VISIBLE ||
                tutorialPhotoBg.getVisibility() == View.VISIBLE) {
            hidePanels();
        } else {
            controller.setTouchFocus(true, point[0], point[1]);
            AnalyticsEvents.logPhotoExposureLock();
        }
    }

    @Override
    public void onTouchDown() {
    }

    private View.OnTouchListener aeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int act = event.getAction();
            if (act == MotionEvent.ACTION_DOWN) {
                // Bounds are measured once and then reused, so later layout changes do not move
                // them.
                if (!barInitialized) {
                    barY = aeCompensationBar.getY();
                    int location[] = new int[2];
                    ((ViewGroup) aeCompensationBar.getParent())
                            .getLocationOnScreen(location);
                    barScreenX = location[0];
                    aeCompensationBar.getLocationOnScreen(location);
                    barMinX = location[0] - aeCompensationSlide.getWidth() / 2;
                    barMaxX = location[0] + aeCompensationSlide.getWidth() / 2;
                    barInitialized = true;
                }
            } else if (MotionEvent.ACTION_MOVE == act || MotionEvent.ACTION_UP == act) {
                // Raw screen X is clamped to the bar bounds, then made relative to the parent for
                // setX; the bar's Y is pinned to its measured value.
                float x = event.getRawX();
                if (x < barMinX) x = barMinX;
                if (x > barMaxX) x = barMaxX;
                aeCompensationBar.setX(x - barScreenX);
                aeCompensationBar.setY(barY);

                long now = System.currentTimeMillis();
                // A drag sends at most once every 250 ms, but ACTION_UP always sends so the final
                // position reaches the drone.
                if (now - lastSlideTime > 250 || MotionEvent.ACTION_UP == act) {
                    float p = x - barMinX;
                    // Maps the clamped position linearly onto -100 to 100, e.g. with a 200-pixel
                    // span, x 50 pixels in gives 50*200/200 - 100 = -50 and the midpoint gives 0.
                    int compensation = (int) (p * 200 / (barMaxX - barMinX)) - 100;
                    controller.setExposure(compensation);
                    lastSlideTime = now;
                }
            }
            // Returns true for every event, so this listener keeps receiving the rest of the
            // gesture after ACTION_DOWN.
            return true;
        }
    };

    public void setAeBarVisible(boolean locked) {
        aeLockContainer.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (locked && barInitialized) {
            // On lock the bar returns to the span midpoint, which maps to compensation 0; before
            // the first press the bounds are unmeasured and the bar stays where it is.
            aeCompensationBar.setX((barMinX + barMaxX) / 2 - barScreenX);
            aeCompensationBar.setY(barY);
        }
        updateCautionView.setVisibility(locked ? View.GONE : View.VISIBLE);
    }

}
