/*
 * Tests EventReporter under Robolectric against a local HTTP server: events tracked before
 * init_cost are held, then sent together in one agp.init POST whose query and base block carry the
 * SdkParams values, and later events go out one per request. SdkParams is static state, so it is
 * set before the first track call, and decode reverses the body encoding so the JSON can be read.
 */
package com.zenmerel.sdk;

import com.torbenix.LocalServer;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    /** Undoes the payload's encoding: Base64, then the low four bits flipped at each index not 1 mod 3. */
    private static JSONObject decode(byte[] body) throws Exception {
        // The MIME decoder skips line separators in the body, which the basic decoder would
        // reject.
        byte[] bytes = Base64.getMimeDecoder().decode(body);
        for (int i = 0; i < bytes.length; i++) {
            if (i % 3 != 1) {
                // XOR with 0x0f is its own inverse, so the same flip undoes the encoding; for
                // example, bytes at indices 0, 2, 3 and 5 change, while those at 1 and 4 stay.
                bytes[i] ^= 0x0f;
            }
        }
        return new JSONObject(new String(bytes, "UTF-8"));
    }

    @Test
    public void tracksWaitForInitCostThenGoOneByOne() throws Exception {
        try (LocalServer server = new LocalServer()) {
            SdkParams.setBaseUrl(server.url("/agp"));
            SdkParams.setSdkVersion("1.2.3");
            SdkParams.setGid("g7");
            SdkParams.setRegion("r1");
            SdkParams.setProjCode("p9");
            SdkParams.setChannel("c5");

            EventReporter.track("step", "1");
            // No request within 300 ms shows that step is held rather than sent before init_cost.
            assertNull(server.requests.poll(300, TimeUnit.MILLISECONDS));
            EventReporter.track("init_cost", "42");
            LocalServer.Request first = server.requests.poll(10, TimeUnit.SECONDS);
            assertEquals("POST", first.method);
            assertEquals("/agp", first.uri.getPath());
            String query = first.uri.getQuery();
            for (String part : new String[]{"pkg=com.torbenix.m2", "sdkver=1.2.3", "gid=g7", "region=r1", "projCode=p9"}) {
                assertTrue(query, query.contains(part));
            }
            JSONObject payload = decode(first.body);
            JSONObject base = payload.getJSONObject("base");
            assertArrayEquals(new String[]{"1.2.3", "g7", "p9", "c5", "r1"}, new String[]{base.getString("sdkver"),
                    base.getString("gid"), base.getString("projCode"), base.getString("channel"), base.getString("region")});
            assertEquals("agp.init", payload.getJSONObject("info").getString("event"));
            JSONObject held = payload.getJSONObject("info").getJSONObject("params");
            // Exactly two params: the held step merged with the init_cost that released it.
            assertEquals(2, held.length());
            assertEquals("1", held.getString("step"));
            assertEquals("42", held.getString("init_cost"));

            EventReporter.track("later", "x");
            JSONObject params = decode(server.requests.poll(10, TimeUnit.SECONDS).body)
                    .getJSONObject("info").getJSONObject("params");
            // Only later is present, and the empty poll that follows shows that no held event is
            // sent again.
            assertEquals("{\"later\":\"x\"}", params.toString());
            assertNull(server.requests.poll(300, TimeUnit.MILLISECONDS));
        }
    }
}
