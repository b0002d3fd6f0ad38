package com.torbenix.ejoysdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences "ejoysdk", the file AGPApplication reads the privacy agreement from.
 */
public class EjoyPreference {
    private static final String PREF_NAME = "ejoysdk";

    static SharedPreferences prefs() {
        return EjoySDK.getInstance().getAppCtx().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 for an absent key.
     */
    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
