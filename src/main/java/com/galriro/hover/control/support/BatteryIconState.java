package com.galriro.hover.control.support;

import com.galriro.hover.R;

/**
 * Holds static state for the battery icon resource, percentage,
 * dirty flag, and critical-battery detection thresholds.
 */
public class BatteryIconState {

    private static int batteryIconRes = R.mipmap.n5_icon_camera_battery_10;
    private static boolean iconDirty = false;
    private static volatile int batteryPercent = 0;

    /**
     * Updates the stored battery percentage and icon resource based on the
     * given percent value.
     *
     * @return false if the icon is unchanged and already flagged dirty, true otherwise
     */
    public static boolean updateBattery(int percent) {
        // Stored before the icon comparison, so isCriticalDrop must be called before this to see
        // the previous value.
        batteryPercent = percent;
        int newIconRes = iconForLevel(percent);
        if (newIconRes != batteryIconRes) {
            batteryIconRes = newIconRes;
            iconDirty = true;
            return true;
        }
        // Returns false only when the icon is unchanged and a redraw is still pending. Callers
        // call clearIconDirty after redrawing. Example: the initial icon is the full one, so a
        // first call with 97 still returns true, because iconDirty starts false.
        if (iconDirty) {
            return false;
        }
        iconDirty = true;
        return true;
    }

    public static void clearIconDirty() {
        iconDirty = false;
    }

    public static int getBatteryIcon() {
        return batteryIconRes;
    }

    /**
     * Upper and lower bounds are inclusive, the middle ones exclusive. Example: 95 gives 10, 90
     * gives 9, 85 gives 8, 15 gives 2, 14 gives 1. Negative values give 1.
     */
    private static int iconForLevel(int percent) {
        if (percent >= 95) {
            return R.mipmap.n5_icon_camera_battery_10;
        } else if (percent > 85) {
            return R.mipmap.n5_icon_camera_battery_9;
        } else if (percent > 75) {
            return R.mipmap.n5_icon_camera_battery_8;
        } else if (percent > 65) {
            return R.mipmap.n5_icon_camera_battery_7;
        } else if (percent > 55) {
            return R.mipmap.n5_icon_camera_battery_6;
        } else if (percent > 45) {
            return R.mipmap.n5_icon_camera_battery_5;
        } else if (percent > 35) {
            return R.mipmap.n5_icon_camera_battery_4;
        } else if (percent > 25) {
            return R.mipmap.n5_icon_camera_battery_3;
        } else if (percent >= 15) {
            return R.mipmap.n5_icon_camera_battery_2;
        } else {
            return R.mipmap.n5_icon_camera_battery_1;
        }
    }

    /**
     * Returns true if the stored battery percentage is below 15%.
     */
    public static boolean isBatteryLow() {
        return batteryPercent < 15;
    }

    /**
     * @return true if the given percent is at most 3 while the stored percentage is above 3
     */
    public static boolean isCriticalDrop(int percent) {
        // Example: stored 5 and new 3 gives true. Once 3 is stored, the same call gives false, so
        // it fires once per drop.
        return percent <= 3 && batteryPercent > 3;
    }

    /**
     * @return true if the given percent is below 15, the level of isBatteryLow
     */
    public static boolean isLowBattery(int percent) {
        return percent < 15;
    }

    /**
     * Determines whether the stored battery percentage is at critical level (<= 3%).
     */
    public static boolean isBatteryCritical() {
        return batteryPercent <= 3;
    }

    /**
     * @return true if the given percent is less than or equal to 3
     */
    public static boolean isCriticalLevel(int percent) {
        return percent <= 3;
    }
}
