/*
 * Bridges a Unity/Lua host to the EjoySDK singleton: the luaInit overloads hand the SDK a native
 * state pointer, optionally loading the ejoysdk_jni library first, and init starts SDK
 * initialization for an activity. The static fields _initState, _currActivity and _initHandleQueue
 * are changed under the class lock, which init holds and the SDK callback also takes. A caller
 * that arrives while initialization runs is queued and receives every event the SDK reports, while
 * one that arrives after success gets events 100 and 101 replayed with result true. A failed event
 * 101 returns the state to IDLE, so the next init call starts over.
 */
package com.torbenix.unitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.export.SDKEventHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnityCall {
    private static final String TAG = "UnityCall";
    /**
     * Handlers waiting on the running initialization; every SDK event is delivered to all of them
     * in insertion order.
     */
    private static final ConcurrentLinkedQueue<SDKEventHandler> _initHandleQueue = new ConcurrentLinkedQueue<>();
    /**
     * Activity whose initialization last succeeded, compared by identity in init to detect a
     * switch to another activity.
     */
    private static Activity _currActivity = null;
    private static State _initState = State.IDLE;

    /**
     * The address must be a decimal number string, or Long.valueOf throws NumberFormatException;
     * only "1" enables debug. The native library is not loaded on this path, and the boolean
     * outcome is dropped because an empty string is always returned.
     */
    public static String luaInit(String stateAddressString, String isDebugParam) {
        final long L = Long.valueOf(stateAddressString);
        boolean isDebug = "1".equals(isDebugParam);
        UnityCall.luaInit(L, isDebug, false);
        return "";

    }

    /**
     * Copies assets under relativePath to path using the SDK's context, then returns an empty
     * string.
     */
    public static String copyAssetsToPath(String relativePath, String path) {
        FileUtils.copyAssets(EjoySDK.getInstance().getCtx(), relativePath, path);
        return "";

    }

    /**
     * Loads the native library first and reports whether the SDK accepted the state pointer.
     */
    public static boolean luaInit(long L, boolean isDebug) {
        return luaInit(L, isDebug, true);
    }

    private static boolean luaInit(long L, boolean isDebug, boolean loadLib) {
        // A zero pointer stands for no state, so nothing is loaded and false is returned.
        if (L == 0) {
            return false;
        }
        if (loadLib) {
            // When the .so file is absent only a log line is written and the SDK luaInit is still
            // tried; a file that exists but fails to load returns false.
            if (hasJniLibrary(EjoySDK.getInstance().getCtx())) {
                try {
                    System.loadLibrary("ejoysdk_jni");
                } catch (Throwable e) {
                    return false;
                }
            } else {
                Log.d(TAG, "ejoysdk library not exists");
            }
        }
        // Any Throwable from the SDK, including linkage errors, is turned into false.
        try {
            EjoySDK.getInstance().luaInit(L, isDebug);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "ejoysdk luainit failed");
            return false;
        }
    }

    public static synchronized void init(final Activity activity, SDKEventHandler handler) {
        if (activity == null) {
            Log.e(TAG, "activity null");
            return;
        }

        // After success, a call with a different activity falls back to IDLE so the SDK is
        // initialized again; a run already in progress is left alone.
        if (_currActivity != null && _currActivity != activity) {
            if (_initState == State.INIT_SUCC) {
                _initState = State.IDLE;//强制初始化
            }
        }

        switch (_initState) {
            case INIT_ING:
                if (handler != null) {
                    _initHandleQueue.add(handler);
                }
                break;
            // Both events are delivered synchronously on the calling thread, sharing one map whose
            // result is true.
            case INIT_SUCC:
                if (handler != null) {
                    Map<String, Object> resultMap = new HashMap<String, Object>(1);
                    Log.d(TAG, "has init finished: true");
                    resultMap.put("result", true);

                    handler.onEvent(100, resultMap);
                    handler.onEvent(101, resultMap);
                }
                break;
            default:
                // Marked as running before the SDK call, so calls arriving meanwhile queue up
                // instead of starting a second initialization.
                _initState = State.INIT_ING;
                if (handler != null) {
                    _initHandleQueue.add(handler);
                }
                EjoySDK.getInstance().init(activity, null, new SDKEventHandler() {
                    @Override
                    public void onEvent(int event, Map<String, Object> resultMap) {
                        // Shares init's lock, so a handler is queued either before this dispatch
                        // or after the state it reads has changed.
                        synchronized (UnityCall.class) {
                            switch (event) {
                                case 100:
                                    Log.d(TAG, "has past privancy, result: " + resultMap.get("result"));
                                    break;
                                case 101:
                                    Log.d(TAG, "init finished: " + resultMap.get("result"));
                                    // Unboxing requires event 101 to carry a non-null Boolean
                                    // under "result". On failure the activity is cleared and the
                                    // state reset, so a later init retries.
                                    if ((boolean) resultMap.get("result")) {
                                        _currActivity = activity;
                                        _initState = State.INIT_SUCC;
                                    } else {
                                        _currActivity = null;
                                        _initState = State.IDLE;
                                    }
                                    break;
                            }
                            //派发事件到所有回调
                            Iterator<SDKEventHandler> iterator = _initHandleQueue.iterator();
                            // Handlers run while the class lock is held, so init calls from other
                            // threads wait until dispatch ends.
                            while (iterator.hasNext()) {
                                SDKEventHandler handler = iterator.next();
                                handler.onEvent(event, resultMap);
                            }
                            //仅初始化结束事件清空队列
                            if (event == 101) {
                                _initHandleQueue.clear();
                            }
                        }
                    }
                });
                break;

        }
    }

    /**
     * Looks for libejoysdk_jni.so in the app's native library directory; a null context or any
     * exception from the package lookup gives false.
     */
    private static boolean hasJniLibrary(Context ctx) {
        if (ctx == null) {
            return false;
        }
        boolean ret = false;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_SHARED_LIBRARY_FILES);
            File nativeLibraryDir = new File(applicationInfo.nativeLibraryDir);
            if (nativeLibraryDir.exists()) {
                File soFile = new File(nativeLibraryDir, "libejoysdk_jni.so");
                ret = soFile.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Progress of SDK initialization, changed only by init and its SDK callback.
     */
    private enum State {
        IDLE,//初始值，没有初始化
        INIT_ING,//初始化中
        INIT_SUCC,//初始化成功
    }
}
