package com.torbenix.ejoysdk;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The privacy-sensitive system calls, kept in one place.
 */
public class EjoySDKPrivacyManager {
    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        return wifiManager.getConnectionInfo();
    }
}
