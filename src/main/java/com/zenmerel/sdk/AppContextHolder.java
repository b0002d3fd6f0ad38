/*
 * Holds the application context in a static field, set in AGPApplication.attachBaseContext; null
 * until then.
 */
package com.zenmerel.sdk;

import android.content.Context;

public class AppContextHolder {
    private static Context context;

    public static void setContext(Context context) {
        AppContextHolder.context = context;

    }

    public static Context getContext() {
        return context;
    }
}
