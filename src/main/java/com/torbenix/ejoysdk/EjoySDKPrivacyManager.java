/*
 * Routes the Wi-Fi connection lookup and the activity query through one class; CropImage's
 * chooser, for one, resolves its intents through queryIntentActivities here.
 */
package com.torbenix.ejoysdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The privacy-sensitive system calls, kept in one place.
 */
public class EjoySDKPrivacyManager {
    public static WifiInfo getConnectionInfo(WifiManager wifiManager) {
        return wifiManager.getConnectionInfo();
    }

    public static List<ResolveInfo> queryIntentActivities(PackageManager packageManager, Intent intent, int flags) {
        return packageManager.queryIntentActivities(intent, flags);
    }
}
