package com.torbenix.ejoysdk.utils;

import android.text.TextUtils;

public class StringUtil {
    /**
     * The path without its leading and trailing '/'.
     */
    public static String trimSeparator(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    /**
     * base and path joined by one '/'.
     */
    public static String joinPath(String base, String path) {
        if (TextUtils.isEmpty(base)) {
            return path;
        }
        if (TextUtils.isEmpty(path)) {
            return base;
        }
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
