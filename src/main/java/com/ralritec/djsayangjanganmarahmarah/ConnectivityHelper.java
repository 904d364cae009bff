/*
 * Reports whether ConnectivityManager has an active network that is connected, returning false
 * when there is no active network at all.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network.
 */
public final class ConnectivityHelper {
    private ConnectivityHelper() {
    }

    public static boolean isAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
