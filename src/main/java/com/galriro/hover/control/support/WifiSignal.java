/*
 * Converts the current Wi-Fi RSSI into one of five signal icons, keeping the result in static
 * state shared by all callers. updateSignal logs the strength as a percentage and returns true
 * when the level changed, or on the first call after resetReported. getSignalIcon returns the icon
 * for the level last computed.
 */
package com.galriro.hover.control.support;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.galriro.core.util.LogWriter;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;

public class WifiSignal {

    private static WifiManager wifiManager = (WifiManager) BaseApplication.getAppContext().getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);

    private static final int[] signalIcons = { R.mipmap.n5_icon_camera_wifi_01, R.mipmap.n5_icon_camera_wifi_02,
        R.mipmap.n5_icon_camera_wifi_03, R.mipmap.n5_icon_camera_wifi_04, R.mipmap.n5_icon_camera_wifi_05 };
    /**
     * Starts at the strongest icon until updateSignal computes a level.
     */
    private static int iconIndex = signalIcons.length - 1;
    private static boolean levelReported = false;

    public static boolean updateSignal() {
        int rssi = wifiManager.getConnectionInfo().getRssi();
        // calculateSignalLevel with 5 levels yields 0..4, matching the array indices.
        int newIconIndex = WifiManager.calculateSignalLevel(rssi, signalIcons.length);
        LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("Wifi strength:"+WifiManager.calculateSignalLevel(rssi,100)+"%");
        if (newIconIndex != iconIndex) {
            iconIndex = newIconIndex;
            levelReported = true;
            return true;
        }else{
            if(levelReported){
                return false;
            }else{
                levelReported = true;
                return true;
            }
        }
    }

    public static int getSignalPercent() {
        int rssi = wifiManager.getConnectionInfo().getRssi();
        return WifiManager.calculateSignalLevel(rssi, 100);
    }

    public static void resetReported(){
        levelReported = false;
    }

    public static int getSignalIcon() {
        return signalIcons[iconIndex];
    }
}
