/*
 * An enum of HTTP request methods, with GET as its only constant.
 */
package com.torbenix.ejoysdk.http;

public enum HttpRequestMethod {
    GET,
}
