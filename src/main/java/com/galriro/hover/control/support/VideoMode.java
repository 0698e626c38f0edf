/*
 * Keeps the video-mode panel in step with Hover. handlePacket decodes the command in byte 2 and a
 * status byte, updates the spin, follow, lock and enabled flags in the controller's flight status,
 * and posts SpinOrbitPanel changes through runOnUiThread. The public methods send spin, orbit,
 * tracking, camera and recording requests through droneLink and set the matching device-settings
 * flags. startRecording retries through RecordHandler every 500 ms until storage info is updated,
 * and release cancels that retry before winding down recording, following, spin and orbit. The
 * view field is assigned only in start(), which must run before packets or callbacks touch it.
 */
package com.galriro.hover.control.support;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.R;
import com.galriro.hover.control.BaseHoverPresenter;
import com.galriro.hover.view.HoverActivityHost;
import com.galriro.hover.view.impl.SpinOrbitPanel;

public class VideoMode extends BaseHoverPresenter {
    private final String TAG = VideoMode.class.getSimpleName();
    private SpinOrbitPanel view;
    /**
     * Built with the no-argument Handler constructor, so recording retries run on the Looper of
     * the thread that created this presenter.
     */
    private RecordHandler handler;
    // set by track-to status 3; decides whether the restart controls are shown on status 0
    private boolean trackingActive = false;

    public VideoMode(PreviewPresenter presenter, HoverActivityHost host) {
        super();
        attach(presenter, host);
        handler = new RecordHandler();
    }

    /**
     * This method is used to handle data packets sent from Hover
     * @return true if data was consumed and it is safe to not to pass it further down</br>
     * false if message still contains data which presenter did not consumed, so it is safe to pass it further to the next presenter
     */
    @Override
    public boolean handlePacket(byte[] data) {

        byte command = data[2];
        // Every recognized command stays consumed, even when its status matches no branch. Only
        // the final else clears this flag.
        boolean isConsumed = true;
        // Command 11 reads bytes 3 and 4, so its packets need at least five bytes. Statuses other
        // than 0 and 1 only reach the log and the flag refresh at the end.
        if (11 == command) {
            if (0 == data[3]) {
                if (0 == data[4]) {
                    // Status 0 with byte 4 equal to 0 toggles the spin flag instead of setting
                    // it, so a repeated packet flips it back; status 1 sets it directly from byte
                    // 4.
                    controller.getFlightStatus().setSpinning(!controller.getFlightStatus().isSpinning());
                    // The spin start is logged only when the toggle turns the flag on, not when it
                    // turns it off.
                    if(controller.getFlightStatus().isSpinning()){
                        AnalyticsEvents.logSpinStart(controller.getFlightStatus());
                    }
                    // The toggle must happen first, because this check and the one below read the
                    // new flag. In mode 6 a newly active spin starts recording and disables yaw.
                    if (controller.getFlightStatus().getSelectedFilter() == 6 && controller.getFlightStatus().isSpinning()) {
                        startRecording();
                        view.setYawEnabled(false);
                    }

                    if (!controller.getFlightStatus().isSpinning()) {
                        // When the spin ends, recording is stopped only if recording is on and no
                        // spin started by startSpin is still on.
                        if (!controller.getDeviceSettings().isSpinning() && controller.getFlightStatus().isRecording()) {
                            stopRecording();
                        }
                        view.setYawEnabled(true);
                    }

                    hoverView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.refreshSpinButton();
                        }
                    });
                }
            } else if (1 == data[3]) {
                // Status 1 sets the flag straight from byte 4 and only refreshes the button.
                // Recording and yaw are left as they are, unlike status 0.
                controller.getFlightStatus().setSpinning(1 == data[4]);
                hoverView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.refreshSpinButton();
                    }
                });
            }
            Log.d(TAG, "TYPE_FLY_PANO: " + CommonUtils.bytesToHex(data));
            // Runs for every command-11 packet. It passes the following and orbiting flags as they
            // stand after any spin update above.
            updateFlags(controller.getFlightStatus().isFollowing(), controller.getFlightStatus().isOrbiting());
        } else if (-66 == command) {
            // Recording starts here only when not already recording and the mode is 3, 4 or 5.
            if (!controller.getFlightStatus().isRecording() && (controller.getFlightStatus().getSelectedFilter() == 3 || controller.getFlightStatus().getSelectedFilter() == 4 || controller.getFlightStatus().getSelectedFilter() == 5)) {
                startRecording();
            }
        } else if (-52 == command) {
            // Any nonzero status first posts a reset of the restart alert and start button. The
            // status branches below then post or set their own state after it.
            if (0 != data[3]) {
                hoverView.runOnUiThread(new Runnable() {
                    @Override public void run() {view.showRestartAlert(false);
                        view.resetStartButton(false);
                    }
                });
            }
            if (0 == data[3]) {
                // Status 0 ends following and re-enables yaw before choosing which restart
                // controls to show.
                controller.getFlightStatus().setFollowing(false);
                view.setYawEnabled(true);

                // trackingActive is set by status 3 and cleared here, so only the first status 0
                // after tracking shows the restart controls.
                if (trackingActive) {
                    // Example: status 3 followed by status 0 shows the restart alert and button. A
                    // second status 0 then finds trackingActive false and hides them again.
                    trackingActive = false;
                    hoverView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.showRestartAlert(true);
                            view.resetStartButton(true);
                        }
                    });
                } else {
                    hoverView.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.showRestartAlert(false);
                            view.resetStartButton(false);
                        }
                    });
                }
                refreshRecordingUi();
            } else if (1 == data[3]) {
                // Status 1 marks following, disables yaw and switches the panel into owner mode.
                // Status 2 does the same but ends following and keeps yaw enabled.
                controller.getFlightStatus().setFollowing(true);
                view.setYawEnabled(false);
                view.setOwnerMode(true);
            } else if (2 == data[3]) {
                controller.getFlightStatus().setFollowing(false);
                view.setYawEnabled(true);
                view.setOwnerMode(true);
            } else if (3 == data[3]) {
                controller.getFlightStatus().setFollowing(false);
                view.setYawEnabled(true);
                if (controller.getFlightStatus().isRecording()) {
                    // The locked flag is set only while recording; started is set either way.
                    controller.getFlightStatus().setLocked(true);
                }
                controller.getFlightStatus().setEnabled(true);
                refreshRecordingUi();
                trackingActive = true;
                view.setOwnerMode(false);
            } else if (4 == data[3]) {
                controller.getFlightStatus().setFollowing(false);
                view.setYawEnabled(true);
            }
        } else if (-62 == command) {
            hoverView.runOnUiThread(() -> {
                view.hideFollowTip();
                view.refreshOrbitButton();
            });

        } else if (-46 == command) {
            // Statuses outside the three groups below are only logged, and the packet is still
            // consumed.
            Log.e(TAG, "TYPE_TRACK_STATUS: " + data[3]);
            if (0 == data[3]) {
                hoverView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setOwnerMode(false);
                        // Status 0 clears both owner flags and hides the track-again alert. The
                        // four negative statuses enter owner mode and count a track loss. The four
                        // positive ones leave owner mode and count a track recovery while keeping
                        // the orbit flag.
                        updateFlags(false, false);
                        view.showTrackAgainAlert(false);
                    }
                });
            } else if (-127 == data[3] || -126 == data[3] || -122 == data[3] || -120 == data[3]) {
                hoverView.runOnUiThread(() -> {
                    view.setOwnerMode(true);
                    updateFlags(false, false);
                    view.showTrackAgainAlert(true);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackLost(controller.getFlightStatus().getSelectedFilter());
                });
            } else if (1 == data[3] || 2 == data[3] || 6 == data[3] || 8 == data[3]) {
                hoverView.runOnUiThread(() -> {
                    view.setOwnerMode(false);
                    updateFlags(true, controller.getFlightStatus().isOrbiting());
                    view.showTrackAgainAlert(false);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackBack(controller.getFlightStatus().getSelectedFilter());
                });
            }
        } else if (-65 == command) {
            // Here the tracking status sits at byte 26, so these packets need at least 27 bytes.
            // Example: value 2 hides the follow tip and then also takes the track-recovery branch
            // below, because the two checks are separate ifs.
            if (2 == data[26]) {
                hoverView.runOnUiThread(() -> {
                    view.hideFollowTip();
                });
            }
            if (-127 == data[26] || -126 == data[26] || -122 == data[26] || -120 == data[26]) {
                hoverView.runOnUiThread(() -> {
                    view.setOwnerMode(true);
                    updateFlags(false, false);
                    view.showTrackAgainAlert(true);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackLost(controller.getFlightStatus().getSelectedFilter());
                });
            } else if (1 == data[26] || 2 == data[26] || 6 == data[26] || 8 == data[26]) {
                hoverView.runOnUiThread(() -> {
                    view.setOwnerMode(false);
                    updateFlags(true, controller.getFlightStatus().isOrbiting());
                    view.showTrackAgainAlert(false);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackBack(controller.getFlightStatus().getSelectedFilter());
                });
            }
        } else {
            // other commands, leave them for onEvent and others
            isConsumed = false;
        }
        return isConsumed;
    }

    /**
     * Posts the same reset of the restart alert and start button that a nonzero -52 status does,
     * for callers outside packet handling.
     */
    void clearOverlay() {
        hoverView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.showRestartAlert(false);
                view.resetStartButton(false);
            }
        });
    }

    @Override
    public void refreshRecordingUi() {
        hoverView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Timer visibility follows the recording flag as it reads when the runnable runs
                // on the UI thread.
                view.setTimerVisible(controller.getFlightStatus().isRecording());
                view.refreshOrbitButton();
            }
        });
    }

    @Override
    public void showRecordTime(final String message) {
        hoverView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setTimeText(message);
            }
        });
    }

    @Override
    public void applyCameraSettings() {
        // Every filter other than 6 sends resolution 6, while filter 6 sends the flight-status
        // resolution. startRecording reports the resolution to analytics by the same rule.
        if (controller.getFlightStatus().getSelectedFilter() != 6) {
            droneLink.setVideoResolution(6);
        } else {
            droneLink.setVideoResolution(controller.getFlightStatus().getVideoResolution());
        }
        droneLink.setImageResolution((byte) 2);
    }

    @Override
    public void start() {
        view = (SpinOrbitPanel) hoverView.getModeView();
    }

    @Override
    public void onFollowStarted() {
        // Beast mode is turned on only for filter 4 and explicitly turned off for every other
        // filter.
        if (controller.getFlightStatus().getSelectedFilter() == 4) {
            droneLink.setTrackingBeastMode(true);
        } else {
            droneLink.setTrackingBeastMode(false);
        }
    }

    @Override
    public void startTracking(int trackMode) {
        // trackMode is passed as the second startTracking argument, with the last two set to 0.
        droneLink.startTracking(true, trackMode, 0, 0);
    }

    public void resetTrack() {
        droneLink.resetTrack();
    }

    @Override
    public void handlePayload(PayloadParser payloadParser, boolean hasTarget) {
        // updateFlags runs before the orbit flags are cleared. So when the target is lost,
        // refreshOwnerState still receives the earlier orbiting value, while the posted
        // refreshOrbitButton runs after the clear.
        updateFlags(hasTarget, controller.getFlightStatus().isOrbiting());
        // Losing the target clears both orbit flags before the UI
        // refresh.
        if(!hasTarget) {
            controller.getFlightStatus().setOrbiting(false);
            controller.getDeviceSettings().setOrbiting(false);
        }
        hoverView.runOnUiThread(() -> {
            view.refreshOrbitButton();
            view.showTarget(payloadParser,hasTarget);
        });
    }

    private void updateFlags(boolean hasTarget, boolean spinning) {
        view.refreshOwnerState(hasTarget, spinning);
    }

    public void applyTrackMode() {
        // Filter 6 stops any active follow and sets track mode 0 in both the device settings and
        // droneLink. Other filters except 129 do the same with mode 2. Filter 129 only sends mode
        // 0, leaving following and the stored setting unchanged.
        if (controller.getFlightStatus().getSelectedFilter() == 6) {
            if (controller.getFlightStatus().isFollowing()) {
                droneLink.startTracking(false, controller.getFlightStatus().getTrackMode(), 0, 0);
            }

            controller.getDeviceSettings().setTrackMode(0);
            droneLink.setTrackMode((byte) 0);
        } else if(controller.getFlightStatus().getSelectedFilter() != 129 ){
            if (controller.getFlightStatus().isFollowing()) {
                droneLink.startTracking(false, controller.getFlightStatus().getTrackMode(), 0, 0);
            }
            controller.getDeviceSettings().setTrackMode(2);
            droneLink.setTrackMode((byte) 2);
        }else {
            droneLink.setTrackMode((byte) 0);
        }
    }

    public void setOwnerModeOpen(boolean open) {
        droneLink.openOwnerMode(open);
    }

    public void startSpin() {
        // Only the device-settings spin flag is set here. The flight-status flag changes when
        // Hover answers with command 11, whose spin-end check reads this device flag.
        droneLink.setPanoFly(true, 20000);
        controller.getDeviceSettings().setSpinning(true);
        AnalyticsEvents.logSpinStart(controller.getFlightStatus());
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onStartSpin();
    }

    public void stopSpin() {
        droneLink.setPanoFly(false, 20000);
        controller.getDeviceSettings().setSpinning(false);
    }

    public void startOrbit() {
        // The device orbit flag is set before the request, and stopOrbit clears it before its stop
        // request. Neither method touches the flight-status orbit flag.
        controller.getDeviceSettings().setOrbiting(true);
        droneLink.startOrbit(true, (byte) 6, 20000, 15);
    }

    public void stopOrbit() {
        controller.getDeviceSettings().setOrbiting(false);
        droneLink.startOrbit(false, (byte) 4, 0, 0);
    }
    /**
     * Asks Hover to start recording video; retries after 500 ms while storage info is not updated
     */
    public void startRecording() {
        // When isStorageInfoUpdated is false and video space is left, each call schedules another
        // attempt 500 ms later, with no cap. Camera state other than 5, or exhausted space, ends
        // the retries.
        if (droneLink.getSystemModelCode() != 5) {
            // A model code other than 5 shows the alert and never schedules a retry.
            hoverView.showAlert(R.string.disabled_when_camera_still);
        } else if (controller.isStorageInfoUpdated() && droneLink.getStorageFree() > 0 ) {
            controller.startAudioRecording();
            droneLink.startRecording();
            controller.clearStorageInfoUpdated();
            if (controller.getFlightStatus().getSelectedFilter() == 6) {
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStart(controller.getFlightStatus().getSelectedFilter(), controller.getFlightStatus().getVideoResolution());
            } else {
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStart(controller.getFlightStatus().getSelectedFilter(), 6);
            }
        } else if (controller.isStorageInfoUpdated() && droneLink.getStorageFree() <= 0) {
            hoverView.showMemorySettingsAlert(R.string.alert_not_enough_space);
        } else {
            // Removing first keeps at most one retry queued, however often startRecording is
            // called. Example: with storage info not updated and zero free space, this branch is
            // taken instead of the alert branch. The retries continue until an update arrives, and
            // then the alert shows.
            handler.removeMessages(RecordHandler.MSG_START_RECORDING);
            handler.sendEmptyMessageDelayed(RecordHandler.MSG_START_RECORDING, 500);
            Log.e(TAG, "storage info not updated");
        }
    }

    public void capturePhoto() {
        if (controller.isStorageInfoUpdated() && droneLink.getStorageFree() > 0) {
            hoverView.updatePanelVisibility(false, true);
            view.setControlsEnabled(false);
            // Capture always sends timer 3, not the flight-status timer. A missing storage update
            // is only logged here, with no retry.
            droneLink.capturePhoto(3);
            controller.clearStorageInfoUpdated();
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPhotoCapture(controller.getFlightStatus().getSelectedFilter(), controller.getFlightStatus().getCaptureTimer(), controller.getFlightStatus().getFlashMode(), true, false);
        } else if (droneLink.getStorageFree() <= 0) {
            hoverView.showMemorySettingsAlert(R.string.alert_not_enough_space);
        } else {
            Log.e(TAG, "storage info not updated");
        }
    }

    public void stopRecording() {
        // Recording stops before the flags are refreshed from the follow and orbit state.
        droneLink.stopRecording();
        updateFlags(controller.getFlightStatus().isFollowing(), controller.getFlightStatus().isOrbiting());
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStop(controller.getFlightStatus().getSelectedFilter());
    }

    @Override
    public void onResume() {
        view.onShow();
    }

    @Override
    public void onPause() {
        view.pauseVideo();
    }

    @Override
    public void onDisconnect() {
        view.hideTrackingBox();
    }

    @Override
    public void release() {
        // The pending retry is cancelled first, so a queued startRecording cannot begin recording
        // after teardown. Recording, following, spin and orbit are then each wound down only if
        // the flight status shows them active.
        handler.removeMessages(RecordHandler.MSG_START_RECORDING);
        view.resumeVideo();
        if (controller.getFlightStatus().isRecording()) {
            stopRecording();
        }

        if (controller.getFlightStatus().isFollowing()) {
            // resetTrack is followed by startTracking(false) in the current track mode.
            resetTrack();
            droneLink.startTracking(false, controller.getFlightStatus().getTrackMode(), 0, 0);
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onFollowUpEnd(false);
        }

        if (controller.getFlightStatus().isSpinning()) {
            // stopSpin and stopOrbit clear the device-settings flags and send the matching stop
            // requests to Hover.
            stopSpin();
        }

        if (controller.getFlightStatus().isOrbiting()) {
            stopOrbit();
        }

        // Auto record is cleared only while owner mode is active.
        if (controller.isOwnerModeActive()) {
            droneLink.openOwnerMode(false);
        }
    }

    /**
     * Only MSG_START_RECORDING is handled. It calls startRecording again, which may queue the next
     * retry.
     */
    class RecordHandler extends Handler {
        public static final int MSG_START_RECORDING = 0x01;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORDING:
                    startRecording();
                    break;
            }
        }
    }
}
