/*
 * Packs an analytics event, its action and its dimensions into one JSON message and passes it to
 * the SDK's Lua callback as a JF_EVENT with code 0.
 */
package com.torbenix.ejoysdk.utils;

import com.torbenix.ejoysdk.EjoySDK;

import java.util.Map;

import org.json.JSONObject;

/**
 * Analytics events go to the game's Lua side, which uploads them.
 */
public class JFUtil {
    public static final String JF_EVENT = "JF_EVENT";

    public static void uploadEvent(String event, String action, Map<String, String> dimensions) {
        JSONObject msg = new JSONObject();
        JsonUtil.putString(msg, "event", event);
        JsonUtil.putString(msg, "action", action);
        JsonUtil.putJSONObject(msg, "dimensions", new JSONObject(dimensions));
        EjoySDK.getInstance().onLuaCallback(JF_EVENT, 0, msg, null);
    }
}
