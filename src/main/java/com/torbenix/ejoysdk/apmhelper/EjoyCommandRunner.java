package com.torbenix.ejoysdk.apmhelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the network probe commands of EjoyNetAnalysisManager on a thread of its own.
 */
public class EjoyCommandRunner {
    private ExecutorService mExecutor;

    public synchronized void start() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Stops the probes that are running; the runner stays started.
     */
    public synchronized void cancel() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    public synchronized void shutdownNow() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }
}
