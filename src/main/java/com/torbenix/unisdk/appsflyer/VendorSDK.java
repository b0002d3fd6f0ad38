/*
 * Adapts the AppsFlyer attribution SDK to the SDK proxy framework. vendorInit configures AppsFlyer
 * and starts it unless limited data usage (LDU) was saved as on, and the instance itself receives
 * AppsFlyer's conversion callbacks. After init, the host drives it through jsonCast actions that
 * apply runtime config, toggle LDU or log named events. The startup event and every failure path
 * are reported to analytics through JFUtil with a shared set of dimensions. The LDU choice lives
 * in EjoyPreference so it survives restarts, while mDisableAppsflyer holds the config-level
 * disable for the life of the instance.
 */
package com.torbenix.unisdk.appsflyer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.torbenix.ejoysdk.EjoyPreference;
import com.torbenix.ejoysdk.EjoySysinfo;
import com.torbenix.ejoysdk.utils.JFUtil;
import com.torbenix.ejoysdk.utils.JsonUtil;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorSDK extends SDKProxyBase implements AppsFlyerConversionListener{
    private static final String VENDOR_NAME = "APPSFLYER";
    /**
     * Stored as an int, 1 when LDU is on and 0 when it is off; any value other than 1 counts as
     * off.
     */
    private static final String KEY_PREF_ENABLE_LDU = "EJOY_APPSFLYER_ENABLE_LDU";
    private static final String AF_DEV_KEY = "af_dev_key";
    private final static String LOG_TAG = VENDOR_NAME + "#AF";

    /** jsonCast actions */
    private static final String CAST_COMMIT_EVENT = "CAST_COMMIT_EVENT";
    private static final String CAST_INIT_APPSFLYER = "CAST_INIT_APPSFLYER";
    private static final String CAST_UPDATE_UID = "CAST_UPDATE_UID";
    public static final String CAST_SET_LIMIT_DATA_USAGE = "CAST_SET_LDU";

    /** jf event */
    private static final String JF_EVENT_SDK_STARTUP_3RD = "sdk.startup.3rd";
    private static final String JF_EVENT_AF_EVENT_ERR = "sdk.af.event.error";

    /**
     * Set once the startup analytics event has gone out and never reset, so that event is sent at
     * most once per instance.
     */
    private boolean hasUploadEventStartup = false;
    private Activity mActivity = null;
    private String mAppsFlyerKey = null;
    /**
     * Cached AppsFlyer UID that goes into analytics dimensions; tryUploadEventStartup fills it and
     * jfUploadFailEvent refreshes it.
     */
    private String mAppsFlyerUID = null;
    private boolean mOpenLog = false;
    /**
     * Config-level disable from CAST_INIT_APPSFLYER; enableLDU reads it so that turning LDU off
     * cannot restart tracking that the config switched off.
     */
    private boolean mDisableAppsflyer = false;

    public static final void applogTrace(String s) {
        LogUtil.i(LOG_TAG, s);
    }

    public static final void applogError(String s) {
        Log.e(LOG_TAG, s);
    }

    @Override
    protected void vendorInit(Activity context, JSONObject params, InitListener listener, SDKDelegate sdkDelegate) {
        this.mActivity = context;
        // A null params bundle yields a null key and logging off rather than an exception.
        mAppsFlyerKey = params != null ? params.optString(AF_DEV_KEY) : null;
        mOpenLog = params != null && params.optBoolean("open_log", false);
        initAppsflyer(context, mAppsFlyerKey);
        // Reached even when initAppsflyer failed, because that method catches every Throwable and
        // only reports it, so init success is signalled either way.
        onVendorInitSuccess();
        applogTrace("onVendorInitSuccess");
    }

    @SuppressLint("MissingPermission")
    private void initAppsflyer(Activity activity, String appsFlyerKey){
        try {
            AppsFlyerLib.getInstance().setDebugLog(mOpenLog);
            // This instance is registered as the conversion listener, so AppsFlyer delivers the
            // conversion and attribution callbacks below to it.
            AppsFlyerLib.getInstance().init(appsFlyerKey, this, activity.getApplicationContext());
            // Holds back AppsFlyer's launch reporting until a customer user ID is set, which
            // setInit does through setCustomerIdAndLogSession.
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
            AppsFlyerLib.getInstance().setCollectIMEI(false);

            // Only a saved 1 blocks start; tracking then stays off until enableLDU(false) or a
            // setInit call that turns LDU off restarts it.
            boolean enableLdu = (EjoyPreference.getInt(KEY_PREF_ENABLE_LDU) == 1);
            if (!enableLdu) {
                AppsFlyerLib.getInstance().start(activity.getApplication());
            } else {
                LogUtil.d(LOG_TAG, "LDU enabled, don't start Appsflyer");
            }

            // The UID may not exist this early; if it is still empty, the upload is retried from
            // onConversionDataSuccess.
            tryUploadEventStartup(activity);

            LogUtil.d(LOG_TAG, "[media_sdk]appsflyer android " + AppsFlyerLib.getInstance().getSdkVersion());

        } catch (Throwable e) {
            e.printStackTrace();
            applogError("initApplog error=" + e.getMessage());
            // A null event name means the failure dimensions leave out event_name.
            jfUploadFailEvent(activity, JF_EVENT_SDK_STARTUP_3RD, "init_fail", null, e.getMessage(), "Exception");
        }
    }

    /**
     * 获取归因数据成功
     */
    @Override
    public void onConversionDataSuccess(Map<String, Object> map) {
        applogTrace("onConversionDataSuccess map=" + map);
        // Retry point for the startup event; once the event has been sent, the guard inside makes
        // this call a no-op.
        tryUploadEventStartup(mActivity);
    }

    /**
     * 获取归因数据失败
     */
    @Override
    public void onConversionDataFail(String s) {
        applogTrace("onConversionDataFail s=" + s);
        jfUploadFailEvent(getAppContext(), JF_EVENT_SDK_STARTUP_3RD, "init_fail", null, s,"onConversionDataFail");
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> map) {
        applogTrace("onAppOpenAttribution map=" + map);
    }

    @Override
    public void onAttributionFailure(String s) {
        applogTrace("onAttributionFailure " + s);
    }

    @Override
    public void jsonCast(String action, String json, byte[] params) {
        // Never null, because empty or malformed JSON gives an empty object and each branch falls
        // back to its optX defaults; e.g. CAST_SET_LDU with an empty string calls
        // enableLDU(false).
        JSONObject jsonObject = toJson(json);
        applogTrace("jsonCast: " + action +" ,json: " + json);
        switch (action) {
            case CAST_COMMIT_EVENT:
                commitEvent(jsonObject);
                break;
            case CAST_UPDATE_UID:
                setUniqueId(jsonObject);
                break;
            case CAST_INIT_APPSFLYER:
                setInit(jsonObject);
                break;
            case CAST_SET_LIMIT_DATA_USAGE:
                boolean enable = jsonObject.optBoolean("enable_ldu", false);
                enableLDU(enable);
                break;
            // Unknown actions are ignored; only the trace above records them.
            default:
                break;
        }
    }

    private void enableLDU(boolean enable) {
        LogUtil.d(LOG_TAG, "enable LDU:" + enable);
        // Saved before acting so that initAppsflyer honours the choice on the next launch.
        EjoyPreference.setInt(KEY_PREF_ENABLE_LDU, enable ? 1 : 0);
        if (enable) {
            LogUtil.d(LOG_TAG, "stop appsflyer");
            // stop(true) halts tracking; turning LDU on always issues the stop, even when
            // AppsFlyer is already stopped.
            AppsFlyerLib.getInstance().stop(true, getAppContext());
        } else if (!mDisableAppsflyer && AppsFlyerLib.getInstance().isStopped()){
            LogUtil.d(LOG_TAG, "start appsflyer");
            AppsFlyerLib.getInstance().stop(false, getAppContext());
            AppsFlyerLib.getInstance().start(getAppContext());
        }
    }
    /**
     * Defaults when a key is absent: debuggable false, collect_imei false, currency_code USD,
     * appsflyer_disable false, enable_ldu the choice persisted by CAST_SET_LDU. Unlike
     * CAST_SET_LDU, the enable_ldu value here is not persisted.
     */
    private void setInit(JSONObject tag) {
        try {
            boolean debug = tag.optBoolean("debuggable", false);
            // The open_log flag from vendorInit wins, so debuggable false cannot turn off logging
            // that open_log turned on.
            AppsFlyerLib.getInstance().setDebugLog(mOpenLog || debug);

            JSONObject additionalData = tag.optJSONObject("additionalData");
            if (additionalData != null) {
                AppsFlyerLib.getInstance().setAdditionalData(JsonUtil.toMap(additionalData));
            }

            String utdid = EjoySysinfo.getUtdid();
            // Uses the device utdid as the customer user ID, which releases the hold that
            // waitForCustomerUserId placed in initAppsflyer.
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(utdid, mActivity);
            boolean collectIMEI = tag.optBoolean("collect_imei", false);
            AppsFlyerLib.getInstance().setCollectIMEI(collectIMEI);
            String currencyCode = tag.optString("currency_code", "USD");
            AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);

            mDisableAppsflyer = tag.optBoolean("appsflyer_disable", false);
            // The tag value overrides the saved LDU choice for this call only; e.g. with 1 saved
            // and enable_ldu false, the stop branch is skipped here, yet initAppsflyer on the next
            // launch still skips start.
            boolean enableLdu = tag.optBoolean("enable_ldu", EjoyPreference.getInt(KEY_PREF_ENABLE_LDU) == 1);
            if (mDisableAppsflyer || enableLdu) {
                AppsFlyerLib.getInstance().stop(true, getAppContext());
            } else if (AppsFlyerLib.getInstance().isStopped()) {
                applogTrace("warnning, appsflyer is stop tracking do to lua config: " + tag);
                AppsFlyerLib.getInstance().stop(false, getAppContext());
                AppsFlyerLib.getInstance().start(getAppContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            applogError("setInit error=" + e.getMessage());
            jfUploadFailEvent(getActivity(), JF_EVENT_SDK_STARTUP_3RD, "init_fail", null, e.getMessage(),"Exception");
        }
    }

    private void setRegister(String json) {
        try {
            String uid = new JSONObject(json).getString("uid");
            applogTrace("注册打点成功");
        } catch (Exception e) {
            e.printStackTrace();
            applogError("setRegister 错误=" + e.getMessage());
        }
    }

    private void setUniqueId(JSONObject json) {
        try {
            String uid = json.optString("uid");
            applogTrace("setUniqueId 成功");
        } catch (Exception e) {
            e.printStackTrace();
            applogError("setUniqueId 错误=" + e.getMessage());
        }
    }

    private void commitEvent(JSONObject context) {
        try {
            final String eventName = context.optString("event_name");
            // A missing or empty event_name drops the event without any failure report.
            if (TextUtils.isEmpty(eventName)) {
                applogTrace("commitEvent failed, event_name is empty!");
                return;
            }
            Map<String, Object> eventValue = new HashMap<>();
            JSONObject jsonParams = context.optJSONObject("params");
            if (jsonParams != null) {
                // Values are copied as JSONObject stores them, so nested objects or arrays go in
                // as JSONObject or JSONArray, not as maps.
                Iterator<String> keys = jsonParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    eventValue.put(key, jsonParams.opt(key));
                }
            }
            applogTrace("commitEvent, event_name:" + eventName + ", params:" + jsonParams);
            // Request failures arrive later in onError and are reported with the event name
            // captured in eventName.
            AppsFlyerLib.getInstance().logEvent(getAppContext(), eventName, eventValue, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    applogTrace("commitEvent 成功");
                }

                @Override
                public void onError(int i, String s) {
                    jfUploadFailEvent(getAppContext(), JF_EVENT_AF_EVENT_ERR, "commit_event_fail", eventName, s,"onError");
                }
            });
            applogTrace("commitEvent 成功");
        } catch (Exception e) {
            applogError("commitEvent 错误=" + e.getMessage());
            // optString gives an empty string when event_name is absent, and jfUploadFailEvent
            // then leaves that key out.
            jfUploadFailEvent(getAppContext(), JF_EVENT_AF_EVENT_ERR, "commit_event_fail", context.optString("event_name"), e.getMessage(), "Exception");
            e.printStackTrace();
        }
    }

    private JSONObject toJson(String json) {
        // Returned as-is when the input is empty or parsing fails, so callers always get a
        // non-null object.
        JSONObject j = new JSONObject();

        if (TextUtils.isEmpty(json)) {
            return j;
        }

        try {
            j = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return j;
    }

    /**
     * Synchronized so that checking and setting hasUploadEventStartup happens as one step across
     * the init path and the conversion callback; returns whether the startup event has been sent,
     * either now or earlier.
     */
    private synchronized boolean tryUploadEventStartup(final Context context) {
        LogUtil.i("tryUploadEventStartup");
        // Both conditions gate the upload: an empty UID defers it and a set flag prevents a
        // repeat.
        if (!TextUtils.isEmpty(AppsFlyerLib.getInstance().getAppsFlyerUID(context)) && !hasUploadEventStartup) {
            hasUploadEventStartup = true;

            mAppsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            jfUploadEvent(JF_EVENT_SDK_STARTUP_3RD, "init");
        }

        return hasUploadEventStartup;
    }

    private void jfUploadEvent(final String event, final String action) {
        try {
            applogTrace("上报经分事件 event=" + event);

            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("channel", "appsflyer");
            dimensions.put("vendor", VENDOR_NAME);
            // Same version string that getSDKVersionName returns.
            dimensions.put("version", "6.16.2.1");
            // Always set by tryUploadEventStartup, the only caller, just before this call.
            dimensions.put("AppsFlyerUID", mAppsFlyerUID);
            // Any Throwable from the upload is logged and swallowed, so analytics failures never
            // reach the caller.
            JFUtil.uploadEvent(event, action, dimensions);

        } catch (final Throwable e) {
            applogError("jfUploadEvent e=" + e.getMessage());
        }
    }

    /**
     * Builds failure dimensions: channel, vendor, version, error_message and callback_type always,
     * event_name only when non-empty, and AppsFlyerUID only when AppsFlyer already has one; e.g.
     * an onError for "purchase" before any UID exists sends six keys without AppsFlyerUID.
     */
    private void jfUploadFailEvent(final Context context, final String eventType, final String action, final String eventName, final String message, final String callbackType) {
        try {
            applogTrace("事件失败，上报经分 action = " + action + ", message = " + message + ", callback_type = " + callbackType);

            Map<String, String> dimensions = new HashMap<String, String>();
            dimensions.put("channel", "appsflyer");
            dimensions.put("vendor", VENDOR_NAME);
            dimensions.put("version", "6.16.2.1");
            if (!TextUtils.isEmpty(eventName))
                dimensions.put("event_name", eventName);
            dimensions.put("error_message", message);
            if (!TextUtils.isEmpty(AppsFlyerLib.getInstance().getAppsFlyerUID(context)))
                dimensions.put("AppsFlyerUID", mAppsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context));
            dimensions.put("callback_type", callbackType);
            JFUtil.uploadEvent(eventType, action, dimensions);

        } catch (final Throwable e) {
            applogError("jfUploadEvent e=" + e.getMessage());
        }
    }

    @Override
    public String getSDKName() {
        return VENDOR_NAME;
    }

    @Override
    public String getSDKVersionName() {
        return "6.16.2.1";
    }


}
