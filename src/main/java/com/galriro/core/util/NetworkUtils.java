/*
 * Answers whether the active network is connected and of one given type, asking
 * ConnectivityManager afresh on each call.
 */
package com.galriro.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of the active network: Wi-Fi or mobile data.
 */
public class NetworkUtils {

    public static boolean isWifiConnected(Context context) {
        return isActiveNetworkOfType(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileNetwork(Context context) {
        return isActiveNetworkOfType(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isActiveNetworkOfType(Context context, int type) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing service, no active network or a disconnected one yields false; an active
        // ethernet network makes both public checks false.
        return info != null && info.isConnected() && info.getType() == type;
    }
}
