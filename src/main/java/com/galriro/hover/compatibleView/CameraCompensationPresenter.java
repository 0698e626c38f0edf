/*
 * Handles camera-mode packets from the drone, along with the user's capture, flash and exposure
 * requests, for the compensation camera view. Requests go out through droneLink. Replies arrive in
 * handlePacket, which reads a type byte at msg[2] and usually a status byte at msg[3], then
 * updates flight status, starts a photo download or queues focus-frame messages. Those messages
 * run on CompensationHandler, which shows, hides or centres the touch-exposure frame on the view.
 * start must run before any path that touches view, since view stays null until then.
 */
package com.galriro.hover.compatibleView;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.control.BaseHoverPresenter;
import com.galriro.hover.control.support.PreviewPresenter;
import com.galriro.hover.download.PhotoDownloadTask;
import com.galriro.hover.network.DownloadLauncher;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.view.HoverActivityHost;

public class CameraCompensationPresenter extends BaseHoverPresenter {
    private static final String TAG = CameraCompensationPresenter.class.getSimpleName();

    /**
     * Copied from touchActive only when the drone acknowledges an AE touch, so it holds the last
     * accepted lock state.
     */
    private boolean aeLocked = false;
    /**
     * Lock state of the most recent setTouchFocus request; touchX and touchY hold its point as
     * fractions that the view later scales by the preview size.
     */
    private boolean touchActive = false;
    private float touchX;
    private float touchY;
    /**
     * Created with no Looper, so it runs on the looper of the thread that constructs the
     * presenter. Message 0 shows the focus frame, 1 hides it and 2 centres it.
     */
    private Handler handler;
    private CameraCompensationView view;

    public CameraCompensationPresenter(PreviewPresenter presenter, HoverActivityHost host) {
        attach(presenter, host);
        handler = new CompensationHandler();
    }

    @Override
    public void start() {
        // The mode view must be a CameraCompensationView; the cast throws otherwise.
        view = (CameraCompensationView) hoverView.getModeView();
    }

    @Override
    public void onFollowStarted() {
    }

    @Override
    public void startTracking(int trackMode) {
    }

    @Override
    public void handlePayload(PayloadParser parsedMessage, boolean remote) {
    }

    @Override
    public boolean handlePacket(byte[] msg) {
        // Stays true for handled types; branches set it to false where other handlers may still
        // need the packet.
        boolean consumed = true;
        byte type = msg[2];
        // On status 0 the flash mode held in device settings is copied into flight status on the
        // UI thread, so getFlashMode only changes after the drone accepts setFlashMode.
        if (type == (byte) 0xBB) {
            if (msg[3] == 0) {
                hoverView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        controller.getFlightStatus()
                                .setFlashMode(controller.getDeviceSettings().getFlashMode());
                    }
                });
            } else {
                Log.e(TAG, "set flash mode failed");
            }
        } else if ((byte)0xD0 == type) {
            Log.e(TAG, "handleMessage: TYPE_SET_SESSION");
            String msgStr = CommonUtils.bytesToHex(msg);
            Log.e(TAG, "handleMessage :  msgStr   ===    " + msgStr);
            consumed = false;
        } else if ((byte)0xB5 == type) {
            if (msg[3] == 0) {
                Log.d(TAG, "TYPE_IMAGE_RESOLUTION success");
            } else {
                Log.e(TAG, "TYPE_IMAGE_RESOLUTION failed");
            }
        } else if ((byte)0xB8 == type) {
            Log.d(TAG, "TYPE_CAPTURE_MODEL:" + CommonUtils.bytesToHex(msg));
        } else if ((byte)0xC5 == type) {
            Log.d(TAG, "TYPE_AE_TOUCH:" + CommonUtils.bytesToHex(msg));
            // Only on status 0 does the requested lock state become aeLocked; then a pending hide
            // is cancelled and message 0 redraws the frame at the stored point.
            if (msg[3] == 0) {
                aeLocked = touchActive;
                handler.removeMessages(1);
                handler.sendEmptyMessage(0);
            }
        } else if ((byte)0xC6 == type) {
            Log.d(TAG, "TYPE_AE_CLEAR:" + CommonUtils.bytesToHex(msg));
            // A clear centres the frame and queues a hide 3 seconds later, and the packet is still
            // passed on.
            handler.removeMessages(1);
            handler.sendEmptyMessage(2);
            consumed = false;
        } else if ((byte)0xC7 == type) {
            Log.d(TAG, "TYPE_AE_COMPENSATION:" + CommonUtils.bytesToHex(msg));
            consumed = false;
        } else if ((byte) 0xBD == type) {
            // Status 1 carries a countdown value in msg[4]; status 2 carries a file name starting
            // at msg[4].
            if (msg[3] == 1) {
                hoverView.setCountdown(msg[4]);
            } else if (msg[3] == 2) {
                // The name length is msg[1] minus one, e.g. msg[1] of 13 copies 12 bytes from
                // msg[4]; the String uses the platform default charset.
                int fileSize = msg[1] - 1;
                byte[] fileName = new byte[fileSize];
                System.arraycopy(msg, 4, fileName, 0, msg[1] - 1);
                String name = new String(fileName);
                Log.d(TAG, " Start download image name: " + name);
                startDownload(name);
                // takePhoto cleared the storage-updated flag and refuses a new capture until it is
                // set again, so the storage figure is requested after each shot.
                droneLink.updateStorageInfo();

                AnalyticsEvents.logPhotoShutter(controller.getFlightStatus());

                // Change UI
                hoverView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hoverView.setControlsEnabled(true);
                        hoverView.updatePanelVisibility(true, true);
                    }
                });
            }
        } else {
            consumed = false;
        }

        return consumed;
    }

    /**
     * Builds the full and thumbnail URLs from the name, records the photo in MediaRecords with the
     * current time for both timestamps, then passes the returned id, thumbnail URL and app cache
     * dir to DownloadLauncher.
     */
    private void startDownload(String name) {
        String imagePath = PhotoDownloadTask.buildDownloadUrl(name);
        String thumbUrl = PhotoDownloadTask.buildThumbnailUrl(name);
        Log.d(TAG, "download url:" + imagePath);
        long now = System.currentTimeMillis();
        long photoId = MediaRecords.insertPhoto(name, 7, 1L, 2, now, now, 0L);

        // Start download
        DownloadLauncher.startDownload(hoverView.getContext(), photoId, now, thumbUrl, PhotoDownloadTask.getAppCacheDir(), name, 1, true);
    }

    public void takePhoto(boolean isKeyClick) {
        // A capture is sent only while isStorageInfoUpdated() is true and storage is above 0. Zero
        // or negative storage shows an alert; any other case is only logged.
        if (controller.isStorageInfoUpdated() && droneLink.getStorageFree() > 0L) {
            // Panels are hidden and controls disabled until a 0xBD packet with status 2 re-enables
            // them.
            hoverView.updatePanelVisibility(false, true);
            view.setControlsEnabled(false);
            droneLink.capturePhoto(controller.getFlightStatus().getCaptureTimer());
            controller.clearStorageInfoUpdated();

            HoverAnalytics.getInstance(BaseApplication.getAppContext())
                    .onPhotoCapture(controller.getFlightStatus().getSelectedFilter()
                            , controller.getFlightStatus().getCaptureTimer()
                            , controller.getFlightStatus().getFlashMode()
                            , isKeyClick
                            , false
                    );
        } else if (droneLink.getStorageFree() <= 0L) {
            hoverView.showMemorySettingsAlert(R.string.alert_not_enough_space);
        } else {
            Log.e(TAG, "storage info not updated");
        }
    }

    @Override
    public void applyCameraSettings() {
        // This re-sends the value from getFlashMode, so the view and the drone end
        // up holding the same setting.
        droneLink.setImageResolution((byte) 1);
        droneLink.setPreviewResolution(0);
        droneLink.setCaptureModel((byte) 0);
        setFlashMode(getFlashMode());
    }

    /**
     * Reads and writes the flash mode of the flight status.
     */
    public int getFlashMode() {
        return controller.getFlightStatus().getFlashMode();
    }

    /**
     * Updates device settings and the drone; flight status follows only when the 0xBB reply has
     * status 0.
     */
    public void setFlashMode(int flashMode) {
        controller.getDeviceSettings().setFlashMode(flashMode);
        droneLink.setFlashMode(flashMode);
    }

    /**
     * The point is stored so the 0xC5 reply can draw the frame there; locked is true for a long
     * press.
     */
    public void setTouchFocus(boolean locked, float x, float y) {
        touchActive = locked;
        touchX = x;
        touchY = y;
        droneLink.setAeTouch(locked, x, y);
    }

    public void setExposure(int compensation) {
        // Cancels a pending hide so the focus frame is not removed while the slider is in use.
        handler.removeMessages(1);
        droneLink.setAeCompensation(compensation);
    }

    @Override
    public void onPause() {
        view.pauseVideo();
    }

    @Override
    public void release() {
        view.resumeVideo();
    }

    /**
     * Runs on the handler's looper, so every view call it makes happens on that thread.
     */
    class CompensationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // An unlocked frame hides itself after 3 seconds; a locked one cancels any
                    // queued hide and stays until a clear or a later unlocked touch.
                    view.showFocus(aeLocked, touchX, touchY);
                    if (!aeLocked) {
                        sendEmptyMessageDelayed(1, 3000);
                    } else {
                        removeMessages(1);
                    }
                    break;
                case 1:
                    view.hideFocus();
                    break;
                case 2:
                    view.centerFocus();
                    sendEmptyMessageDelayed(1, 3000);
                    break;
                default:
                    break;
            }
        }
    }

}
