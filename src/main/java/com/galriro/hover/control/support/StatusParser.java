/*
 * Reads a status packet into fields and answers simple checks on them. parse must succeed before
 * the other methods mean anything. Until then they see zeros, or the values from the last packet
 * that parsed.
 */
package com.galriro.hover.control.support;

import com.galriro.core.tutorial.CameraSettings;
import com.galriro.hover.R;

public class StatusParser {
    /**
     * Each array is indexed by a status code and holds string resources. An entry of -1 has no
     * resource for that code.
     */
    private static final int[] optflowMessages = {
            R.string.flight_alert_optflow_no_data,
            -1,
            R.string.flight_alert_optflow_light_weak,
            R.string.flight_alert_optflow_weak_texture
    };

    private static final int[] sonarMessages = {
            R.string.flight_alert_sonar_no_data,
            -1,
            R.string.flight_alert_sonar_weak_signal,
            R.string.flight_alert_sonar_covered,
            R.string.flight_alert_sonar_no_data,
            R.string.flight_alert_sonar_out_rang,
            R.string.flight_alert_sonar_broken
    };

    private static final int[] motorMessages = {
            -1,
            R.string.flight_alert_motor_jam,
            R.string.flight_alert_motor_not_load,
            R.string.flight_alert_motor_broken
    };

    private byte state0, state1, state2;
    private byte[] motorStates = new byte[4];
    private byte optflowStatus;
    private byte sonarStatus;
    private byte motorStatus;
    private byte errorCode;

    /**
     * Bytes 0 to 2 are skipped, and bytes 3 to 13 fill the fields. A null or short packet returns
     * false and keeps the earlier values.
     */
    public boolean parse(byte[] msg) {
        if (msg == null || msg.length < 14) {
            return false;
        }
        state0 = msg[3];
        state1 = msg[4];
        state2 = msg[5];
        System.arraycopy(msg, 6, motorStates, 0, 4);
        optflowStatus = msg[10];
        sonarStatus = msg[11];
        motorStatus = msg[12];
        errorCode = msg[13];
        return true;
    }

    void applyToSettings(CameraSettings settings) {
        // Optical-flow status 1 sets locked, and sonar status 1 sets landing. Any other value
        // clears each flag.
        settings.setLocked(optflowStatus == 1);
        settings.setLanding(sonarStatus == 1);
    }

    boolean anyMotorError() {
        // True if any of the four per-motor bytes equals 1.
        return motorStates[0] == 1 || motorStates[1] == 1 || motorStates[2] == 1 || motorStates[3] == 1;
    }

    boolean isMotorJammed() {
        return motorStatus == 1;
    }

    boolean isMotorNotLoaded() {
        return motorStatus == 2;
    }

    boolean hasError() {
        return errorCode != 0;
    }
}
