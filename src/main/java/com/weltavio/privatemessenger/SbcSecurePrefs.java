/*
 * Keeps the login token apart from sbc_prefs, in a private SharedPreferences file of its own.
 */
package com.weltavio.privatemessenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static helpers only. Each call opens the same private file through the application context, so
 * any Context may be passed and none is kept.
 */
public final class SbcSecurePrefs {
    private static final String PREFS_NAME = "sbc_secure_prefs";
    private static final String KEY_AUTH_TOKEN = "auth_token";

    private SbcSecurePrefs() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getAuthToken(Context context) {
        return prefs(context).getString(KEY_AUTH_TOKEN, null);
    }

    public static void setAuthToken(Context context, String token) {
        // commit writes synchronously, so the token is on disk when this returns; a null token
        // removes the key, as Editor.putString does with null.
        prefs(context).edit().putString(KEY_AUTH_TOKEN, token).commit();
    }

    public static void clearAuthToken(Context context) {
        prefs(context).edit().remove(KEY_AUTH_TOKEN).commit();
    }
}
