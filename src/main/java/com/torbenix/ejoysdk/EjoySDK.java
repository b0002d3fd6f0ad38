/*
 * Holds the process-wide SDK state behind a lazily made singleton: the current activity and
 * application context, the init flow, the vendor modules, the network listeners and a FIFO queue
 * of callbacks for the game's Lua side. init must run before anything that needs the application
 * context, such as EjoyPreference, readSdkConfig or the network monitor. It posts the privacy
 * check and vendor init to the main thread and answers through SDKEventHandler events 100 and 101.
 * The lifecycle methods keep mActivity and mStopped current, and onDestroy of the current activity
 * marks the runtime as shut down. Results are queued through onLuaCallback, for example by
 * LuaCall, and the Lua side drains them with pollLuaCallback.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torbenix.ejoysdk.apmhelper.EjoyNetAnalysisManager;
import com.torbenix.ejoysdk.apmhelper.EjoyNetworkInfo;
import com.torbenix.ejoysdk.apmhelper.EjoyOnSdkListener;
import com.torbenix.ejoysdk.export.SDKEventHandler;
import com.torbenix.ejoysdk.img.picker.DocumentPicker;
import com.torbenix.ejoysdk.utils.IOUtils;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ejoysdk.utils.tasks.RuntimeState;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK core: init, the activity lifecycle, the current activity and context, and the callbacks
 * that the game's Lua side takes from its queue.
 */
public class EjoySDK implements EjoyOnSdkListener, SDKDelegate {
    private static final String TAG = "EjoySDK";
    private static final String SDK_CONFIG = "unisdk/sdkconfig.json";
    private static final String SDK_NAME = "ejoysdk";
    private static final String PREF_KEY_AGREEMENT_SHOWED = "pref_key_ejoysdk_agreement_showed";

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile EjoySDK sInstance;

    /**
     * Activities that implement SDKEventHandler, added in onCreate and dropped in onDestroy;
     * copy-on-write, so events can be sent while the lifecycle changes the list.
     */
    private final List<SDKEventHandler> mEventHandlers = new CopyOnWriteArrayList<>();
    /**
     * Unbounded; each entry stays until the Lua side polls it.
     */
    private final ConcurrentLinkedQueue<LuaCallbackAction> mLuaCallbacks = new ConcurrentLinkedQueue<>();
    private final List<EjoyOnSdkListener> mNetworkListeners = new CopyOnWriteArrayList<>();
    private EjoyNetAnalysisManager mNetAnalysisManager;
    /**
     * Vendor modules keyed by their sdkconfig.json name, so a repeated init reuses each instance.
     */
    private final Map<String, SDKProxyBase> mVendors = new ConcurrentHashMap<>();
    private volatile Activity mActivity;
    private volatile Context mAppCtx;
    /**
     * True between onStop and the next onStart, onRestart or onResume.
     */
    private volatile boolean mStopped = false;
    private volatile long mLuaState = 0;

    private EjoySDK() {
    }

    public static EjoySDK getInstance() {
        // Double-checked, so the lock is taken only while no instance exists.
        if (sInstance == null) {
            synchronized (EjoySDK.class) {
                if (sInstance == null) {
                    sInstance = new EjoySDK();
                }
            }
        }
        return sInstance;
    }

    /**
     * Finishes on the main thread after this call has returned: event 100 tells whether the
     * privacy agreement is passed, then event 101 whether the SDK is set up, once every vendor
     * module listed in assets/unisdk/sdkconfig.json has reported its init. A null config takes the
     * meta of the "ejoysdk" entry of that file.
     */
    public void init(final Activity activity, JSONObject config, final SDKEventHandler handler) {
        mActivity = activity;
        mAppCtx = activity.getApplicationContext();
        // Clears the shutdown flag that onDestroy of the current activity sets.
        RuntimeState.instance().setShutdown(false);
        // Read on the calling thread; a missing or unreadable file gives an empty list, which
        // leaves no vendors to init.
        final JSONArray sdks = readSdkConfig();
        final JSONObject meta = config != null ? config : findSdkMeta(sdks, SDK_NAME);
        // Posted even when init is called on the main thread, so both events always come after
        // init has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean agreed = isPrivacyAgreed(meta);
                LogUtil.i(TAG, "privacy agreed: " + agreed);
                sendEvent(handler, 100, agreed);
                // Without agreement no vendor is inited, and event 101 reports false.
                if (!agreed) {
                    sendEvent(handler, 101, false);
                    return;
                }
                initVendors(activity, sdks, new Runnable() {
                    @Override
                    public void run() {
                        sendEvent(handler, 101, true);
                    }
                });
            }
        });
    }

    /**
     * Inits com.torbenix.unisdk.{name}.VendorSDK for each sdkconfig.json entry other than
     * "ejoysdk" with the entry's meta, created once; a vendor that can't be made counts as
     * reported. done runs once all have reported.
     */
    private void initVendors(Activity activity, JSONArray sdks, final Runnable done) {
        // One count per entry plus one held by the loop itself, so done can't run before every
        // entry has been started, even if vendors report at once. For example, two entries give 3;
        // each report takes one, and the final call after the loop reaches 0.
        final AtomicInteger pending = new AtomicInteger(sdks.length() + 1);
        InitListener reported = new InitListener() {
            @Override
            public void onSuccess() {
                if (pending.decrementAndGet() == 0) {
                    done.run();
                }
            }
        };
        for (int i = 0; i < sdks.length(); i++) {
            JSONObject sdk = sdks.optJSONObject(i);
            String name = sdk != null ? sdk.optString("name") : "";
            // The SDK's own entry has no vendor class and only counts as reported.
            if (SDK_NAME.equals(name)) {
                reported.onSuccess();
                continue;
            }
            try {
                SDKProxyBase vendor = mVendors.get(name);
                if (vendor == null) {
                    // The entry's name picks the package, so the name "foo" loads
                    // com.torbenix.unisdk.foo.VendorSDK through its no-argument constructor.
                    vendor = (SDKProxyBase) Class.forName("com.torbenix.unisdk." + name + ".VendorSDK")
                            .getDeclaredConstructor().newInstance();
                    mVendors.put(name, vendor);
                }
                vendor.init(activity, sdk.optJSONObject("meta"), reported, this);
            } catch (Exception e) {
                LogUtil.e(TAG, "vendor " + name + " init failed: " + e);
                reported.onSuccess();
            }
        }
        // Releases the count held by the loop.
        reported.onSuccess();
    }

    /**
     * Hands the game's jsonCast to the vendor module with that SDK name.
     */
    public void jsonCast(String sdkName, String action, String json, byte[] data) {
        // Matches on each vendor's getSDKName, ignoring case, not on its config key; the first
        // match takes the call.
        for (SDKProxyBase vendor : mVendors.values()) {
            if (vendor.getSDKName().equalsIgnoreCase(sdkName)) {
                vendor.jsonCast(action, json, data);
                return;
            }
        }
        LogUtil.w(TAG, "jsonCast: no vendor " + sdkName);
    }

    /**
     * The rule of AGPApplication's config check: with enable_permission_agreement set, only the
     * preference pref_key_ejoysdk_agreement_showed equal to "1" passes.
     */
    private boolean isPrivacyAgreed(JSONObject meta) {
        // Without meta, or with the flag off, there is nothing to agree to.
        if (meta == null || !meta.optBoolean("enable_permission_agreement", false)) {
            return true;
        }
        // An absent preference reads as "", which fails the check.
        return "1".equals(EjoyPreference.prefs().getString(PREF_KEY_AGREEMENT_SHOWED, ""));
    }

    private void sendEvent(SDKEventHandler initHandler, int event, boolean result) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("result", result);
        // The init handler goes first, then the registered ones; the set stops an activity that is
        // both from getting the event twice.
        Set<SDKEventHandler> handlers = new LinkedHashSet<>();
        if (initHandler != null) {
            handlers.add(initHandler);
        }
        handlers.addAll(mEventHandlers);
        for (SDKEventHandler eventHandler : handlers) {
            eventHandler.onEvent(event, resultMap);
        }
    }

    private JSONArray readSdkConfig() {
        // Needs mAppCtx, which init sets before this call.
        try (InputStream in = mAppCtx.getAssets().open(SDK_CONFIG)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(in, out);
            // Only the "sdks" array is used; a file without it throws and falls back to the empty
            // list.
            return new JSONObject(out.toString("UTF-8")).getJSONArray("sdks");
        } catch (Exception e) {
            LogUtil.e(TAG, "read " + SDK_CONFIG + " failed: " + e);
            return new JSONArray();
        }
    }

    /**
     * Returns the meta of the first entry with that name, or null when no entry matches or the
     * match has no meta object.
     */
    private JSONObject findSdkMeta(JSONArray sdks, String name) {
        for (int i = 0; i < sdks.length(); i++) {
            JSONObject sdk = sdks.optJSONObject(i);
            if (sdk != null && name.equals(sdk.optString("name"))) {
                return sdk.optJSONObject("meta");
            }
        }
        return null;
    }

    public Activity getCtx() {
        return mActivity;
    }

    public Context getAppCtx() {
        return mAppCtx;
    }

    public boolean isStopped() {
        return mStopped;
    }

    /**
     * The game's Lua side takes its callbacks itself, through pollLuaCallback.
     */
    public boolean isPassiveMode() {
        return true;
    }

    public void luaInit(long L, boolean isDebug) {
        mLuaState = L;
        LogUtil.setDebugMode(isDebug);
        EjoyNetAnalysisManager.setDebugMode(isDebug);
        LogUtil.d(TAG, "luaInit, debug on");
    }

    public void onCreate(Activity activity) {
        mActivity = activity;
        // Only activities that implement SDKEventHandler are kept, each of them once.
        if (activity instanceof SDKEventHandler && !mEventHandlers.contains(activity)) {
            mEventHandlers.add((SDKEventHandler) activity);
        }
    }

    public void onStart(Activity activity) {
        mActivity = activity;
        mStopped = false;
    }

    public void onRestart(Activity activity) {
        mActivity = activity;
        mStopped = false;
    }

    public void onResume(Activity activity) {
        mActivity = activity;
        mStopped = false;
        // Each resume is also passed on to the download batch manager.
        EjoyDownloadBatchSubmitManager.getInstance().onResume();
    }

    public void onPause(Activity activity) {
        mActivity = activity;
    }

    public void onStop(Activity activity) {
        mActivity = activity;
        mStopped = true;
    }

    public void onNewIntent(Activity activity, Intent intent) {
        mActivity = activity;
    }

    public void onConfigurationChanged(Activity activity, Configuration config) {
        mActivity = activity;
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        mActivity = activity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mActivity = activity;
        // Every activity result is forwarded to DocumentPicker.
        DocumentPicker.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onDestroy(Activity activity) {
        mEventHandlers.remove(activity);
        // An older activity destroyed after a newer one took over leaves the current activity and
        // the runtime state alone.
        if (mActivity == activity) {
            mActivity = null;
            RuntimeState.instance().setShutdown(true);
        }
    }

    public void registerNetworkStatusChanged(EjoyOnSdkListener listener) {
        // Each listener is kept once.
        if (!mNetworkListeners.contains(listener)) {
            mNetworkListeners.add(listener);
        }
    }

    /**
     * Starts the SDK's network monitor, which hands each change on to the registered listeners.
     */
    public synchronized void networkMonitorStart() {
        // The synchronized check makes only one monitor; later calls do nothing.
        if (mNetAnalysisManager == null) {
            mNetAnalysisManager = new EjoyNetAnalysisManager(mAppCtx);
            mNetAnalysisManager.register(this);
        }
    }

    @Override
    public void onNetworkStatusChanged(EjoyNetworkInfo info) {
        for (EjoyOnSdkListener listener : mNetworkListeners) {
            listener.onNetworkStatusChanged(info);
        }
    }

    public void onLuaCallback(String cbType, int cbid, JSONObject msg, byte[] data) {
        // A null msg is queued as an empty string.
        mLuaCallbacks.add(new LuaCallbackAction(cbType, cbid, msg != null ? msg.toString() : "", data));
    }

    /**
     * The next callback for the game's Lua side, in the order they were made, or null.
     */
    public LuaCallbackAction pollLuaCallback() {
        return mLuaCallbacks.poll();
    }

    public static class LuaCallbackAction {
        public String cb_type;
        public int cbid;
        public String msg;
        public byte[] data;

        public LuaCallbackAction(String cbType, int cbid, String msg, byte[] data) {
            this.cb_type = cbType;
            this.cbid = cbid;
            this.msg = msg;
            this.data = data;
        }
    }
}
