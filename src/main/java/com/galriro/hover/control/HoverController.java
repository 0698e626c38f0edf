/*
 * Interface for the object that runs a hover camera session. It covers filter, camera mode and
 * scene selection, setup and lifecycle calls, connecting and disconnecting, fly-control updates,
 * preview flipping, and access to status, settings, the presenter and the session-id pool.
 */
package com.galriro.hover.control;

import com.galriro.core.tutorial.CameraSettings;
import com.galriro.hover.newui.session.end.SessionIdPool;

public interface HoverController {

    /**
     * Interface fields are implicitly public static final, so one array is shared by every type
     * that sees this interface. The first entry is false and the other four are true.
     */
    boolean[] flags = {false, true, true, true, true,};

    void selectFilter(int filter, boolean ownerMode);

    boolean switchCameraMode(int mode);

    void switchScene(int sceneId);

    void setLanding(boolean isLand);

    void setUp();

    void release();

    void resume();

    void pause();

    void connect();

    void disconnect();

    void finishModeSwitch();

    /**
     * Returns the link type from core.camera. BaseHoverPresenter.attach reads it once and keeps
     * it.
     */
    com.galriro.core.camera.HoverController getDroneLink();

    CameraSettings getFlightStatus();

    CameraSettings getDeviceSettings();

    void startFlyControlUpdates();

    void sendFlyControl();

    void flipPreview();

    void unflipPreview();

    BaseHoverPresenter getPresenter();

    void clearStorageInfoUpdated();

    boolean isStorageInfoUpdated();

    void showDeviceCheckErrors();

    long getLastReceiveTime();

    boolean isOwnerModeActive();

    SessionIdPool getSessionIdPool();

    void clearDownloadQueue();

    boolean isLandingRequested();

    void startAudioRecording();
}
