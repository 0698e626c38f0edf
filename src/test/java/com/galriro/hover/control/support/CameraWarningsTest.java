/*
 * Exercises three helpers behind the camera screen's warnings: AlertManager's priority gate,
 * BatteryIconState's level-to-icon steps and StatusParser's reading of flight-status frames.
 * AlertManager and BatteryIconState are used through static calls and keep their state between
 * calls. Each test therefore sets that state first, with initAlerts or a first updateBattery, and
 * the order of calls within a test decides the results.
 */
package com.galriro.hover.control.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galriro.hover.R;

import org.junit.Test;

/** The rules behind the camera screen's warnings: alert priority, battery steps, flight status. */
public class CameraWarningsTest {

    @Test
    public void aShownAlertHoldsBackTheAlertsBelowItUntilReleased() {
        // Starts from initAlerts so that alerts held by another test do not decide these outcomes.
        AlertManager.initAlerts();
        assertTrue(AlertManager.tryAcquire(R.string.stop_fly_when_dark));
        // While the dark-flight warning is held, the Wi-Fi notice is refused but the propeller
        // check is still granted, so a held alert refuses some alerts and not others.
        assertFalse(AlertManager.tryAcquire(R.string.preview_notice_wifi_weak));
        assertTrue(AlertManager.tryAcquire(R.string.please_check_propellers));

        // The first call returns true because a stop warning was held; the second finds none and
        // returns false.
        assertTrue(AlertManager.releaseStopWarnings());
        assertFalse(AlertManager.releaseStopWarnings());
        assertTrue(AlertManager.release(R.string.please_check_propellers));
        // Once the propeller check is released, the Wi-Fi notice is admitted.
        assertTrue(AlertManager.tryAcquire(R.string.preview_notice_wifi_weak));

        assertTrue(AlertManager.release(R.string.preview_notice_wifi_weak));

        assertTrue(AlertManager.tryAcquire(R.string.calibrate_sensor_preview));
        // While the calibrate notice is held, resetCalibrate returns false and the low-battery
        // landing alert is refused.
        assertFalse(AlertManager.resetCalibrate());
        assertFalse(AlertManager.tryAcquire(R.string.battery_low_landing));
    }

    @Test
    public void batteryIconStepsDownAndACriticalDropIsToldOnce() {
        // A level of 95 gives the tenth-step icon. The drop to 14 gives the first step and returns
        // true, the drop being reported; the further drop to 12 returns false, so it is reported
        // once.
        BatteryIconState.updateBattery(95);
        assertEquals(R.mipmap.n5_icon_camera_battery_10, BatteryIconState.getBatteryIcon());
        assertTrue(BatteryIconState.updateBattery(14));
        assertEquals(R.mipmap.n5_icon_camera_battery_1, BatteryIconState.getBatteryIcon());
        assertTrue(BatteryIconState.isBatteryLow());
        assertFalse(BatteryIconState.updateBattery(12));

        // With 12 stored, a reading of 3 counts as a critical drop; once 3 is stored, a reading of
        // 2 does not.
        assertTrue(BatteryIconState.isCriticalDrop(3));
        BatteryIconState.updateBattery(3);
        assertFalse(BatteryIconState.isCriticalDrop(2));
    }

    @Test
    public void aFlyingStatusNeedsFourteenBytesAndReportsItsMotorsAndErrors() {
        StatusParser parser = new StatusParser();
        // Thirteen bytes are rejected.
        assertFalse(parser.parse(new byte[13]));

        // Only bytes 7 and 12 are set. With 1 and 2 there, the parser reports a motor error of the
        // not-loaded kind, not a jam, while hasError stays false.
        byte[] frame = new byte[16];
        frame[7] = 1;
        frame[12] = 2;
        assertTrue(parser.parse(frame));
        assertTrue(parser.anyMotorError());
        assertTrue(parser.isMotorNotLoaded());
        assertFalse(parser.isMotorJammed());
        assertFalse(parser.hasError());
    }
}
