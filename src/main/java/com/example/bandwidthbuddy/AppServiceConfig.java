/*
 * Resolves the backend base URL from shared preferences, falling back to a bundled default when
 * nothing valid is stored and swapping either legacy website origin for that default. getBaseUrl
 * writes the resolved value back when it differs, so a read may also write. Normalization is
 * delegated to AppApiContract.normalizeBaseUrl.
 */
package com.example.bandwidthbuddy;

import android.content.Context;
import android.content.SharedPreferences;

/** Resolves the currently selected application backend origin. */
public final class AppServiceConfig {

    private static final String PREFS = "bandwidth_buddy_state";
    private static final String KEY_APP_SERVICE_URL = "app_service_url";
    private static final String LEGACY_WEBSITE_ORIGIN =
            "https://legacy-site.example";
    private static final String LEGACY_WEBSITE_WWW_ORIGIN =
            "https://www.legacy-site.example";

    private AppServiceConfig() {}

    public static String getBaseUrl(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String configured =
                preferences.getString(KEY_APP_SERVICE_URL, "");
        String selected = selectBaseUrl(
                configured, "https://api.service-host.example");
        String current = configured == null ? "" : configured.trim();
        // Store the resolved origin whenever it differs from the saved value.
        if (!selected.isEmpty() && !selected.equals(current)) {
            preferences.edit().putString(KEY_APP_SERVICE_URL, selected).apply();
        }
        return selected;
    }

    /**
     * Unlike the selection path, errors from normalization reach the caller, and nothing is
     * stored.
     */
    public static void saveBaseUrl(
            Context context, String rawUrl) {
        String normalized = normalize(rawUrl);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_APP_SERVICE_URL, normalized)
                .apply();
    }

    /**
     * True whenever the bundled default normalizes, since getBaseUrl falls back to it.
     */
    public static boolean isConfigured(Context context) {
        return !getBaseUrl(context).isEmpty();
    }

    /** Validates and normalizes a backend origin. */
    public static String validateCandidate(String rawUrl) {
        return normalize(rawUrl);
    }

    /**
     * A legacy stored origin is replaced only when the fallback is valid and not itself legacy;
     * otherwise the stored origin wins.
     */
    static String selectBaseUrl(
            String configured, String bundledDefault) {
        String fallback = normalizeOrEmpty(bundledDefault);
        String custom = normalizeOrEmpty(configured);
        if (custom.isEmpty()) return fallback;
        if (isLegacyWebsiteOrigin(custom) && !fallback.isEmpty()
                && !isLegacyWebsiteOrigin(fallback)) {
            return fallback;
        }
        return custom;
    }

    /**
     * Trims null to "" and turns an IllegalArgumentException from normalization into "", so a bad
     * value behaves like an unset one.
     */
    private static String normalizeOrEmpty(String value) {
        try {
            return normalize(value == null ? "" : value.trim());
        } catch (IllegalArgumentException unused) {
            return "";
        }
    }

    private static boolean isLegacyWebsiteOrigin(String origin) {
        return LEGACY_WEBSITE_ORIGIN.equals(origin)
                || LEGACY_WEBSITE_WWW_ORIGIN.equals(origin);
    }

    private static String normalize(String rawUrl) {
        return AppApiContract.normalizeBaseUrl(rawUrl, false);
    }
}
