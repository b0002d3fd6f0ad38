/*
 * Tests MainActivity's startup around EjoySDK. A normal launch initialises the SDK and reports
 * events 100 and 101 to the activity's hook, while a launch flagged as brought to front finishes
 * without initialising. AGPApplication's process check rejects a secondary process. A
 * privacy-agreement flag in the init metadata makes init report failure until an agreement
 * preference is stored.
 */
package com.torbenix.m2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.torbenix.TestSupport;
import com.torbenix.ejoysdk.EjoySDK;
import com.zenmerel.sdk.AGPApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** MainActivity with the SDK-event hook that UnitySdkActivity leaves to subclasses. */
    public static class HookedActivity extends MainActivity {
        /**
         * Each entry is the event id and the result value joined by a colon, such as "100:true".
         */
        final List<String> events = new ArrayList<>();

        @Override
        protected void onSDKEventHandler(int event, Map<String, Object> resultMap) {
            events.add(event + ":" + resultMap.get("result"));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resets the SDK singleton so every test begins before any init.
        TestSupport.reset(EjoySDK.class);
    }

    @Test
    public void startInitsSdkAndHookGetsEvents() {
        HookedActivity activity = Robolectric.buildActivity(HookedActivity.class).setup().get();
        assertEquals(Arrays.asList("100:true", "101:true"), activity.events);
        // Init keeps the activity as ctx and the application as appCtx.
        assertSame(activity, EjoySDK.getInstance().getCtx());
        assertSame(RuntimeEnvironment.getApplication(), EjoySDK.getInstance().getAppCtx());
    }

    @Test
    public void secondaryProcessIsNotMainProcess() throws Exception {
        // isMainProcess is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method isMainProcess = AGPApplication.class.getDeclaredMethod("isMainProcess", Context.class);
        isMainProcess.setAccessible(true);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(true, isMainProcess.invoke(null, app));
        // Replacing the process list with one whose name for this pid has a ":remote" suffix makes
        // the check fail.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", Process.myPid(), null)));
        assertEquals(false, isMainProcess.invoke(null, app));
    }

    @Test
    public void duplicateBroughtToFrontFinishesWithoutInit() {
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // A null app context shows that init never ran before the activity finished.
        assertNull(EjoySDK.getInstance().getAppCtx());
    }

    @Test
    public void privacyAgreementGatesInit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject meta = new JSONObject().put("enable_permission_agreement", true);
        TestSupport.Recorder refused = new TestSupport.Recorder();
        EjoySDK.getInstance().init(activity, meta, refused);
        // With enable_permission_agreement set and no stored agreement, init answers nothing
        // synchronously, and both events arrive as false only after the main looper runs.
        assertTrue(refused.events.isEmpty());
        TestSupport.idleMain();
        assertEquals(Arrays.asList("100:false", "101:false"), refused.events);

        // Storing "1" under the agreement key lets the next init report true for both events.
        activity.getSharedPreferences("ejoysdk", 0).edit()
                .putString("pref_key_ejoysdk_agreement_showed", "1").commit();
        TestSupport.Recorder agreed = new TestSupport.Recorder();
        EjoySDK.getInstance().init(activity, meta, agreed);
        TestSupport.idleMain();
        assertEquals(Arrays.asList("100:true", "101:true"), agreed.events);
    }
}
