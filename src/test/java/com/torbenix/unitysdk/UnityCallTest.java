/*
 * Tests UnityCall's entry points. Init queues callers while an init is running and answers later
 * callers at once, and luaInit rejects zero and parses string addresses as decimal. The tests also
 * check that assets are copied out to a path, that memory info has five fields, and that
 * onLuaCallback actions drain in posting order.
 */
package com.torbenix.unitysdk;

import android.app.Activity;

import com.torbenix.TestSupport;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.m2.MainActivity;
import com.torbenix.miscutil.AppStatus;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityCallTest {
    private static Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initQueuesWhileRunningThenAnswersAtOnce() {
        Activity first = newActivity();
        TestSupport.Recorder a = new TestSupport.Recorder();
        TestSupport.Recorder b = new TestSupport.Recorder();
        UnityCall.init(first, a);
        UnityCall.init(first, b);
        // Both calls made during the running init wait, and each gets events 100 and 101 once the
        // main looper runs.
        assertTrue(a.events.isEmpty());
        TestSupport.idleMain();
        List<String> both = Arrays.asList("100:true", "101:true");
        assertEquals(both, a.events);
        assertEquals(both, b.events);

        TestSupport.Recorder c = new TestSupport.Recorder();
        // After init has finished, a new caller is answered synchronously.
        UnityCall.init(first, c);
        assertEquals(both, c.events);

        Activity second = newActivity();
        // A different activity replaces the SDK's ctx.
        UnityCall.init(second, null);
        assertSame(second, EjoySDK.getInstance().getCtx());
        TestSupport.idleMain();
        // A null activity leaves c with no new events.
        UnityCall.init(null, c);
        assertEquals(both, c.events);
    }

    @Test
    public void luaInitRefusesZeroAndBindsValidAddress() {
        // A zero address is refused.
        assertFalse(UnityCall.luaInit(0L, true));
        ShadowLog.clear();
        // The string form logs nothing under the EjoySDK tag for "0", but logs debug on for "42"
        // with "1".
        UnityCall.luaInit("0", "1");
        assertTrue(ShadowLog.getLogsForTag("EjoySDK").isEmpty());
        UnityCall.luaInit("42", "1");
        assertEquals("luaInit, debug on", ShadowLog.getLogsForTag("EjoySDK").get(0).msg);
        assertTrue(UnityCall.luaInit(42L, false));
        // Strings are parsed as decimal, so a hex form throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> UnityCall.luaInit("0x2a", "1"));
    }

    @Test
    public void copiesAssetsAndReadsMemory() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dest = new File(activity.getCacheDir(), "copied");
        // Copies the unisdk asset folder, and the copy of sdkconfig.json must match the asset byte
        // for byte.
        UnityCall.copyAssetsToPath("unisdk", dest.getPath());
        try (InputStream in = activity.getAssets().open("unisdk/sdkconfig.json")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dest, "sdkconfig.json").toPath()));
        }
        // GetMemoryInfo returns five values separated by "|".
        assertEquals(5, AppStatus.GetMemoryInfo().split("\\|").length);
    }

    @Test
    public void luaCallbacksComeOutInOrder() throws Exception {
        TestSupport.drainLua();
        for (int i = 1; i <= 3; i++) {
            // Posts three callbacks, and the drain must return them with cbid and n in the same 1,
            // 2, 3 order.
            EjoySDK.getInstance().onLuaCallback("ASYNC_CALL", i, new JSONObject().put("n", i), null);
        }
        List<EjoySDK.LuaCallbackAction> actions = TestSupport.drainLua();
        assertEquals(3, actions.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, actions.get(i).cbid);
            assertEquals(i + 1, new JSONObject(actions.get(i).msg).getInt("n"));
        }
    }
}
