package com.torbenix.ejoysdk.utils.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's network threads: a fixed pool that runs its tasks in the order they were posted.
 */
public class TaskPool {
    private static final int NETWORK_THREADS = 4;
    private static final AtomicInteger sThreadCount = new AtomicInteger();
    private static final ExecutorService sNetworkPool = Executors.newFixedThreadPool(NETWORK_THREADS, runnable -> {
        Thread thread = new Thread(runnable, "ejoy_net_" + sThreadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public static void postNetworkTaskHigh(Runnable runnable) {
        sNetworkPool.execute(runnable);
    }
}
