/*
 * Persists the auth token, the numeric user ID and the phone number in one private
 * SharedPreferences file through static helpers, each of which opens that file via getPrefs.
 * Writes use apply, so the disk write is queued in the background, but later reads in the same
 * process see the new value at once.
 */
package com.dordavo.dordavo78.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for storing the authorization token and user data.
 */
public class TokenStore {
    private static final String PREF_NAME = "dordavo78_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_PHONE = "user_phone";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void saveUserPhone(Context context, String phone) {
        getPrefs(context).edit().putString(KEY_USER_PHONE, phone).apply();
    }

    public static String getUserPhone(Context context) {
        // Returns a fixed placeholder string instead of null when no phone was saved, so callers
        // never get null here.
        return getPrefs(context).getString(KEY_USER_PHONE, "Не указан");
    }

    public static void saveAccessToken(Context context, String token) {
        getPrefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    public static String getAccessToken(Context context) {
        return getPrefs(context).getString(KEY_TOKEN, null);
    }

    public static void saveUserId(Context context, long userId) {
        getPrefs(context).edit().putLong(KEY_USER_ID, userId).apply();
    }

    public static long getUserId(Context context) {
        // Returns -1 when no ID has been saved, for example after clear.
        return getPrefs(context).getLong(KEY_USER_ID, -1);
    }

    public static void clear(Context context) {
        // Removes every key in this file, not just the token.
        getPrefs(context).edit().clear().apply();
    }
}
