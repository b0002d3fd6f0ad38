/*
 * A process-wide singleton that keeps start, stop and user settings in memory; logEvent answers
 * success or ERROR_NOT_RUNNING from that state, and only the install id is written to
 * SharedPreferences.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the AppsFlyer attribution client, an ad-attribution service that is not reached
 * here: it keeps the client's state on this device and sends nothing. Events are accepted while
 * it is started and not stopped; there is no server, so the conversion listener is never called.
 */
public class AppsFlyerLib {
    public static final int ERROR_NOT_RUNNING = 10;
    private static final String PREFS = "appsflyer-data";
    private static final String KEY_UID = "uid";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private boolean mStarted = false;
    private boolean mStopped = false;
    private boolean mDebugLog = false;
    private String mCustomerUserId;
    private String mCurrencyCode;
    private final Map<String, Object> mAdditionalData = new HashMap<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the key, listener and context in this stub, unlike the AppsFlyer client, which
     * stores them.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public synchronized void setDebugLog(boolean debugLog) {
        mDebugLog = debugLog;
    }

    public void waitForCustomerUserId(boolean wait) {
    }

    public void setAndroidIdData(String androidId) {
    }

    public void setCollectIMEI(boolean collect) {
    }

    public synchronized void start(Context context) {
        mStarted = true;
        mStopped = false;
    }

    public synchronized void stop(boolean shouldStop, Context context) {
        mStopped = shouldStop;
    }

    public synchronized boolean isStopped() {
        return mStopped;
    }

    public String getSdkVersion() {
        return "stand-in";
    }

    public synchronized void setAdditionalData(Map<String, Object> data) {
        mAdditionalData.putAll(data);
    }

    public synchronized void setCustomerIdAndLogSession(String customerUserId, Context context) {
        mCustomerUserId = customerUserId;
    }

    public synchronized void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues,
                         AppsFlyerRequestListener listener) {
        boolean running;
        synchronized (this) {
            running = mStarted && !mStopped;
        }
        if (listener == null) {
            return;
        }
        if (running) {
            listener.onSuccess();
        } else {
            listener.onError(ERROR_NOT_RUNNING, "not started or stopped: " + eventName);
        }
    }

    /**
     * One id per install, made on first use and kept.
     */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Long.toHexString(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString(KEY_UID, uid).apply();
        }
        return uid;
    }
}
