/*
 * Delivers an asynchronous outcome: a result, or a failure code with message.
 */
package com.torbenix.ejoysdk.utils;

public interface AsyncCallback<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
