package com.appsflyer.attribution;

/**
 * Stand-in for the AppsFlyer client's request listener (an ad-attribution service, not reached
 * here).
 */
public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
