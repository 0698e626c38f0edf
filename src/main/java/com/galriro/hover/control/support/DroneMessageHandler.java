/*
 * Reacts to drone reply packets and drives the camera preview UI. handlePacket reads the packet
 * type at byte 2, updates the shared flight status and preview view inside UI-thread Runnables,
 * and returns false for packets it leaves unconsumed. A Handler times the exposure indicator: what
 * 0 shows it at the last touch point, what 1 hides it, and what 2 shows it centered. An auto path
 * run begins in onAutoPathMode, which records flightMode, and ends when handlePacket sees the
 * completion reply. start must run before packets arrive, because it sets previewView and
 * pilotMode.
 */
package com.galriro.hover.control.support;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.R;
import com.galriro.hover.control.BaseHoverPresenter;
import com.galriro.hover.view.HoverActivityHost;
import com.galriro.hover.view.impl.CameraCaptureView;

public class DroneMessageHandler  extends BaseHoverPresenter {

    private final static String tag = DroneMessageHandler.class.getSimpleName();

    /**
     * Lock state the indicator is drawn with; it is copied from touchLocked only when the drone
     * acknowledges an AE touch.
     */
    private boolean aeLocked = false;

    /**
     * Locked flag of the most recent setAeTouch request, held until its reply arrives.
     */
    private boolean touchLocked = false;

    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that calls the
     * constructor, and that thread must have one.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    previewView.showExposureAt(aeLocked, offsetX, offsetY);
                    // An unlocked indicator hides itself 3000 ms later. A locked one cancels any
                    // pending hide, so it stays up.
                    if (!aeLocked) {
                        sendEmptyMessageDelayed(1, 3000L);
                    } else {
                        removeMessages(1);
                    }
                    break;
                case 1:
                    previewView.hideExposureIndicator();
                    break;
                case 2:
                    previewView.showExposureAtCenter();
                    sendEmptyMessageDelayed(1, 3000L);
                    break;
                default:
                    break;
            }
        }
    }

    private CameraCaptureView previewView;
    /**
     * Set by onAutoPathMode; the auto path completion reply branches on it.
     */
    private int flightMode;
    /**
     * Keeps the landing confirmation to one showing per landing. Only an auto path info packet
     * whose byte 3 is 0 clears it.
     */
    private boolean landingShown;
    /**
     * Snapshot of the selected filter taken in start(). It is not refreshed when the filter
     * changes, unlike the auto path info branch, which reads the filter fresh.
     */
    private int pilotMode;
    /**
     * Set when a two-leg run starts in mode 2 with pilotMode 2. The first completion reply
     * consumes it to launch the second leg.
     */
    private boolean pendingSwitch;
    /**
     * Touch point from setAeTouch, used when the acknowledgement redraws the indicator.
     */
    private float offsetX, offsetY;
    private Handler handler;

    public DroneMessageHandler(PreviewPresenter controller, HoverActivityHost hoverView) {
        attach(controller, hoverView);
        // Creating the Handler here ties it to the constructing thread's Looper.
        handler = new MessageHandler();
    }

    @Override
    public void start() {
        // The host's mode view must be a CameraCaptureView or this cast throws. The view is read
        // once here and reused by every callback.
        previewView = (CameraCaptureView) hoverView.getModeView();
        pilotMode = controller.getFlightStatus().getSelectedFilter();
    }

    @Override
    public void onFollowStarted() {

    }

    @Override
    public boolean handlePacket(byte[] pkt) {
        boolean handled = true;
        byte type = pkt[2];
        if (type == -69) { // TYPE_SET_FLASH
            // A byte 3 of 0 counts as success. Only then does the flight status take the flash
            // mode that applyFlashMode saved in device settings, so the UI shows the value the
            // drone accepted.
            if(pkt[3]==0) {
                hoverView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controller.getFlightStatus().setFlashMode(controller.getDeviceSettings().getFlashMode());
                    }
                });
            }else{
                Log.e(tag,"set flash mode failed");
            }
        }else if (-48 == type) { // TYPE_SET_SESSION
            Log.e(tag, "handleMessage: TYPE_SET_SESSION");
            String msgStr = CommonUtils.bytesToHex(pkt);
            Log.e(tag, "handleMessage :  msgStr   ===    " + msgStr);
            // Logged in full but left unconsumed.
            handled = false;
        } else if (-75 == type) { // TYPE_IMAGE_RESOLUTION
            if (pkt[3] == 0)
                Log.d(tag, "TYPE_IMAGE_RESOLUTION success");
            else
                Log.e(tag, "TYPE_IMAGE_RESOLUTION failed");
        } else if (-72 == type) { // TYPE_CAPTURE_MODEL
            Log.d(tag, "TYPE_CAPTURE_MODEL:" + CommonUtils.bytesToHex(pkt));
        } else if (-59 == type) { // TYPE_AE_TOUCH
            Log.d(tag, "TYPE_AE_TOUCH:" + CommonUtils.bytesToHex(pkt));
            if(pkt[3]==0){
                // Lock follows the locked flag of the last setAeTouch call.
                aeLocked = touchLocked;
                // Cancelling the pending hide before posting what 0 keeps an older timeout from
                // hiding the fresh drawing.
                handler.removeMessages(1);
                handler.sendEmptyMessage(0);
            }
        } else if (-58 == type) { // TYPE_AE_CLEAR
            Log.d(tag, "TYPE_AE_CLEAR:" + CommonUtils.bytesToHex(pkt));
            handler.removeMessages(1);
            // A clear re-centers the indicator and hides it after 3000 ms; the packet is still
            // reported as unconsumed.
            handler.sendEmptyMessage(2);
            handled = false;
        } else if (-57 == type) { // TYPE_AE_COMPENSATION
            Log.d(tag, "TYPE_AE_COMPENSATION:" + CommonUtils.bytesToHex(pkt));
            handled = false;
        }else if (-45 == type) { // TYPE_AUTO_PATH
            Log.d(tag, "TYPE_AUTO_PATH:" + CommonUtils.bytesToHex(pkt));
            // Byte 3 picks the sub-command: 1 reports run progress in byte 4, and 2 reports a
            // distance limit in byte 4.
            switch (pkt[3]){
                case 1:
                    // A byte 4 of 0 marks the run active for flight modes 1 and 2; a byte 4 of 100
                    // ends the run.
                    if (pkt[4] == 0) {
                        switch (flightMode){
                            case 1:
                            case 2:
                                hoverView.runOnUiThread(()->{
                                    controller.getFlightStatus().setAutoPathActive(true);
                                    previewView.restoreCameraState();
                                });
                                break;
                            default:
                                break;
                        }
                    } else if (100 == pkt[4]) {
                        // flightMode 1 finishes in one leg. For flightMode 2 with pilotMode 2 and
                        // pendingSwitch set, the second leg starts instead. The break inside that
                        // if leaves the switch, so stopAutoPath is skipped and the run stays
                        // active.
                        switch (flightMode){
                            case 1:
                                hoverView.runOnUiThread(() -> {
                                    controller.getFlightStatus().setAutoPathActive(false);
                                    previewView.restoreCameraState();
                                    previewView.updateAssistantState(true, true);
                                });
                                break;
                            case 2:
                                if(pilotMode==2) {
                                    if (pendingSwitch) {
                                        pendingSwitch = false;
                                        runAutoPath(2);
                                        break;
                                    }
                                }
                                // Every other mode-2 completion hands control back and marks the
                                // run inactive.
                                stopAutoPath();
                                hoverView.runOnUiThread(()->{
                                    controller.getFlightStatus().setAutoPathActive(false);
                                    previewView.restoreCameraState();
                                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPhotoAssistantBackResult(true, pilotMode);
                                });
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    // pilotMode here is the value captured in start(), not the current filter.
                    if(pilotMode == 1 ||
                            pilotMode == 2) {
                        hoverView.runOnUiThread(()->{
                            // Byte 4 is read when the Runnable runs on the UI thread. Values 1 and
                            // 2 give states 9 and 8; any other value gives 7.
                            if (1 == pkt[4]) {
                                controller.getFlightStatus().setDistanceLimitState(9);
                            } else if (2 == pkt[4]) {
                                controller.getFlightStatus().setDistanceLimitState(8);
                                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPhotoAssistantFarthest(pilotMode);
                            } else {
                                controller.getFlightStatus().setDistanceLimitState(7);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            // Auto path replies are always reported as unconsumed, whichever branch ran.
            handled = false;
        } else if(type == -46) { // TYPE_AUTO_PATH_INFO
            // Returns with handled still true, so these packets count as consumed even though
            // other filters ignore them.
            if (controller.getFlightStatus().getSelectedFilter() != 1 &&
                controller.getFlightStatus().getSelectedFilter() != 2) {
                return handled;
            }
            // Byte 3 selects the state: 0 resets the assistant and re-enables yaw, 2 enters
            // landing, -110 marks the track lost, and 18 marks it found again. Any other value is
            // consumed with no effect.
            if (pkt[3] == 0) {
                hoverView.runOnUiThread(() -> {
                    landingShown = false;
                    controller.getFlightStatus().setHdrEnabled(false);
                    controller.getFlightStatus().setTrackLost(false);
                    previewView.restoreCameraState();
                    previewView.updateAssistantState(false, true);
                    previewView.setYawEnabled(true);
                });
            } else if (pkt[3] == 2) {
                hoverView.runOnUiThread(() -> {
                    // landingShown is touched only inside UI-thread Runnables, so repeated landing
                    // packets show the confirmation once.
                    if (!landingShown) {
                        // show landing confirmation
                        previewView.showAssistantConfirm();
                        landingShown = true;
                    }
                    // enter landing state
                    controller.getFlightStatus().setHdrEnabled(true);
                    controller.getFlightStatus().setTrackLost(false);
                    previewView.restoreCameraState();
                    // disable yaw input
                    previewView.setYawEnabled(false);
                });
            } else if (pkt[3]==-110) {
                hoverView.runOnUiThread(() -> {
                    controller.getFlightStatus().setTrackLost(true);
                    previewView.restoreCameraState();
                    previewView.updateAssistantState(false, false);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackLost(controller.getFlightStatus().getSelectedFilter());
                });
            } else if (pkt[3]==18) {
                hoverView.runOnUiThread(() -> {
                    controller.getFlightStatus().setTrackLost(false);
                    previewView.restoreCameraState();
                    previewView.updateAssistantState(true, false);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onTrackBack(controller.getFlightStatus().getSelectedFilter());
                });
            }

        } else {
            handled = false;
        }

        return handled;
    }

    public void startCapture(boolean isVolumeBtn) {
        // Captures only when isStorageInfoUpdated is true and free space is positive; with space
        // but isStorageInfoUpdated false, only a log line is written.
        if (controller.isStorageInfoUpdated() && droneLink.getStorageFree() > 0) {
            hoverView.updatePanelVisibility(false, true);
            previewView.setControlsEnabled(false);
            droneLink.capturePhoto(controller.getFlightStatus().getCaptureTimer());
            // Clearing the flag means a second capture, made before the flag is set again, only
            // logs "storage info not updated".
            controller.clearStorageInfoUpdated();
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPhotoCapture(controller.getFlightStatus().getSelectedFilter(), controller.getFlightStatus().getCaptureTimer(), controller.getFlightStatus().getFlashMode(), isVolumeBtn, controller.getFlightStatus().isAutoPathActive());
        } else if (droneLink.getStorageFree() <= 0) {
            // Reached whenever free space is zero or below, whether or not storage info is
            // updated.
            hoverView.showMemorySettingsAlert(R.string.alert_not_enough_space);
        } else {
            Log.e(tag, "storage info not updated");
        }
    }

    @Override
    public void applyCameraSettings() {
        // Resets image resolution, preview resolution and capture model, then re-sends the current
        // capture mode to view and drone.
        droneLink.setImageResolution((byte) 1);
        droneLink.setPreviewResolution(0);
        droneLink.setCaptureModel((byte) 0);
        // Sends the drone the flash mode currently held in flight status.
        applyFlashMode(getFlashMode());
    }

    public int getFlashMode() {
        return controller.getFlightStatus().getFlashMode();
    }

    /**
     * Saves the mode in device settings and sends it to the drone. Flight status changes only when
     * the flash acknowledgement reports success in handlePacket.
     */
    public void applyFlashMode(int mode) {
        controller.getDeviceSettings().setFlashMode(mode);
        droneLink.setFlashMode(mode);
    }

    /**
     * Stores the lock flag and point so the acknowledgement can apply them in handlePacket.
     */
    public void setAeTouch(boolean locked, float x, float y) {
        touchLocked = locked;
        offsetX = x;
        offsetY = y;
        droneLink.setAeTouch(locked, x, y);
    }

    public void setAeCompensation(int compensation){
        // Cancelling the pending hide keeps the indicator visible while compensation changes.
        handler.removeMessages(1);
        droneLink.setAeCompensation(compensation);
    }

    @Override
    public void onPause() {
        previewView.pauseVideo();
    }

    @Override
    public void release() {
        previewView.resumeVideo();
    }

    public void enterMode2() {
        controller.getDeviceSettings().setTrackMode(2);
        droneLink.setTrackMode((byte) 2);
    }

    @Override
    public void startTracking(int trackMode) {
        // Tracking starts only when the firmware passes isFeatureSupported; otherwise the call
        // does nothing.
        if (isFeatureSupported()) {
            droneLink.startTracking(true, trackMode, 0, 0);
            droneLink.convertManualControl(true);
        }
    }

    public void stopAutoPath() {
        // Also called by the mode-2 completion reply to end the run.
        droneLink.convertManualControl(false);
        droneLink.controlAutoVision(false, 0f, 0f, 0f, 0f, 0f);
    }

    @Override
    public void handlePayload(PayloadParser payload, boolean visible) {
        // Payloads are ignored on firmware that fails the check. When the target is not visible,
        // this applies nearly the same reset as an auto path info state of 0, plus distance limit
        // state 7. It skips restoreCameraState and leaves landingShown as it is.
        if (isFeatureSupported()) {
            hoverView.runOnUiThread(() -> {
                previewView.showTrackingResult(payload, visible);
                if (!visible) {
                    controller.getFlightStatus().setDistanceLimitState(7);
                    controller.getFlightStatus().setHdrEnabled(false);
                    controller.getFlightStatus().setTrackLost(false);
                    previewView.updateAssistantState(false, true);
                    previewView.setYawEnabled(true);
                }
            });
        }
    }

    public void onAutoPathMode(int mode) {
        // Stored first, so the completion reply in handlePacket knows which mode started the run.
        flightMode = mode;
        switch (mode) {
            // Modes 1 and 2 send vision parameters only for pilotMode 1 or 2. For any other pilot
            // mode, the run is only flagged active.
            case 1: {
                controller.getFlightStatus().setAutoPathActive(true);
                if(pilotMode == 1)
                    droneLink.controlAutoVision(true, -1, -1, 0, -.5f, .1f);
                else if(pilotMode == 2)
                    droneLink.controlAutoVision(true, 5, -1, 0, 0, .5f);
            }
            break;
            case 2: {
                controller.getFlightStatus().setAutoPathActive(true);
                if(pilotMode == 1)
                    droneLink.controlAutoVision(true, 1.5f, 1.5f, 0, .5f, -.1f);
                else if(pilotMode == 2){
                    // Two-leg run: the first leg starts now, and pendingSwitch makes the next
                    // completion reply start the second leg via runAutoPath(2).
                    pendingSwitch = true;
                    runAutoPath(1);
                }
            }
                break;
            case 3: {
                // Mode 3 sends no vision parameters; it only calls convertManualControl(true) and
                // clears the active flag.
                droneLink.convertManualControl(true);
                controller.getFlightStatus().setAutoPathActive(false);
            }
            break;
            default:
                break;
        }
    }

    private void runAutoPath(int mode){
        // Covers legs 1 and 2 of the two-leg run; any other value sends nothing.
        if (mode == 1) {
            droneLink.controlAutoVision(true, 1.5f, -1, 0, 0, -.5f);
        } else if (mode == 2) {
            droneLink.controlAutoVision(true, -1, 1, 0, .5f, 0);
        }
    }

    public boolean isFeatureSupported() {
        String firmwareVersion = HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion();
        // Compares the firmware version from the shared HoverController with a fixed threshold
        // using VersionUtils. Tracking and payload handling are gated on this result.
        return VersionUtils.isGreaterVersion(firmwareVersion, "1-1.8-1.0.21");
    }
}
