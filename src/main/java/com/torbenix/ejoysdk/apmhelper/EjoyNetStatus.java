/*
 * The three states EjoyNetworkInfo chooses from: not reachable, Wi-Fi or mobile.
 */
package com.torbenix.ejoysdk.apmhelper;

public enum EjoyNetStatus {
    NET_STATUS_NOT_REACHABLE,
    NET_STATUS_WIFI,
    NET_STATUS_MOBILE,
}
