/*
 * Runs each HTTP POST on a cached thread pool so callers return at once. The pool is static and
 * shared by every instance; idle threads are reused and new ones created on demand, and the
 * callback runs on the pool thread.
 */
package com.zenmerel.sdk;

import com.zenmerel.sdk.HttpRequester.HttpMethod;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundPoster {
    private static volatile ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private HttpRequester client = new HttpRequester();

    public void post(final String url, final Map<String, String> headers, final byte[] data,
                     final ResponseCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                client.execute(HttpMethod.POST, url, headers, data, callback);
            }
        });
    }
}
