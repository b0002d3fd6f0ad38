package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer client's conversion listener (an ad-attribution service, not reached
 * here); the stand-in client never calls it.
 */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
