/*
 * Wraps org.json so callers skip JSONException: the typed puts all go through putObject, which
 * logs a failed put instead of throwing, and the converters return null or a plain map.
 */
package com.torbenix.ejoysdk.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON puts without the checked exception.
 */
public class JsonUtil {
    private static final String TAG = "JsonUtil";

    public static void putObject(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }

    /**
     * As with JSONObject.put, a null value removes the key rather than storing it.
     */
    public static void putString(JSONObject json, String key, String value) {
        putObject(json, key, value);
    }

    public static void putInt(JSONObject json, String key, int value) {
        putObject(json, key, value);
    }

    public static void putJSONObject(JSONObject json, String key, JSONObject value) {
        putObject(json, key, value);
    }

    /**
     * Null when the text is no JSON array.
     */
    public static JSONArray toJSONArray(String text) {
        // Null or empty text skips parsing altogether.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Valid JSON that isn't an array, such as "{}", also throws here and gives null.
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Top level only: nested objects and arrays stay org.json values.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
