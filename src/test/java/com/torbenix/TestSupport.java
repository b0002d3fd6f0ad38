/*
 * Shared test plumbing: reset clears SDK singletons between tests, awaitLua drives the main looper
 * and polls the SDK's Lua callback queue until a condition holds, and setNetwork fakes
 * connectivity and broadcasts it so the app reacts as on a device. Callbacks taken by one drain
 * are gone from the queue.
 */
package com.torbenix;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.export.SDKEventHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a new application while the SDK's singletons stay in the sandbox:
 * reset() lets each test start from a fresh SDK.
 */
public class TestSupport {
    public static void reset(Class<?>... singletons) throws Exception {
        for (Class<?> klass : singletons) {
            // Each class needs a static field named exactly sInstance; otherwise getDeclaredField
            // throws and the test errors in setup.
            Field field = klass.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static List<EjoySDK.LuaCallbackAction> drainLua() {
        List<EjoySDK.LuaCallbackAction> actions = new ArrayList<>();
        // Polls until null, taking every callback queued so far; each is removed, so a later drain
        // won't return it.
        for (EjoySDK.LuaCallbackAction a; (a = EjoySDK.getInstance().pollLuaCallback()) != null; ) {
            actions.add(a);
        }
        return actions;
    }

    /**
     * Takes Lua callbacks, letting the main looper's clock run, until done holds for those taken.
     */
    public static List<EjoySDK.LuaCallbackAction> awaitLua(Predicate<List<EjoySDK.LuaCallbackAction>> done)
            throws InterruptedException {
        List<EjoySDK.LuaCallbackAction> seen = new ArrayList<>();
        // At most 500 rounds, each advancing the looper clock 100 ms and sleeping 20 ms, so about
        // 50 s of looper time and 10 s of real sleep before giving up.
        for (int i = 0; i < 500 && !done.test(seen); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Real sleep gives pool threads, which run on real time, a chance to post.
            Thread.sleep(20);
            seen.addAll(drainLua());
        }
        // Checked again after the loop so a timeout fails here with a message.
        assertTrue("Lua callbacks not as awaited", done.test(seen));
        return seen;
    }

    public static EjoySDK.LuaCallbackAction find(List<EjoySDK.LuaCallbackAction> actions, String type, int cbid) {
        for (EjoySDK.LuaCallbackAction action : actions) {
            // First match only; null when none matches.
            if (action.cb_type.equals(type) && action.cbid == cbid) {
                return action;
            }
        }
        return null;
    }

    /**
     * Sets the active network (type -1: none) and tells the app with CONNECTIVITY_ACTION.
     */
    public static void setNetwork(int type, int subtype) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        if (type < 0) {
            // A type below 0 clears every network and sets the active one to null, so
            // DeviceInfoUtil.getNetworkType returns 0.
            shadowOf(manager).clearAllNetworks();
        }
        // E.g. TYPE_MOBILE with NETWORK_TYPE_LTE, which getNetworkType maps to 3.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs receivers of the broadcast on the main looper before returning.
        idleMain();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records "event:result" for each SDK event. */
    public static class Recorder implements SDKEventHandler {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onEvent(int event, Map<String, Object> resultMap) {
            // A missing result key records as "null", e.g. "3:null".
            events.add(event + ":" + resultMap.get("result"));
        }
    }
}
