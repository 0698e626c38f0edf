package com.galriro.core.camera;

import com.galriro.core.tutorial.CameraSettings;

/**
 * The drone's reply to the camera-status query (type -65). Offsets are into the whole frame:
 * [3] result (0 = ok), [4] camera mode, [5] flash mode, [6] owner mode (1 = on),
 * [14] video resolution, [26] tracking state.
 */
public class DroneStatus {

    private static final int MIN_LENGTH = 27;

    private final byte result;
    private final byte flashMode;
    private final byte ownerMode;

    private DroneStatus(byte[] frame) {
        result = frame[3];
        flashMode = frame[5];
        ownerMode = frame[6];
    }

    /**
     * Null when the frame is too short to hold a camera status.
     */
    public static DroneStatus parse(byte[] frame) {
        if (frame == null || frame.length < MIN_LENGTH) {
            return null;
        }
        return new DroneStatus(frame);
    }

    /**
     * True while owner mode is on: the drone then looks for its owner before following anyone.
     */
    public boolean isOwnerModeOn() {
        return ownerMode == 1;
    }

    /**
     * True when the drone answered the query without an error.
     */
    public boolean isOperational() {
        return result == 0;
    }

    /**
     * Copies the state the drone keeps for itself (its flash) into the app's settings.
     */
    public void writeTo(CameraSettings settings) {
        settings.setFlashMode(flashMode);
    }
}
