/*
 * Tests the APPSFLYER vendor plugin as seen through EjoySDK. It checks the startup order in the
 * log, the JF_EVENT messages sent to Lua, the stored LDU preference and tracking state driven by
 * jsonCast actions, and failure reporting. Each test starts from a reset SDK and a freshly
 * launched MainActivity, so startup events are already queued before the test body runs. jfEvents
 * drains that queue, which is why it is also called just to discard earlier events.
 */
package com.torbenix.unisdk.appsflyer;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.torbenix.TestSupport;
import com.torbenix.ejoysdk.EjoyPreference;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.m2.MainActivity;
import com.torbenix.unitysdk.UnityCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VendorSDKTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset(EjoySDK.class);
        ShadowLog.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The messages of the JF events that reached Lua. */
    private static List<JSONObject> jfEvents() throws Exception {
        // Callbacks of other types are dropped here, but drainLua has still taken them, so later
        // calls will not see them.
        List<JSONObject> events = new ArrayList<>();
        for (EjoySDK.LuaCallbackAction action : TestSupport.drainLua()) {
            if (action.cb_type.equals("JF_EVENT")) {
                events.add(new JSONObject(action.msg));
            }
        }
        return events;
    }

    private static String name(JSONObject event) throws Exception {
        return event.getString("event") + "/" + event.getString("action");
    }

    /**
     * Sends a vendor action with a JSON payload through jsonCast, with no callback.
     */
    private static void cast(String action, String json) {
        EjoySDK.getInstance().jsonCast("APPSFLYER", action, json, null);
    }

    @Test
    public void startInitsVendorBeforeInitFinishesAndReportsStartupOnce() throws Exception {
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.add(item.msg);
        }
        // The vendor's init success must be logged before the SDK logs that init finished.
        assertTrue(log.indexOf("onVendorInitSuccess") >= 0);
        assertTrue(log.indexOf("onVendorInitSuccess") < log.indexOf("init finished: true"));
        List<JSONObject> events = jfEvents();
        assertEquals(1, events.size());
        assertEquals("sdk.startup.3rd/init", name(events.get(0)));
        // The startup event carries, in its dimensions, the library's UID for this activity.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity),
                events.get(0).getJSONObject("dimensions").getString("AppsFlyerUID"));

        // A second init on another activity must not report startup again.
        UnityCall.init(Robolectric.buildActivity(Activity.class).setup().get(), null);
        TestSupport.idleMain();
        assertTrue(jfEvents().isEmpty());
    }

    @Test
    public void limitDataUsageAndDisableStopTracking() throws Exception {
        // Turning LDU on stores 1 in EjoyPreference and stops tracking, and neither a later init
        // nor CAST_INIT_APPSFLYER restarts it.
        cast("CAST_SET_LDU", "{\"enable_ldu\":true}");
        assertEquals(1, EjoyPreference.getInt("EJOY_APPSFLYER_ENABLE_LDU"));
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        UnityCall.init(Robolectric.buildActivity(Activity.class).setup().get(), null);
        TestSupport.idleMain();
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        cast("CAST_INIT_APPSFLYER", "{}");
        assertTrue(AppsFlyerLib.getInstance().isStopped());

        // Turning LDU off stores 0 and resumes tracking.
        cast("CAST_SET_LDU", "{\"enable_ldu\":false}");
        assertEquals(0, EjoyPreference.getInt("EJOY_APPSFLYER_ENABLE_LDU"));
        assertFalse(AppsFlyerLib.getInstance().isStopped());

        // appsflyer_disable stops tracking in a way that a later LDU off does not undo.
        cast("CAST_INIT_APPSFLYER", "{\"appsflyer_disable\":true}");
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        cast("CAST_SET_LDU", "{\"enable_ldu\":false}");
        assertTrue(AppsFlyerLib.getInstance().isStopped());
    }

    @Test
    public void commitEventNeedsNameAndReportsFailure() throws Exception {
        // Discards the startup events before the checks.
        jfEvents();
        cast("CAST_INIT_APPSFLYER", "{\"appsflyer_disable\":true}");
        cast("CAST_COMMIT_EVENT", "{}");
        // A commit without event_name and an unknown action both send nothing.
        cast("UNKNOWN", "{\"event_name\":\"x\"}");
        assertTrue(jfEvents().isEmpty());
        // With the plugin disabled, a named commit reports commit_event_fail carrying that name.
        cast("CAST_COMMIT_EVENT", "{\"event_name\":\"level_up\"}");
        List<JSONObject> events = jfEvents();
        assertEquals(1, events.size());
        assertEquals("sdk.af.event.error/commit_event_fail", name(events.get(0)));
        assertEquals("level_up", events.get(0).getJSONObject("dimensions").getString("event_name"));
    }

    @Test
    public void conversionFailureReportsInitFail() throws Exception {
        VendorSDK vendor = new VendorSDK();
        // Initialises a separate VendorSDK with null as its second argument and an empty
        // completion callback; its init events are drained next.
        vendor.init(activity, null, () -> { }, EjoySDK.getInstance());
        jfEvents();
        // A conversion-data failure is reported as init_fail, with the message in error_message.
        vendor.onConversionDataFail("no data");
        List<JSONObject> events = jfEvents();
        assertEquals("sdk.startup.3rd/init_fail", name(events.get(0)));
        assertEquals("no data", events.get(0).getJSONObject("dimensions").getString("error_message"));
    }
}
