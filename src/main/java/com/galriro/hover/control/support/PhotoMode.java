/*
 * Drives the photo-mode camera panel. handlePacket reads the command in byte 2 and the status in
 * byte 3 of each packet from Hover, and the public methods send capture, recording, flash and
 * exposure requests through droneLink. Touch-focus display is sequenced through MessageHandler:
 * packet handling only posts show, hide and center messages, and the handler draws on the panel at
 * the touch point stored by setAeTouch. The view field is assigned only in start(), so start must
 * run before packets or UI callbacks reach the panel.
 */
package com.galriro.hover.control.support;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.R;
import com.galriro.hover.control.BaseHoverPresenter;
import com.galriro.hover.view.HoverActivityHost;
import com.galriro.hover.view.impl.CameraControlPanel;

/**
 * Extends default presenter for handling payloads when photo mode selected
 */

public class PhotoMode extends BaseHoverPresenter {
    private static final String TAG = PhotoMode.class.getSimpleName();
    private CameraControlPanel view;
    /**
     * Created with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that builds this presenter, and focus messages run on that thread.
     */
    private Handler handler;
    private float touchX, touchY;
    /**
     * locked is the last value requested through setAeTouch. stopped is the copy taken when the
     * touch packet reports status 0, and it decides whether the indicator auto-hides.
     */
    private boolean stopped = false, locked = false;

    public PhotoMode(PreviewPresenter presenter, HoverActivityHost host) {
        super();
        attach(presenter, host);
        handler = new MessageHandler();
    }

    /**
     * This method is used to handle data packets sent from Hover
     * @return true if data was consumed and it is safe to not to pass it further down</br>
     * false if message still contains data which presenter did not consumed, so it is safe to pass it further to the next presenter
     */
    @Override
    public boolean handlePacket(byte[] data) {
        // byte 2 holds the command, byte 3 its status
        final byte command = data[2];
        // A packet shorter than three bytes throws here, and the branches that read byte 3 need
        // four. Only the touch and -127 branches return true, so -32, -58, -57 and unknown
        // commands still reach the next presenter.
        if (-32 == command) {
            if (0 == data[3]) {
                Log.e(TAG,"handleMessage: TYPE_SET_MULTI_PARAMS");
            }
        } else if (-59 == command) {
            Log.d(TAG,"TYPE_AE_TOUCH:" + CommonUtils.bytesToHex(data));
            if (0 == data[3]) {
                // Example: setAeTouch(true, ...) followed by a status-0 reply makes stopped true,
                // so the indicator shows as locked and no hide is scheduled.
                stopped = locked;
                // Removing any pending hide first keeps a 3000 ms timer from an earlier touch from
                // hiding the new indicator.
                handler.removeMessages(MessageHandler.MSG_HIDE_TOUCH_FOCUS);
                handler.sendEmptyMessage(MessageHandler.MSG_SHOW_TOUCH_FOCUS);
            }
            return true;
        } else if (-58 == command) {
            Log.d(TAG,"TYPE_AE_CLEAR:" + CommonUtils.bytesToHex(data));
            // The center-focus message schedules its own hide 3000 ms later, so a cleared touch
            // still disappears after that delay.
            handler.removeMessages(MessageHandler.MSG_HIDE_TOUCH_FOCUS);
            handler.sendEmptyMessage(MessageHandler.MSG_SHOW_CENTER_FOCUS);
        } else if (-57 == command) {
            Log.d(TAG,"TYPE_AE_COMPENSATION:" + CommonUtils.bytesToHex(data));
        } else if (-127 == command) {
            view.refreshFlashVisibility();
            return true;
        }
        return false;
    }

    @Override
    public void applyCameraSettings() {
        droneLink.setVideoResolution(controller.getFlightStatus().getVideoResolution());
        droneLink.setImageResolution((byte) 2);
    }

    @Override
    public void refreshRecordingUi() {
        // The recording flag is read when the runnable runs on the UI thread, so it reflects the
        // state at that moment rather than at the call.
        hoverView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setRecording(controller.getFlightStatus().isRecording());
            }
        });
    }

    @Override
    public void showRecordTime(final String message) {
        hoverView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               view.setRecordTime(message);
            }
        });
    }

    public void startRecording() {
        // Only system model code 5 may record, and any other code shows the alert and sends
        // nothing. Unlike VideoMode, a stale storage report is only logged here and never retried.
        if (droneLink.getSystemModelCode() != 5) {
            hoverView.showAlert(R.string.disabled_when_camera_still);
        } else if (controller.isStorageInfoUpdated() && droneLink.getStorageFree() > 0) {
            controller.startAudioRecording();
            droneLink.startRecording();
            // Clearing the flag means a second start or capture before the next storage update
            // takes the logging branch.
            controller.clearStorageInfoUpdated();
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStart(controller.getFlightStatus().getSelectedFilter(), controller.getFlightStatus().getVideoResolution());
        } else if (droneLink.getStorageFree() <= 0) {
            hoverView.showMemorySettingsAlert(R.string.alert_not_enough_space);
        } else {
            Log.e(TAG, "storage info not updated");
        }
    }

    public void capturePhoto(boolean isVolumeBtn) {
        // Capture needs isStorageInfoUpdated true and photo space left; exhausted space shows the
        // alert even when isStorageInfoUpdated is false.
        if (controller.isStorageInfoUpdated() && droneLink.getStorageFree() > 0) {
            hoverView.updatePanelVisibility(false, true);
            view.setControlsEnabled(false);
            droneLink.capturePhoto(controller.getFlightStatus().getCaptureTimer());
            controller.clearStorageInfoUpdated();
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onPhotoCapture(controller.getFlightStatus().getSelectedFilter(), controller.getFlightStatus().getCaptureTimer(), controller.getFlightStatus().getFlashMode(), isVolumeBtn, false);
        } else if (droneLink.getStorageFree() <= 0){
            hoverView.showMemorySettingsAlert(R.string.alert_not_enough_space);
        } else {
            Log.e(TAG, "storage info not updated");
        }
    }

    public void applyFlashMode() {
        final int mode = controller.getDeviceSettings().getFlashMode();
        droneLink.setFlashMode(mode);
    }

    public void stopRecording() {
        droneLink.stopRecording();
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStop(controller.getFlightStatus().getSelectedFilter());
    }

    @Override
    public void onFlashModeChanged() {
        hoverView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.refreshFlashButtons();
            }
        });
    }

    @Override
    public void start() {
        view = (CameraControlPanel) hoverView.getModeView();
    }

    public void resetTrackMode() {
        droneLink.setTrackMode((byte) 0);
    }

    @Override
    public void handlePayload(PayloadParser payloadParser, boolean isTracking) {
        // not handled in this mode
    }

    /**
     * The touch point is kept so the touch-focus indicator draws at the latest one.
     */
    public void setAeTouch(boolean locked, float touchX, float touchY) {
        // The fields are stored before the request is sent. When the acknowledgement arrives, it
        // copies locked into stopped and shows the indicator at touchX and touchY for this touch.
        this.locked = locked;
        this.touchX = touchX;
        this.touchY = touchY;
        droneLink.setAeTouch(locked, touchX, touchY);
    }

    public void setAeCompensation(int compensation) {
        // Cancels a pending hide so the focus indicator stays visible through a compensation
        // change.
        handler.removeMessages(MessageHandler.MSG_HIDE_TOUCH_FOCUS);
        droneLink.setAeCompensation(compensation);
    }

    @Override
    public void onPause() {
        view.pauseVideo();
    }

    @Override
    public void release() {
        view.resumeVideo();
        if (controller.getFlightStatus().isRecording()) {
            stopRecording();
        }
    }

    /**
     * An inner class, so it reads the presenter's view, touch point and stopped flag directly.
     * handlePacket posts its messages, and setAeCompensation cancels pending hides.
     */
    class MessageHandler extends Handler {
        public static final int MSG_SHOW_TOUCH_FOCUS = 0;
        public static final int MSG_HIDE_TOUCH_FOCUS = 1;
        public static final int MSG_SHOW_CENTER_FOCUS = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TOUCH_FOCUS:
                    boolean locked = stopped;
                    view.showTouchFocus(locked, touchX, touchY);
                    if (!locked) {
                        // When unlocked, the indicator hides after 3000 ms. When locked, any
                        // pending hide is removed, so the indicator stays until a later clear or
                        // touch replaces it.
                        sendEmptyMessageDelayed(MSG_HIDE_TOUCH_FOCUS, 3000);
                    } else {
                        removeMessages(MSG_HIDE_TOUCH_FOCUS);
                    }
                    break;
                case MSG_HIDE_TOUCH_FOCUS:
                    view.hideFocusIndicator();
                    break;
                case MSG_SHOW_CENTER_FOCUS:
                    view.centerFocus();
                    sendEmptyMessageDelayed(MSG_HIDE_TOUCH_FOCUS, 3000);
                    break;
                default:
                    break;
            }
        }
    }
}
