package com.torbenix.unisdk;

/**
 * The SDK core as a vendor module sees it.
 */
public interface SDKDelegate {
}
