/*
 * Checks HttpRequester against a local server: a POST delivers its body and the callback gets 200
 * with the reply bytes, then a GET answered with 503 gives the callback that code and a null body.
 */
package com.zenmerel.sdk;

import com.torbenix.LocalServer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    @Test
    public void postSendsBodyAndErrorStatusGivesNoResult() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // One-element arrays let the lambda store results, since locals captured by a lambda
            // must be effectively final.
            int[] code = new int[1];
            byte[][] result = new byte[1][];
            ResponseCallback callback = (resCode, body) -> {
                code[0] = resCode;
                result[0] = body;
            };
            new HttpRequester().execute(HttpRequester.HttpMethod.POST, server.url("/p"), null, "hello".getBytes(), callback);
            assertArrayEquals("hello".getBytes(), server.requests.poll(5, TimeUnit.SECONDS).body);
            assertEquals(200, code[0]);
            assertArrayEquals("ok".getBytes(), result[0]);

            server.status = 503;
            new HttpRequester().execute(HttpRequester.HttpMethod.GET, server.url("/g"), null, null, callback);
            // This is read with no wait, so the test expects execute to have called back before
            // returning; result goes from the earlier "ok" to null.
            assertEquals(503, code[0]);
            assertNull(result[0]);
        }
    }
}
