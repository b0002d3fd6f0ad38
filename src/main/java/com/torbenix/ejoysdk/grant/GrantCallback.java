package com.torbenix.ejoysdk.grant;

/**
 * The answer for each permission asked for.
 */
public interface GrantCallback {
    void onGranted(String permission);

    void onDeny(String permission);

    void onDenyNeverAsk(String permission);
}
