/*
 * Each setter writes one key with apply(), which changes the in-memory values at once and writes
 * to disk in the background. A getter called right after a setter therefore sees the new value.
 * LoginActivity writes the user fields, MainActivity treats an empty name as signed out, and
 * upload screens read the id.
 */
package com.nornerix.kshare.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in user and the FCM token, kept in the app's default SharedPreferences.
 * Values not stored yet read as "", except the FCM token, which reads as null.
 */
public class SaveSharedPreference {

    static final String PREF_USER_ID = "user_id";
    static final String PREF_USER_NAME = "user_name";
    static final String PREF_API_TOKEN = "api_token";
    static final String PREF_FCM_TOKEN = "fcm_token";

    static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void setUserID(Context ctx, String userId) {
        getSharedPreferences(ctx).edit().putString(PREF_USER_ID, userId).apply();
    }

    public static String getUserID(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USER_ID, "");
    }

    public static void setUserName(Context ctx, String userName) {
        getSharedPreferences(ctx).edit().putString(PREF_USER_NAME, userName).apply();
    }

    public static String getUserName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USER_NAME, "");
    }

    public static void setApiToken(Context ctx, String apiToken) {
        getSharedPreferences(ctx).edit().putString(PREF_API_TOKEN, apiToken).apply();
    }

    public static String getApiToken(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_API_TOKEN, "");
    }

    public static void setFCMToken(Context ctx, String token) {
        getSharedPreferences(ctx).edit().putString(PREF_FCM_TOKEN, token).apply();
    }

    public static String getFCMToken(Context ctx) {
        // Callers test this result for null; LoginActivity sends "" in its place.
        return getSharedPreferences(ctx).getString(PREF_FCM_TOKEN, null);
    }
}
