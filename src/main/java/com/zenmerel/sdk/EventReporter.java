/*
 * Collects key/value pairs and reports them to a server as one encoded POST. Pairs are buffered
 * until the key init_cost arrives; that call sends every buffered pair at once, and from then on
 * each track call sends its pair immediately. sendEvents wraps the pairs with device and app
 * fields from buildBaseInfo and the text of a private cache file, encodes the JSON, and hands it
 * to BackgroundPoster with a URL built from SdkParams. The static map and initSent flag are
 * guarded by track being synchronized.
 */
package com.zenmerel.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    private static final String TAG = "AGP-JAVA";
    public static final String PROTOCOL_VERSION = "1.0.0";

    private static final String CACHE_FILE = ".dc4agp";
    /**
     * Created once when the class loads, so every report from this process carries the same value.
     */
    private static String sessionId = UUID.randomUUID().toString();
    private static Map<String, String> pendingParams = new HashMap<>();
    private static boolean initSent = false;
    private static ResponseCallback LOG_CALLBACK = new ResponseCallback() {
        @Override
        public void onResponse(int resCode, byte[] result) {
            // Runs on the pool thread; resCode is 0 and result null when no 200 reply was read.
            Log.i(TAG, String.format("resCode:%d, result:%s", resCode, result == null ? null : new String(result)));
        }
    };

    private static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Falls back to "" when the lookup throws.
            version = info.versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return version;
    }

    private static String encodePayload(String json) throws Exception {
        byte[] bytes = json.getBytes();
        final int length = bytes.length;
        // Flips the low four bits (XOR 0x0f) of each byte whose index modulo 3 is 0 or 2: with
        // four bytes, indices 0, 2 and 3 change and 1 stays. Applying the same step twice restores
        // the input.
        for (int i = 0; i < length; i++) {
            bytes[i] ^= 0x0f;
            i += 2;
            if (i < length) {
                bytes[i] ^= 0x0f;
            }

        }
        // Base64.DEFAULT inserts line breaks every 76 characters and a trailing newline.
        bytes = Base64.encode(bytes, Base64.DEFAULT);
        return new String(bytes);
    }

    public static synchronized void track(String key, String value) {
        try {
            // Before init_cost arrives, pairs only accumulate; a repeated key keeps its latest
            // value.
            if (!initSent) {
                pendingParams.put(key, value);
                if (TextUtils.equals("init_cost", key)) {
                    initSent = true;
                    sendEvents(pendingParams);
                } else {
                    // Returns before the clear, so the buffered pairs survive until init_cost.
                    return;
                }
            } else {
                pendingParams.put(key, value);
                sendEvents(pendingParams);
            }
            // sendEvents copies the map into JSON before it returns, so clearing here does not
            // change the request already queued.
            pendingParams.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void sendEvents(Map<String, String> params) {
        try {
            if (params == null || params.size() == 0) {
                return;
            }
            BackgroundPoster poster = new BackgroundPoster();
            // A null context throws inside buildBaseInfo and the report is dropped by the catch
            // below.
            Context context = AppContextHolder.getContext();

            JSONObject paramsJson = new JSONObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramsJson.put(entry.getKey(), entry.getValue());
            }

            JSONObject infoJson = new JSONObject();
            infoJson.put("params", paramsJson);
            // The event name is fixed whatever keys were tracked.
            infoJson.put("event", "agp.init");

            JSONObject payloadJson = new JSONObject();
            payloadJson.put("base", buildBaseInfo(context));
            payloadJson.put("info", infoJson);
            // An empty string when the cache file is missing or unreadable.
            payloadJson.put("dc", readCache(context));
            String payload = payloadJson.toString();

            payload = encodePayload(payload);
            // The Base64 text is ASCII, so this encoding loses nothing.
            byte[] requestBody = payload.getBytes("utf-8");

            poster.post(buildUrl(context), null, requestBody, LOG_CALLBACK);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static JSONObject buildBaseInfo(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("src", "agp");
            json.put("pkg", context.getPackageName());
            json.put("sdkver", SdkParams.getSdkVersion());
            json.put("protoVer", PROTOCOL_VERSION);
            json.put("pf", "android");
            json.put("co", getCountry(context));
            json.put("tm", String.valueOf(System.currentTimeMillis()));
            json.put("osver", String.valueOf(Build.VERSION.SDK_INT));
            json.put("appver", getAppVersion(context));
            // A fresh random value per report, unlike sessionId.
            json.put("vno", UUID.randomUUID().toString());
            json.put("model", Build.MODEL);
            json.put("gid", SdkParams.getGid());
            json.put("projCode", SdkParams.getProjCode());
            json.put("channel", SdkParams.getChannel());
            json.put("region", SdkParams.getRegion());
            json.put("sessionid", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static String readCache(Context context) {
        String result = "";
        FileInputStream is = null;
        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();
            is = context.openFileInput(CACHE_FILE);
            byte[] buff = new byte[512];
            int size;
            while ((size = is.read(buff)) > 0) {
                buffer.write(buff, 0, size);
            }
            buffer.flush();
            result = buffer.toString();
        } catch (Throwable ignored) {

        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (Exception ignored) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result != null ? result : "";
    }

    private static String buildUrl(Context context) {
        // Values are joined as they are; unset SdkParams values appear as the text null.
        return SdkParams.getBaseUrl() + "?pkg=" + context.getPackageName() + "&sdkver=" + SdkParams.getSdkVersion()
                + "&pf=android&co=" + getCountry(context) + "&tm=" + System.currentTimeMillis()
                + "&gid=" + SdkParams.getGid() + "&region=" + SdkParams.getRegion() + "&projCode="
                + SdkParams.getProjCode();
    }

    private static String getCountry(Context context) {
        try {
            final Locale locale;
            // LocaleList exists only from API 24 (N); older releases use the default locale. The
            // country may be an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleList.getDefault().get(0);
            } else {
                locale = Locale.getDefault();
            }
            if (locale != null && locale.getCountry() != null) {
                return locale.getCountry();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
