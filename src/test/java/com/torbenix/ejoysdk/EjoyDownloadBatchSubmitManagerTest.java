/*
 * Exercises EjoyDownloadBatchSubmitManager end to end: a LocalServer serves the files,
 * MainActivity is set up under Robolectric, and results are read from the Lua callback queue. Each
 * test submits batches built by batch, then waits with awaitLua for the batch's ASYNC_CALL answer
 * and for child results, which arrive wrapped in BATCH_SUBMIT_EVENT callbacks under the batch
 * cbid. Holding the server's gate closed keeps downloads in flight, so tests can read the
 * manager's lookups, cancel or change the network before any child finishes.
 */
package com.torbenix.ejoysdk;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.torbenix.LocalServer;
import com.torbenix.TestSupport;
import com.torbenix.ejoysdk.utils.FileUtil;
import com.torbenix.ejoysdk.utils.tasks.TaskPool;
import com.torbenix.m2.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.torbenix.TestSupport.awaitLua;
import static com.torbenix.TestSupport.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EjoyDownloadBatchSubmitManagerTest {
    private ActivityController<MainActivity> controller;
    private EjoyDownloadBatchSubmitManager manager;
    private File dir;
    /**
     * JUnit makes a new instance per test, so child cbids restart at 100 in each test and follow
     * submission order: 100, 101, 102.
     */
    private int nextCbid = 100;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared first and Wi-Fi set before setup, so the SDK built by
        // MainActivity starts fresh and finds Wi-Fi already active.
        TestSupport.reset(EjoySDK.class, EjoyDownloadBatchSubmitManager.class);
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        manager = EjoyDownloadBatchSubmitManager.getInstance();
        dir = new File(controller.get().getCacheDir(), "dl");
        // Drops callbacks from SDK init, so later searches see only what the test caused.
        TestSupport.drainLua();
    }

    /**
     * Each child's taskId is multiTaskId plus its path, e.g. "m1" and "a/1" give "m1a/1", and its
     * dest mirrors the path under dir; base_url is the server root, and tests store files under
     * "/" plus the same path.
     */
    private JSONObject batch(LocalServer server, String multiTaskId, String strategy, String... paths) throws Exception {
        JSONArray list = new JSONArray();
        for (String path : paths) {
            list.put(new JSONObject().put("cbid", nextCbid++).put("encode_path", path)
                    .put("dest", new File(dir, path).getPath()).put("taskId", multiTaskId + path));
        }
        return new JSONObject().put("list", list)
                .put("opts", new JSONObject().put("multi_task_id", multiTaskId).put("network_strategy", strategy))
                .put("file_ext", new JSONObject().put("base_url", server.url("/")).put("dest_parent_path", dir.getPath()));
    }

    /** The children's ASYNC_CALL results that reached Lua in BATCH_SUBMIT_EVENTs under batchCbid. */
    private static Map<Integer, JSONObject> childResults(List<EjoySDK.LuaCallbackAction> actions, int batchCbid) {
        Map<Integer, JSONObject> results = new HashMap<>();
        try {
            for (EjoySDK.LuaCallbackAction action : actions) {
            // Only wrappers for this batch are read; each ASYNC_CALL item inside is one child's
            // result, keyed by child cbid, with msg holding JSON as a string.
            if (action.cb_type.equals("BATCH_SUBMIT_EVENT") && action.cbid == batchCbid) {
                JSONArray list = new JSONObject(action.msg).optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    if (item.getString("cb_type").equals("ASYNC_CALL")) {
                        results.put(item.getInt("cbid"), new JSONObject(item.getString("msg")));
                    }
                }
            }
            }
        } catch (org.json.JSONException e) {
            // Malformed callback JSON fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        return results;
    }

    private static JSONObject answer(List<EjoySDK.LuaCallbackAction> actions, int cbid) throws Exception {
        // find gives null for an absent cbid, so this is called only after awaitLua has seen it.
        return new JSONObject(find(actions, "ASYNC_CALL", cbid).msg);
    }

    @Test
    public void batchDownloadsFilesAndReportsPerSubmit() throws Exception {
        try (LocalServer server = new LocalServer()) {
            for (String path : new String[]{"a/1", "a/2", "b/3"}) {
                server.files.put("/" + path, ("bytes of " + path).getBytes());
            }
            // Responses are held so the in-flight lookups below can be read before any download
            // ends.
            server.gate = new CountDownLatch(1);
            manager.submit_download_list(7, batch(server, "m1", "", "a/1", "a/2", "b/3"));
            // Cbid 7's ASYNC_CALL is the batch being accepted, which arrives while the gate still
            // blocks every download.
            List<EjoySDK.LuaCallbackAction> seen = awaitLua(l -> find(l, "ASYNC_CALL", 7) != null);
            assertTrue(answer(seen, 7).getBoolean("ret"));
            assertEquals("m1a/2", manager.getDownloadingTaskIdByPath("a/2"));
            // Children got cbids 100, 101, 102 in path order, so 102 is b/3.
            assertEquals("m1b/3", manager.getDownloadingTaskIdByCbid(102));
            assertEquals("a/1", manager.getRequestItemByTaskId("m1a/1").to);
            assertEquals("m1", manager.queryMultiTaskId(7));

            server.gate.countDown();
            seen = awaitLua(l -> childResults(l, 7).size() == 3);
            for (JSONObject result : childResults(seen, 7).values()) {
                assertTrue(result.toString(), result.getBoolean("ret"));
            }
            for (String path : new String[]{"a/1", "a/2", "b/3"}) {
                assertArrayEquals(server.files.get("/" + path), Files.readAllBytes(new File(dir, path).toPath()));
            }
            // Finished children leave the lookups.
            assertNull(manager.getRequestItemByTaskId("m1a/1"));
            assertNull(manager.getDownloadingTaskIdByPath("a/2"));
        }
    }

    @Test
    public void listFileIsReadAndRemovedAndBadListsFail() throws Exception {
        File listFile = new File(dir.getParentFile(), "list.json");
        // An empty list is still accepted, and the list file is deleted after reading, as asserted
        // below.
        Files.write(listFile.toPath(), "[]".getBytes());
        manager.submit_download_list(1, new JSONObject().put("file", listFile.getPath())
                .put("opts", new JSONObject().put("multi_task_id", "f1")));
        // A missing list file fails with FileUtil's CODE_FILE_NOT_FOUND.
        manager.submit_download_list(2, new JSONObject().put("file", new File(dir, "none.json").getPath())
                .put("opts", new JSONObject().put("multi_task_id", "f2")));
        File notArray = new File(dir.getParentFile(), "obj.json");
        // Readable but not a JSON array, which is expected to fail with its own code.
        Files.write(notArray.toPath(), "{}".getBytes());
        manager.submit_download_list(3, new JSONObject().put("file", notArray.getPath())
                .put("opts", new JSONObject().put("multi_task_id", "f3")));
        List<EjoySDK.LuaCallbackAction> seen = awaitLua(l -> find(l, "ASYNC_CALL", 1) != null
                && find(l, "ASYNC_CALL", 2) != null && find(l, "ASYNC_CALL", 3) != null);
        assertTrue(answer(seen, 1).getBoolean("ret"));
        assertFalse(listFile.exists());
        assertFalse(answer(seen, 2).getBoolean("ret"));
        assertEquals(FileUtil.CODE_FILE_NOT_FOUND, answer(seen, 2).getInt("code"));
        assertEquals(7016008, answer(seen, 3).getInt("code"));
    }

    @Test
    public void cancelBeforeWorkerAndMissingFileFail() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.files.put("/here", "x".getBytes());
            // Eight tasks blocking on busy fill TaskPool's four threads and queue four more, so
            // pool work posted for batch m3 waits behind them while the cancel below runs.
            CountDownLatch busy = new CountDownLatch(1);
            for (int i = 0; i < 8; i++) {
                TaskPool.postNetworkTaskHigh(() -> {
                    try {
                        busy.await();
                    } catch (InterruptedException ignored) {
                    }
                });
            }
            manager.submit_download_list(4, batch(server, "m3", "", "here"));
            // Cancelled by multi_task_id before any worker is free; the batch answer is then
            // expected to carry code 7011001.
            manager.on_submit_cancelled("m3");
            busy.countDown();
            // Not in server.files, so the server answers 404; its child cbid is 101 because m3's
            // child took 100.
            manager.submit_download_list(5, batch(server, "m4", "", "missing"));
            List<EjoySDK.LuaCallbackAction> seen = awaitLua(l -> find(l, "ASYNC_CALL", 4) != null
                    && childResults(l, 5).size() == 1);
            assertEquals(7011001, answer(seen, 4).getInt("code"));
            JSONObject child = childResults(seen, 5).get(101);
            assertFalse(child.getBoolean("ret"));
            assertEquals(404, child.getInt("code"));
        }
    }

    @Test
    public void wifiOnlyBatchStopsOnMobileWhileStopped() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.files.put("/w1", "w1".getBytes());
            server.files.put("/w2", "w2".getBytes());
            server.files.put("/k", "k".getBytes());
            // Held so the children are still pending when the network switches to mobile.
            server.gate = new CountDownLatch(1);
            manager.submit_download_list(8, batch(server, "wifi", "wifi_only", "w1", "w2"));
            manager.submit_download_list(9, batch(server, "any", "", "k"));
            awaitLua(l -> find(l, "ASYNC_CALL", 8) != null && find(l, "ASYNC_CALL", 9) != null);

            // The activity is stopped before the switch to LTE, which
            // DeviceInfoUtil.getNetworkType reports as 3; the wifi_only children must then be gone
            // while the default-strategy one stays.
            controller.pause().stop();
            TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
            assertNull(manager.getRequestItemByTaskId("wifiw1"));
            assertNull(manager.getRequestItemByTaskId("wifiw2"));
            assertNotNull(manager.getRequestItemByTaskId("anyk"));

            server.gate.countDown();
            // After resuming, a BATCH_SUBMIT_EVENT with cbid 0 is expected to report the wifi
            // batch stopped, and k, child cbid 102, to succeed.
            controller.restart().resume();
            List<EjoySDK.LuaCallbackAction> seen = awaitLua(l -> find(l, "BATCH_SUBMIT_EVENT", 0) != null
                    && childResults(l, 9).size() == 1);
            JSONObject notice = new JSONObject(find(seen, "BATCH_SUBMIT_EVENT", 0).msg);
            assertEquals("download_state_changed", notice.getString("type"));
            assertEquals("stopped", notice.getString("state"));
            assertEquals("wifi", notice.getJSONObject("data").getString("multi_task_id"));
            assertTrue(childResults(seen, 9).get(102).getBoolean("ret"));
            // Batch 8 reports no child results and w1 was never written.
            assertTrue(childResults(seen, 8).isEmpty());
            assertFalse(new File(dir, "w1").exists());
        }
    }

    @Test
    public void cancelAfterAnotherBatchTookOverAChild() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.files.put("/same", "s".getBytes());
            server.gate = new CountDownLatch(1);
            JSONObject again = batch(server, "m6", "", "same");
            // The m6 child reuses the taskId of m5's child for the same path.
            again.getJSONArray("list").getJSONObject(0).put("taskId", "m5same");
            manager.submit_download_list(10, batch(server, "m5", "", "same"));
            awaitLua(l -> find(l, "ASYNC_CALL", 10) != null);
            manager.submit_download_list(11, again);
            awaitLua(l -> find(l, "ASYNC_CALL", 11) != null);
            server.gate.countDown();
            // Its result comes under batch 11, showing the second batch took that child over.
            awaitLua(l -> childResults(l, 11).size() == 1);
            // Cancelling m5 afterwards still clears batch 10's multi_task_id mapping.
            manager.on_submit_cancelled("m5");
            assertNull(manager.queryMultiTaskId(10));
        }
    }
}
