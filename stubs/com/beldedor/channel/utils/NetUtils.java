/*
 * Stand-in for the maker's analytics channel library (not served by any registry): the network
 * type the config request sends.
 */
package com.beldedor.channel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {

    private NetUtils() {
    }

    /**
     * "wifi", the mobile subtype's name (such as "LTE"), or "none" without a connection.
     */
    public static String getNetworkSubTypeName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return info.getSubtypeName();
    }
}
