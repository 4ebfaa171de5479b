/*
 * Keeps the access, refresh and device tokens as strings in one private SharedPreferences file,
 * and every write uses commit so that later reads see the change at once. Null tokens are saved as
 * empty strings, and the getters return an empty string when a key is missing, so callers check
 * isEmpty rather than null.
 */
package com.example.bandwidthbuddy;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the session and device tokens in app-private SharedPreferences. */
final class SecureTokenStore {
    private static final String PREFS = "panda_cloud_secure_tokens";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private final SharedPreferences preferences;

    SecureTokenStore(Context context) {
        // Taking the application context ties the preferences to the app, not to the caller's
        // context.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void saveSession(String accessToken, String refreshToken) {
        // Both session keys go through one editor, so a single commit writes them as a pair.
        preferences.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken == null ? "" : accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken == null ? "" : refreshToken)
                .commit();
    }

    String accessToken() {
        return preferences.getString(KEY_ACCESS_TOKEN, "");
    }

    String refreshToken() {
        return preferences.getString(KEY_REFRESH_TOKEN, "");
    }

    void clearSession() {
        // This clears only the session pair; the device token stays until clearDeviceToken runs.
        preferences.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).commit();
    }

    void saveDeviceToken(String deviceToken) {
        preferences.edit().putString(KEY_DEVICE_TOKEN, deviceToken == null ? "" : deviceToken).commit();
    }

    String deviceToken() {
        return preferences.getString(KEY_DEVICE_TOKEN, "");
    }

    void clearDeviceToken() {
        preferences.edit().remove(KEY_DEVICE_TOKEN).commit();
    }
}
