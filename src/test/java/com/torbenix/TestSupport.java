package com.torbenix;

import android.os.Looper;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.export.SDKEventHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a new application while the SDK's singletons stay in the sandbox:
 * reset() lets each test start from a fresh SDK.
 */
public class TestSupport {
    public static void reset(Class<?>... singletons) throws Exception {
        for (Class<?> klass : singletons) {
            Field field = klass.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static List<EjoySDK.LuaCallbackAction> drainLua() {
        List<EjoySDK.LuaCallbackAction> actions = new ArrayList<>();
        for (EjoySDK.LuaCallbackAction a; (a = EjoySDK.getInstance().pollLuaCallback()) != null; ) {
            actions.add(a);
        }
        return actions;
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records "event:result" for each SDK event. */
    public static class Recorder implements SDKEventHandler {
        public final List<String> events = new ArrayList<>();

        @Override
        public void onEvent(int event, Map<String, Object> resultMap) {
            events.add(event + ":" + resultMap.get("result"));
        }
    }
}
