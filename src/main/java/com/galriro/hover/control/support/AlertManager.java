/*
 * Tracks which alert string ids are currently shown, and uses list order as priority: an alert may
 * show only while no alert earlier in the list is shown. All state is static and shared.
 * initAlerts must run before any other method, because the others read the list and flag map it
 * creates.
 */
package com.galriro.hover.control.support;

import android.annotation.SuppressLint;

import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertManager {
    private static ArrayList<Integer> resourceIds;
    private static HashMap<Integer, Boolean> shownFlags;

    @SuppressLint("UseSparseArrays")
    public static void initAlerts() {
        // 이벤트 트리거 순서별로 리스트된 리스트 (우선 순위 강함)
        resourceIds = new ArrayList<>();
        resourceIds.add(R.string.check_sensor);
        resourceIds.add(R.string.please_check_propellers);
        resourceIds.add(R.string.please_check_motor_stalled);
        resourceIds.add(R.string.stop_fly_when_dark);
        resourceIds.add(R.string.stop_fly_when_no_texture);
        resourceIds.add(R.string.preview_notice_wifi_weak);
        resourceIds.add(R.string.calibrate_sensor_preview);
        resourceIds.add(R.string.battery_low_landing);
        shownFlags = new HashMap<>();
        // Every listed id starts as not shown, so the later Boolean lookups for listed ids always
        // find an entry.
        for (int id : resourceIds) {
            shownFlags.put(id, false);
        }
    }

    /**
     * Checks only the entries ahead of resourceId, never those behind it or the id itself. For
     * example, with check_sensor shown, battery_low_landing (last in the list) is refused.
     * check_sensor itself, at index 0, always succeeds and is set shown again.
     */
    static boolean tryAcquire(int resourceId) {
        for (int i = 0; i < resourceIds.indexOf(resourceId); i++) {
            if (shownFlags.get(resourceIds.get(i))) {
                return false;
            }
        }
        shownFlags.put(resourceId, true);
        return true;
    }

    static boolean release(int resourceId) {
        if (shownFlags.get(resourceId)) {
            shownFlags.put(resourceId, false);
            return true;
        }
        return false;
    }

    static boolean releaseStopWarnings() {
        // Clears both stop warnings together when either one is shown, and returns true to report
        // that something changed.
        if (shownFlags.get(R.string.stop_fly_when_dark) || shownFlags.get(R.string.stop_fly_when_no_texture)) {
            shownFlags.put(R.string.stop_fly_when_dark, false);
            shownFlags.put(R.string.stop_fly_when_no_texture, false);
            return true;
        }
        return false;
    }

    static boolean releaseFirstActive() {
        // Covers the first five ids, check_sensor through stop_fly_when_no_texture. Each call
        // clears only the earliest one that is shown.
        for (int id : resourceIds.subList(0, 5)) {
            if (shownFlags.get(id)) {
                shownFlags.put(id, false);
                return true;
            }
        }
        return false;
    }

    //  모든 리스트를 초기화하고 수평 조절 팝업 상태는 유지
    static boolean resetCalibrate() {
        boolean isHeightCalibrationShown = shownFlags.get(R.string.calibrate_sensor_preview);
        for (int id : resourceIds) {
            shownFlags.put(id, false);
        }
        if (isHeightCalibrationShown)
            shownFlags.put(R.string.calibrate_sensor_preview, true);
        // Returns true only when the calibration alert was not shown before the reset.
        return !isHeightCalibrationShown;
    }
}
