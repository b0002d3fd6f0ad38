package com.torbenix.ejoysdk.apmhelper;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network status of a NetworkInfo: not reachable without a connected network, mobile on a
 * mobile network, Wi-Fi on any other; and its signal strength in dBm.
 */
public class EjoyNetworkInfo {
    private final EjoyNetStatus mNetStatus;
    private int mSignalStrength = 0;

    public EjoyNetworkInfo(NetworkInfo networkInfo) {
        if (networkInfo == null || !networkInfo.isConnected()) {
            mNetStatus = EjoyNetStatus.NET_STATUS_NOT_REACHABLE;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            mNetStatus = EjoyNetStatus.NET_STATUS_MOBILE;
        } else {
            mNetStatus = EjoyNetStatus.NET_STATUS_WIFI;
        }
    }

    public EjoyNetStatus getNetStatus() {
        return mNetStatus;
    }

    public void setSignalStrength(int signalStrength) {
        mSignalStrength = signalStrength;
    }
}
