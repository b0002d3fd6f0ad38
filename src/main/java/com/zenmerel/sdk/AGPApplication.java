/*
 * Delays loading the native library ali_agp until the user has agreed to the privacy terms.
 * attachBaseContext stores the context in AppContextHolder, then starts a background thread that
 * calls checkAgreement every 500 ms until it returns true. After that it loads the library only if
 * isMainProcess says this process runs under the package name. checkAgreement first asks a bridge
 * class by reflection and, if that gives false or fails, falls back to the asset config and a
 * saved preference.
 */
package com.zenmerel.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class AGPApplication extends Application {
    private static final String TAG = "AGP-JAVA";

    private static boolean checkAgreement(Context appContext) {
        boolean privacyAgreed = false;
        try {
            // Looked up by name, so a missing class or method throws, is ignored, and leaves
            // privacyAgreed false.
            Class<?> klass = Class.forName("com.zenmerel.bridge.AGPEjoyEnv");
            Method method = klass.getDeclaredMethod("isPrivacyAgreed");
            // The method is static, so the receiver passed to invoke is ignored; a null result
            // would throw on unboxing and is also ignored.
            privacyAgreed = (Boolean) method.invoke(klass);
            if (privacyAgreed) {
                Log.i(TAG, "isPrivacyAgreed1:" + privacyAgreed);
            }
        } catch (Throwable ignored) {
        }

        if (!privacyAgreed) {
            privacyAgreed = checkAgreementByConfig(appContext);
            if (privacyAgreed) {
                Log.i(TAG, "isPrivacyAgreed2:" + privacyAgreed);
            }
        }
        return privacyAgreed;
    }

    private static boolean checkAgreementByConfig(Context appContext) {
        boolean enabled = false;

        InputStream configStream = null;
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();
            // A missing asset or malformed JSON is caught below and leaves enabled false.
            configStream = appContext.getAssets().open("unisdk/sdkconfig.json");
            byte[] bytes = new byte[1024];
            int len;
            while ((len = configStream.read(bytes)) > 0) {
                buffer.write(bytes, 0, len);
            }
            String json = buffer.toString();
            JSONObject config = new JSONObject(json);
            JSONArray sdks = config.getJSONArray("sdks");
            for (int i = 0; i < sdks.length(); i++) {
                JSONObject sdk = sdks.getJSONObject(i);
                // Only the first entry named ejoysdk counts, and its meta object must hold the
                // boolean.
                if ("ejoysdk".equals(sdk.getString("name"))) {
                    enabled = sdk.getJSONObject("meta").getBoolean("enable_permission_agreement");
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception ignored) {
                }
            }
            if (configStream != null) {
                try {
                    configStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        // With the agreement flag off or unreadable, consent is assumed. With it on, the saved
        // value must be exactly "1": an unset key yields "" and false, so the polling thread keeps
        // waiting.
        boolean privacyAgreed = !enabled;
        try {
            if (enabled) {
                SharedPreferences preferences = appContext.getSharedPreferences("ejoysdk", 0);
                String showed = preferences.getString("pref_key_ejoysdk_agreement_showed", "");
                privacyAgreed = TextUtils.equals(showed, "1");
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return privacyAgreed;
    }

    /**
     * A null context gives false. The current process is found by its pid; any failed lookup leaves
     * the default true, so the library still loads.
     */
    private static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        boolean isMain = true;
        try {
            String currentPackageName = context.getPackageName();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // Each entry whose pid matches overwrites isMain; the default process is the one
                // whose name equals the package name.
                if (info.pid == Process.myPid()) {
                    isMain = TextUtils.equals(currentPackageName, info.processName);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return isMain;
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(context);
        AppContextHolder.setContext(context);

        // The thread runs in every process of the app without blocking startup, and loops for as
        // long as consent is missing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!checkAgreement(context)) {
                        Thread.sleep(500L);
                    }
                    // Reads the context stored just above, which is the same one passed in.
                    if (isMainProcess(AppContextHolder.getContext())) {
                        System.loadLibrary("ali_agp");
                    }
                } catch (Throwable ignored) {

                }
            }
        }).start();
    }
}
