/*
 * Gives a per-install device id: on the first call, a random UUID with its dashes removed, 32 hex
 * characters, stored under pref_key_ejoysdk_utdid and returned from then on. Synchronized so that
 * two first calls can't make two ids.
 */
package com.torbenix.ejoysdk;

import android.content.SharedPreferences;

import java.util.UUID;

public class EjoySysinfo {
    private static final String PREF_KEY_UTDID = "pref_key_ejoysdk_utdid";

    /**
     * The device id: made once, then kept in the SDK's preferences.
     */
    public static synchronized String getUtdid() {
        SharedPreferences prefs = EjoyPreference.prefs();
        String utdid = prefs.getString(PREF_KEY_UTDID, null);
        if (utdid == null) {
            utdid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREF_KEY_UTDID, utdid).apply();
        }
        return utdid;
    }
}
