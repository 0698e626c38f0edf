/*
 * Drives the in-flight camera panel. It shows or hides the spin/orbit start button for the current
 * mode, sends taps and volume keys to the VideoMode presenter, and redraws the button icon and
 * label from the flight status. It also shows one-line tips in the pop-message area, the recording
 * timer and blinking dot, the capture countdown, and the face-detection overlay. bindViews must
 * run first because it fills the view fields and videoMode that every other method uses. Mode
 * numbers come from setMode into currentMode, and most methods branch on them.
 */
package com.galriro.hover.view.impl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.tutorial.CameraSettings;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.control.support.VideoMode;
import com.galriro.hover.view.HoverMainView;
import com.galriro.hover.view.widget.WaveListener;
import com.galriro.hover.view.widget.WaveView;

public class SpinOrbitPanel extends HoverMainView implements View.OnClickListener, WaveListener {

    private final String TAG = SpinOrbitPanel.class.getSimpleName();
    private ImageView spinButton;
    private ImageView captureTimerImage2;
    private TextView startStopLabel;
    /**
     * Set only by setOwnerMode and read by refreshOwnerState.
     */
    private boolean trackingActive;
    /**
     * Default shared preferences; here they only hold the "key_first_time_to_orbit" flag that
     * gates the orbit wave hint.
     */
    private SharedPreferences prefs;
    private VideoMode videoMode;

    public SpinOrbitPanel(HoverController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void bindViews(BaseActivity baseActivity) {
        super.bindViews(baseActivity);
        // The presenter's inner presenter is cast to VideoMode, so a presenter of any other type
        // fails here with a ClassCastException.
        videoMode = (VideoMode) presenter.getPresenter();
        leftContainer = baseActivity.findViewById(R.id.container_left_running);
        spinButton = (ImageView) leftContainer.findViewById(R.id.start_spin_or_orbit);
        startStopLabel = (TextView) leftContainer.findViewById(R.id.text_start_or_stop);
        spinButton.setOnClickListener(this);
        captureTimerImage2 = (ImageView) baseActivity.findViewById(R.id.image_capture_timer);
        landButton = (ImageView) leftContainer.findViewById(R.id.btn_fly_land);
        closeButton = (ImageView) leftContainer.findViewById(R.id.camera_close);
        closeButton.setOnClickListener(closeClickListener);
        tutorialButton = (ImageView) rightControlVideo.findViewById(R.id.open_tutorial_img);
        tutorialButton.setOnClickListener(this);
        switchSceneButton = (ImageView) rightControlVideo.findViewById(R.id.btn_switch_scene);
        switchSceneButton.setOnClickListener(this);
        waveView = (WaveView) leftContainer.findViewById(R.id.wave_view);
        // The wave radius is given in dp and converted, so the hint keeps the same physical size
        // across screen densities.
        waveView.setMaxWaveRadius(CommonUtils.dipToPx(context, 55f));
        // The wave hint stays hidden until refreshOrbitButton decides to show it.
        waveView.setVisibility(View.GONE);
        flySliderView.setTouchCallback(this);
        // Preferences are loaded here, so refreshOrbitButton relies on bindViews having run.
        prefs = PreferenceManager.getDefaultSharedPreferences(activityHost.getContext());
    }

    @Override
    public void setMode(int mode) {
        // currentMode is stored before the switch, so refreshSpinButton, refreshOrbitButton and
        // onClick see the new mode even for values the switch ignores.
        currentMode = mode;
        // Modes 3, 4 and 129 hide and disable the button, and modes 5 and 6 show it. Any other
        // value leaves its visibility as it was, but applyTrackMode still runs.
        switch (mode) {
            case 3:
            case 4:
                setSpinButtonVisible(false);
                break;
            case 6:
            case 5:
                setSpinButtonVisible(true);
                break;
            case 129:
                setSpinButtonVisible(false);
                break;
        }
        videoMode.applyTrackMode();
    }

    private void setSpinButtonVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the left column
        // does not shift when the button hides.
        spinButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        spinButton.setEnabled(visible);
        startStopLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void refreshTutorialList() {
        super.refreshTutorialList();
        // Dropping the LEFT_OF and RIGHT_OF rules frees the preview from anchoring to its
        // neighbours. The video container is then pinned left of the right-hand list.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        params.removeRule(RelativeLayout.LEFT_OF);
        params.removeRule(RelativeLayout.RIGHT_OF);
        leftContainer.setVisibility(View.VISIBLE);
        rightControlVideo.setVisibility(View.VISIBLE);
        params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.right_list_video);
        videoContainer.setLayoutParams(params);
        activityHost.updatePanelVisibility(true, false);
        // refreshControls refreshes the orbit button and resumes the presenter. setControlsEnabled(true)
        // then enables every control.
        refreshControls();
        setControlsEnabled(true);
    }

    public void setYawEnabled(boolean yawEnabled) {
        if (flySliderView != null) {
            flySliderView.setYawEnable(yawEnabled);
        }
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // Any open slide panel is closed first, so enabling or disabling never leaves a panel
        // showing over locked controls.
        hidePanels();
        landButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        tutorialButton.setEnabled(enabled);
        switchSceneButton.setEnabled(enabled);
        spinButton.setEnabled(enabled);
    }

    public void setOwnerMode(boolean ownerMode) {
        trackingActive = ownerMode;
        // The flag is kept locally and also pushed to the shared flight status, so both stay in
        // step.
        presenter.getFlightStatus().setTrackingEnabled(ownerMode);
    }

    public void refreshOwnerState(boolean capturing, boolean locked) {
        if (trackingActive) {
            activityHost.updatePanelVisibility(true, false);
        } else if (capturing || presenter.getFlightStatus().isSpinning() || locked) {
            activityHost.updatePanelVisibility(true, false);
        } else {
            activityHost.updatePanelVisibility(true, false);
        }
    }

    @Override
    protected void refreshControls() {
        refreshOrbitButton();
        videoMode.refreshRecordingUi();
    }

    @Override
    public void showCaptureTimer(int countdown) {
        // A countdown of 0 hides the timer. Values 1 to 5 pick TIMER_ICONS[countdown - 1], so 3
        // shows index 2. Other non-zero values show the timer but keep whatever image it had.
        captureTimerImage2.setVisibility(countdown == 0 ? View.GONE : View.VISIBLE);
        if (countdown > 0 && countdown <= 5) {
            captureTimerImage2.setImageResource(CameraCaptureView.TIMER_ICONS[countdown - 1]);
        }
    }

    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // Volume keys act as a shutter only when filter 129 is selected and recording is on. In
        // every other case the event is passed back unhandled.
        if (presenter.getFlightStatus().getSelectedFilter() != 129 || !presenter.getFlightStatus().isRecording()) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                videoMode.capturePhoto();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        // The matching key-up is consumed under the same condition as key-down, so releasing a
        // volume key used as a shutter is also swallowed.
        if (presenter.getFlightStatus().getSelectedFilter() != 129 || !presenter.getFlightStatus().isRecording()) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_switch_scene:
                // Tapping the button of an open panel closes it. Otherwise the panel opens only
                // when hidePanels() returns true.
                if (modesVideoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                    break;
                }
                if (hidePanels()) {
                    slideIn(modesVideoBg, 500);
                }
                break;
            case R.id.open_tutorial_img:
                // Same toggle rule as the scene panel. Opening the tutorial also logs the selected
                // filter to analytics.
                if (tutorialVideoBg.getVisibility() == View.VISIBLE) {
                    hidePanels();
                    break;
                }
                if (hidePanels()) {
                    slideIn(tutorialVideoBg, 500);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPreviewTutorialOpened(presenter.getFlightStatus().getSelectedFilter());
                }
                break;
            case R.id.start_spin_or_orbit:
                switch (currentMode) {
                    // Orbit only works while flying (system model 5). While orbiting, a tap stops the orbit
                    // and returns to plain tracking. When not recording, a tap shows the orbit
                    // tip. While recording without orbiting, a tap starts the orbit.
                    case 5:
                        if (presenter.getDroneLink().getSystemModelCode() != 5) {
                            activityHost.showAlert(R.string.disabled_when_camera_still);
                        } else if (!presenter.getFlightStatus().isRecording() || presenter.getFlightStatus().isOrbiting()) {
                            if (presenter.getFlightStatus().isOrbiting()) {
                                videoMode.stopOrbit();
                                videoMode.resetTrack();
                                videoMode.stopRecording();
                            } else if (!presenter.getFlightStatus().isRecording()) {
                                popMessageContainer.setVisibility(View.VISIBLE);
                                popMessageText.setText(R.string.camera_orbit_tip);
                            }
                        } else {
                            videoMode.startOrbit();
                        }
                        break;
                    case 6:
                        if (presenter.getDroneLink().getSystemModelCode() != 5) {
                            activityHost.showAlert(R.string.disabled_when_camera_still);
                        } else {
                            // Spin toggles on isSpinning. refreshSpinButton later redraws the icon and label
                            // to match.
                            if (presenter.getFlightStatus().isSpinning()) {
                                videoMode.stopSpin();
                            } else {
                                videoMode.startSpin();
                            }
                        }
                        break;
                    // In mode 129 the button only opens owner mode, and only on system model 5. It
                    // never closes owner mode.
                    case 129:
                        if (presenter.getDroneLink().getSystemModelCode() != 5) {
                            activityHost.showAlert(R.string.disabled_when_camera_still);
                        } else {
                            videoMode.setOwnerModeOpen(true);
                        }
                        break;
                }
            default:
                break;
        }
    }

    @Override
    public void refreshSpinButton() {
        // Only mode 6 redraws here. Orbit mode 5 is drawn by refreshOrbitButton, which calls this
        // afterwards.
        switch (currentMode) {
            case 6:
                spinButton.setImageResource(presenter.getFlightStatus().isSpinning() ? R.drawable.camera_btn_stop : R.drawable.camera_btn_start);
                startStopLabel.setText(presenter.getFlightStatus().isSpinning() ? R.string.extractor_stop : R.string.extractor_start);
                break;
        }
    }

    @Override
    public void onTap(float[] point) {
    }

    @Override
    public void onLongPress(float[] point) {
    }

    @Override
    public void onTouchDown() {
        // Any touch-down on the fly slider closes open slide panels.
        hidePanels();
    }

    public void showRestartAlert(boolean show) {
        // Acts only with filter 129 selected. The restart text is set even when hiding, which
        // leaves it as the last message.
        if (presenter.getFlightStatus().getSelectedFilter() == 129) {
            popMessageContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            popMessageText.setText(R.string.alert_restart_ownermode);
        }
    }

    public void showTrackAgainAlert(boolean show) {
        if (show) {
            popMessageContainer.setVisibility(View.VISIBLE);
            popMessageText.setText(R.string.alert_track_again);
        } else if (popMessageText.getText().toString().equals(context.getString(R.string.alert_track_again))) {
            popMessageContainer.setVisibility(View.GONE);
        }
    }

    public void setTimerVisible(boolean visible) {
        // The elapsed-time view shows only when the camera mode equals
        // CameraSettings.binaryValues[1]; otherwise it stays hidden. The dot still blinks either
        // way.
        if (presenter.getFlightStatus().getCameraMode() == CameraSettings.binaryValues[1]) {
            videoRecordingTime.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            videoRecordingTime.setVisibility(View.GONE);
        }
        if (visible) {
            startBlink(recordingDotImage, 1000);
        } else {
            recordingDotImage.clearAnimation();
            // Stopping clears the blink and resets the text to "00:00", so the next recording
            // starts from zero.
            recordingTimeText.setText("00:00");
        }
    }

    public void setTimeText(String timeText) {
        recordingTimeText.setText(timeText);
    }

    public void refreshOrbitButton() {
        // Three orbit-mode states. Orbiting shows the stop icon. Recording but not orbiting shows
        // start plus the wave hint. Not recording shows the grey shutter. Outside mode 5 none of
        // these branches apply.
        if (currentMode == 5 && presenter.getFlightStatus().isRecording() && presenter.getFlightStatus().isOrbiting()) {
            spinButton.setImageResource(R.drawable.camera_btn_stop);
            startStopLabel.setText(R.string.extractor_stop);
            waveView.setVisibility(View.GONE);
            waveView.stopWave();
            // The first time orbiting is drawn, the flag is stored as false. From then on the
            // start-state wave hint is never made visible again.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("key_first_time_to_orbit", false);
            edit.apply();
        } else if (currentMode == 5 && presenter.getFlightStatus().isRecording()) {
            spinButton.setImageResource(R.drawable.camera_btn_start);
            startStopLabel.setText(R.string.extractor_start);
            // The wave is started even when the flag keeps it hidden, and it is only stopped by
            // the other two branches.
            if (prefs.getBoolean("key_first_time_to_orbit", true)) {
                waveView.setVisibility(View.VISIBLE);
            }
            waveView.startWave();
        } else if (currentMode == 5 && !presenter.getFlightStatus().isRecording()) {
            spinButton.setImageResource(R.mipmap.n5_shutter_camera_start_grey);
            startStopLabel.setText(R.string.extractor_start);
            waveView.setVisibility(View.GONE);
            waveView.stopWave();
        }
        // Runs in every mode, so a mode-6 spin button is redrawn too.
        refreshSpinButton();
    }

    public void hideFollowTip() {
        // Dismisses only the follow tip, and only in modes 3 and 4, leaving other pop-up messages
        // untouched.
        if ((currentMode == 3 || currentMode == 4) && popMessageContainer.getVisibility() == View.VISIBLE && popMessageText.getText().toString().equals(context.getString(R.string.tap_yellow_box_to_enable_follow))) {
            popMessageContainer.setVisibility(View.GONE);
        }
    }

    public void resetStartButton(boolean enabled) {
        spinButton.setEnabled(enabled);
        spinButton.setImageResource(R.drawable.camera_btn_start);
        // Disabling hides the button and label but keeps their space (INVISIBLE). Both are reset
        // to the start icon and text either way.
        spinButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        startStopLabel.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        startStopLabel.setText(R.string.extractor_start);
    }

    public void showTarget(PayloadParser payloadParser, boolean tracking) {
        // The follow tip appears only when not tracking and the parser has at least one item.
        // HoverController.flags[3] or [4] is cleared after showing, so each mode shows it once per
        // flag reset.
        if (!(tracking || payloadParser == null || payloadParser.getItemCount() <= 0)) {
            if (currentMode == 3 && HoverController.flags[3]) {
                popMessageContainer.setVisibility(View.VISIBLE);
                popMessageText.setText(R.string.tap_yellow_box_to_enable_follow);
                HoverController.flags[3] = false;
            } else if (currentMode == 4 && HoverController.flags[4]) {
                popMessageContainer.setVisibility(View.VISIBLE);
                popMessageText.setText(R.string.tap_yellow_box_to_enable_follow);
                HoverController.flags[4] = false;
            }
        }
        // Eight bytes starting at offset 7 of the payload are copied in both branches as the
        // target data passed to the overlay.
        byte[] targetBytes = new byte[8];
        int itemCount = payloadParser.getItemCount();
        byte[] data = payloadParser.getData();
        if (tracking) {
            // drop tracking data received more than 500 ms away from the last received frame
            if (Math.abs(System.currentTimeMillis() - presenter.getLastReceiveTime()) > 500) {
                return;
            }
            System.arraycopy(data, 7, targetBytes, 0, 8);
            // On firmware not newer than "1-1.6-1.0.12", a tracking frame also hides the pop-up
            // message.
            if (!VersionUtils.isGreaterVersion(com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.12")) {
                popMessageContainer.setVisibility(View.GONE);
            }
            // While tracking, the overlay is told there is exactly one item, whatever the parser
            // reports.
            itemCount = 1;
        } else {
            System.arraycopy(data, 7, targetBytes, 0, 8);
        }
        faceDetectView.setVisibility(View.VISIBLE);
        faceDetectView.setParentView(previewContainer);
        // The left container's width is passed as the offset, so the boxes line up with the
        // preview that sits beside that column.
        faceDetectView.setSizeAndOffset(1, leftContainer.getWidth());
        faceDetectView.setMirror(presenter.getFlightStatus().isCameraFlip());
        faceDetectView.setTracking(tracking);
        faceDetectView.setDetections(payloadParser, itemCount, targetBytes);
        previewContainer.invalidate();
    }

    private void startBlink(View view, int durationMs) {
        // Alpha runs from 0.01 to 1 and then reverses, forever. With durationMs 1000, one
        // fade-out-and-in cycle takes 2000 ms.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.01f, 1.0f);
        alphaAnimation.setDuration(durationMs);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(alphaAnimation);
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        // The detection overlay is hidden whenever video pauses, so stale boxes are not left over
        // a frozen frame.
        faceDetectView.setVisibility(View.GONE);
    }

    public void hideTrackingBox() {
        faceDetectView.setVisibility(View.GONE);
    }
}
