/*
 * Holds display, statistics and preload settings for a web view screen, parsed from a JSON option
 * string. The string constructor reads each public field from its JSON key and falls back to that
 * field's default. The parsed JSONObject is kept so that parceling writes the raw JSON text, and
 * the receiving side rebuilds the options through the same constructor. toJSONObject and toString
 * output only compactMode and closeEventData.
 */
package com.torbenix.ejoysdk.browser;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserOption implements Parcelable {
    public boolean compactMode = false;
    public boolean hideCloseBtn = false;
    public boolean statOpen = true;
    public boolean statPerformance = false;
    public boolean statError = true;
    public boolean useCutout = false;
    public String traceId;
    //BrowserToolsBar config
    public JSONObject toolbarConfig = null;

    public String closeEventData = "";
    public String fallbackUrl = "";
    public String webViewId = "";
    public String fromSource = "";
    public boolean disableBackKeyPress = false; // 是否禁用返回键
    public boolean enableAutoMediaPlayback = false; // 是否自动开始播放视频
    public boolean enableLoading = true; // 是否显示loading
    public boolean disableAutoFontSize = false; // 是否禁用自动调整字体
    public String backKeyAction = ""; // 自定义返回事件

    //是否使用fragment来加载webview
    public boolean useFragment = false;
    // 预加载
    public boolean preload = false;
    // 预加载保活
    public boolean preloadKeepAlive = false;

    // 预加载刷新
    public boolean preloadRefresh = false;

    //是否使用自有的http error页面
    public boolean useCustomErrorPage = true;

    /**
     * HTTP status codes treated as errors; it starts from a fixed 4xx/5xx list that
     * custom_http_error can only extend, never shrink.
     */
    public Set<Integer> customHttpErrorIntercept;

    public String screenOrientation = "";

    // 当前原始的配置信息
    private JSONObject jsonObject;

    /**
     * Reads back the single string that writeToParcel wrote.
     */
    private BrowserOption(Parcel in) {
        this(in.readString());
    }

    /**
     * A null or empty option becomes "{}", so every default applies. On malformed JSON it returns
     * early: jsonObject stays null, the fields keep their initializer defaults and
     * customHttpErrorIntercept is left null.
     */
    public BrowserOption(String option) {

        if (TextUtils.isEmpty(option)) option = "{}";

        try {
            jsonObject = new JSONObject(option);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The keys mix camelCase and snake_case spellings. Early lines fall back to the field's
        // current value, later ones to literals that match the initializers.
        compactMode = jsonObject.optBoolean("compactMode", compactMode);
        hideCloseBtn = jsonObject.optBoolean("hide_close_btn", hideCloseBtn);
        statPerformance = jsonObject.optBoolean("stat_performance", statPerformance);
        statOpen = jsonObject.optBoolean("stat_open", statOpen);
        statError = jsonObject.optBoolean("stat_error", statError);
        closeEventData = jsonObject.optString("closeEventData", closeEventData);
        fallbackUrl = jsonObject.optString("fallback_url", fallbackUrl);
        useCutout = jsonObject.optBoolean("use_cutout", useCutout);
        webViewId = jsonObject.optString("webview_id", webViewId);
        fromSource = jsonObject.optString("from_source", fromSource);
        disableBackKeyPress = jsonObject.optBoolean("disable_backkey_press", false);
        backKeyAction = jsonObject.optString("backkey_action", "");
        // optJSONObject yields null when the key is missing or does not hold an object.
        toolbarConfig = jsonObject.optJSONObject("toolbar");
        enableAutoMediaPlayback = jsonObject.optBoolean("enable_auto_media_playback", false);
        enableLoading = jsonObject.optBoolean("enable_loading", true);
        disableAutoFontSize = jsonObject.optBoolean("disable_auto_fontsize", false);
        preload = jsonObject.optBoolean("preload", false);
        preloadKeepAlive = jsonObject.optBoolean("preload_keep_alive", false);
        preloadRefresh = jsonObject.optBoolean("preload_refresh", false);
        useFragment = jsonObject.optBoolean("use_fragment", false);
        useCustomErrorPage = jsonObject.optBoolean("custom_error", true);
        screenOrientation = jsonObject.optString("screen_orientation", "");

        customHttpErrorIntercept = new HashSet<>();
        customHttpErrorIntercept.addAll(Arrays.asList(
                400,401,402,403,404,405,406,407,408,409,
                410,411,412,413,414,415,416,417,421,422,
                423,424,425,426,427,428,429,431,451,
                500,501,502,503,504,505,506,507,508,510,511));
        // optInt returns 0 for entries that are not numbers, so ["abc", 418] adds 0 and 418.
        // Duplicate codes collapse in the set.
        if (jsonObject.has("custom_http_error")) {
            JSONArray ary = jsonObject.optJSONArray("custom_http_error");
            if (ary != null) {
                for (int i = 0; i < ary.length(); i++) {
                    customHttpErrorIntercept.add(ary.optInt(i));
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only these two fields are written, so toString and any logs built from it show just these.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("compactMode", compactMode);
            object.put("closeEventData", closeEventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the original JSON, so fields changed after construction are not carried across
        // the parcel. When parsing failed, "{}" is written instead.
        dest.writeString(jsonObject != null ? jsonObject.toString() : "{}");
    }

    public static final Parcelable.Creator<BrowserOption> CREATOR = new Parcelable.Creator<BrowserOption>() {

        @Override
        public BrowserOption createFromParcel(Parcel in) {
            return new BrowserOption(in);
        }

        @Override
        public BrowserOption[] newArray(int size) {
            return new BrowserOption[size];
        }
    };
}
