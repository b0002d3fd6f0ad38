package com.torbenix.ejoysdk.utils.tasks;

/**
 * Shut down once the SDK's current activity is destroyed, running again after init.
 */
public class RuntimeState {
    private static final RuntimeState INSTANCE = new RuntimeState();
    private volatile boolean mShutdown = false;

    public static RuntimeState instance() {
        return INSTANCE;
    }

    public boolean isShutdown() {
        return mShutdown;
    }

    public void setShutdown(boolean shutdown) {
        mShutdown = shutdown;
    }
}
