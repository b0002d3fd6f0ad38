package com.torbenix.unisdk;

/**
 * Told when a vendor module has finished its init.
 */
public interface InitListener {
    void onSuccess();
}
