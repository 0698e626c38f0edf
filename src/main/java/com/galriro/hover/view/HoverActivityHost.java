/*
 * Declares the calls a camera screen makes on the activity that hosts it. These cover dialogs and
 * alerts, status icons, preview and thumbnail display, scene and camera mode changes, and running
 * work on the UI thread. HoverMainView.bindViews casts the activity it is given to this type, so
 * that activity must implement it. The view then uses getContext for its layout managers and
 * adapters, switchSceneMode when a different scene mode is picked, and exitCamera when close is
 * pressed while not recording.
 */
package com.galriro.hover.view;

import android.content.Context;

import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.filter.view.ExpandTextureView;

public interface HoverActivityHost {
    /**
     * The int arguments are resource ids. The Runnables are the actions for the left (negative)
     * and right (positive) buttons.
     */
    void showChoiceDialogWithTitle(int title, int message,
                                   int positiveText, int negativeText,
                                   Runnable leftAction, Runnable rightAction);

    void setBatteryIcon(int iconId, boolean visible);
    void setCountdown(int countdown);
    void showMemorySettingsAlert(int messageId);
    void setGimbalOverIndicator(int state);

    void setDownloadProgress(float percent);

    void showAlert(int messageId);

    void showConfirmDialogWithCancel(int message, int cancelText, int confirmText, Runnable callback);

    void switchSceneMode(int mode);

    HoverMainView getModeView();

    void setThumbnailPlaceholder();

    void exitCamera();

    byte getActiveAxesMask();

    boolean hasActiveAxes();

    void setPreviewBlurred(boolean blurred);

    void setFindOwnerState(int state);

    void showLowBatteryAlert();

    void reportControlModeUse(boolean modeChanged);

    void showExitAlert(int alertType);

    void showThumbnail(String thumbPath);

    void setWifiIcon(int iconId, boolean visible);

    void updatePanelVisibility(boolean isLand, boolean isRight);

    void setLoadingVisible(boolean visible, boolean connecting);

    /**
     * An Activity that implements this interface already satisfies this method through its
     * inherited runOnUiThread, which has the same signature.
     */
    void runOnUiThread(Runnable runnable);

    void setControlsEnabled(boolean enabled);

    void setPreviewErrorVisible(boolean visible, int messageId);

    void showStorageInsufficientDialog(DialogUtils.SimpleCallback callback);

    ExpandTextureView getPreviewView();

    void dismissAlert();

    void setUpCameraMode(int mode);

    boolean showControlTutorialIfNeeded();

    void refreshForCameraMode(int cameraMode);

    void loadLargePhoto(String path);

    Context getContext();

    void showCaptureGuideOnce();

    void updateFacingButtons();

    float[] getOutputAxes();
}
