/*
 * Queues an ASYNC_CALL callback with the given cbid, JSON and bytes on EjoySDK's queue for the Lua
 * side to poll.
 */
package com.torbenix.ejoysdk;

import org.json.JSONObject;

/**
 * Answers the game's asynchronous Lua calls.
 */
public class LuaCall {
    public static final String ASYNC_CALL = "ASYNC_CALL";

    public static void onAsyncCallResponse(int cbid, JSONObject json, byte[] data) {
        EjoySDK.getInstance().onLuaCallback(ASYNC_CALL, cbid, json, data);
    }
}
