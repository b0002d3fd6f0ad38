/*
 * Takes network status changes; EjoySDK implements it and hands each change on to its registered
 * listeners.
 */
package com.torbenix.ejoysdk.apmhelper;

public interface EjoyOnSdkListener {
    void onNetworkStatusChanged(EjoyNetworkInfo info);
}
