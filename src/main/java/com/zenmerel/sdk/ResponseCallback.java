/*
 * Receives a request's status code, 0 when none arrived, and the body, or null.
 */
package com.zenmerel.sdk;

public interface ResponseCallback {
    void onResponse(int resCode, byte[] result);
}
