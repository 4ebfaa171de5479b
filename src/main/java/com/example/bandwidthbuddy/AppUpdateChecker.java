/*
 * Asks the update server whether a newer Android build exists and turns the answer into an
 * UpdateInfo, or null when there is nothing to offer. check runs requestUpdate on a one-off
 * background executor and posts a non-null result to the main looper, while checkBlocking runs the
 * same request on the caller's thread. requestUpdate sends a GET with client headers and reads the
 * body through readAll, which caps its size. It unwraps the response through AppApiContract and
 * keeps the update only if the advertised code is higher and resolveDownloadUrl yields a usable
 * link. Any exception during the request becomes null.
 */
package com.example.bandwidthbuddy;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUpdateChecker {
    /**
     * Normalized once in the constructor; when it is empty, requestUpdate returns null without
     * touching the network.
     */
    private final String baseUrl;
    /**
     * Bound to the main looper, so the callback runs on the UI thread whichever thread called
     * check.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onUpdateAvailable(UpdateInfo info);
    }

    public static class UpdateInfo {
        public int versionCode;
        public String versionName = "";
        public boolean required;
        public String downloadUrl = "";
        public String releaseNotes = "";
        public String apkSha256 = "";
        public long apkSizeBytes;
        /**
         * 21600 seconds is six hours; requestUpdate overwrites it with the server value, raised to
         * at least 900.
         */
        public long checkIntervalSeconds = 21600;
    }

    public AppUpdateChecker(String baseUrl) {
        this.baseUrl = AppApiContract.normalizeBaseUrl(baseUrl, false);
    }

    /**
     * Runs the request on a background thread of its own, released when the check ends so that one
     * checker can check again, and delivers the result on the main looper.
     * The callback is never invoked when there is no update or the request fails.
     */
    public void check(int currentVersionCode, Callback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            UpdateInfo info = requestUpdate(currentVersionCode);
            if (info != null) mainHandler.post(() -> callback.onUpdateAvailable(info));
        });
        executor.shutdown();
    }

    /**
     * Returns null both for "no update" and for any failure, and does network I/O on the calling
     * thread, so on Android it must not be called from the main thread.
     */
    public UpdateInfo checkBlocking(int currentVersionCode) {
        return requestUpdate(currentVersionCode);
    }

    private UpdateInfo requestUpdate(int currentVersionCode) {
        if (baseUrl.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + "/api/v1/app/version?platform=android&version_code=" + currentVersionCode);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each get their own 5 second limit, which bounds how long a
            // background check can hang.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Language", AppLanguage.acceptLanguageFromDefaultLocale());
            connection.setRequestProperty("X-Client-Type", "native");
            connection.setRequestProperty("X-API-Schema-Version", String.valueOf(AppApiContract.SCHEMA_VERSION));
            connection.setRequestProperty("X-App-Version-Code", String.valueOf(206));
            connection.setRequestProperty("X-Request-Id", AppApiContract.newRequestId());

            int statusCode = connection.getResponseCode();
            // Non-2xx bodies are read from the error stream so that parseEnvelope still sees the
            // server's error payload.
            String body = readAll(statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject data = AppApiContract.normalizeEndpointData("/api/v1/app/version", AppApiContract.parseEnvelope(statusCode, body));
            // A missing field defaults to the current code, so the check below treats its absence
            // as "no update"; with current 205, a latest of 205 gives null and 206 continues.
            int latestVersionCode = data.optInt("latest_version_code", currentVersionCode);
            if (latestVersionCode <= currentVersionCode) return null;

            UpdateInfo info = new UpdateInfo();
            info.versionCode = latestVersionCode;
            info.versionName = data.optString("latest_version_name", String.valueOf(latestVersionCode));
            int minimumVersionCode = data.optInt("minimum_version_code", 1);
            // With current 150 and minimum 180 the update is required even if force_update is
            // false; the default minimum of 1 leaves only force_update to decide for any positive
            // code.
            info.required = data.optBoolean("force_update", false) || currentVersionCode < minimumVersionCode;
            info.downloadUrl = resolveDownloadUrl(data.optString("download_url", ""));
            // An update without a usable link cannot be offered, so the whole result is dropped
            // rather than returned half-filled.
            if (info.downloadUrl.isEmpty()) return null;
            info.apkSizeBytes = data.optLong("apk_size_bytes", 0);
            // Locale.US keeps the uppercasing free of locale-specific case rules, so the hex
            // digest reads the same on every device.
            info.apkSha256 = data.optString("apk_sha256", "").trim().toUpperCase(Locale.US);
            // A server value of 60 becomes 900, and a missing value gives 21600.
            info.checkIntervalSeconds = Math.max(900, data.optLong("check_interval_seconds", 21600));

            JSONArray notes = null;
            // Notes are looked up by the full language tag, then by the part before the first
            // hyphen ("en-US" then "en"), then in the unlocalized release_notes array.
            JSONObject localizedNotes = data.optJSONObject("release_notes_i18n");
            if (localizedNotes != null) {
                String language = AppLanguage.acceptLanguageFromDefaultLocale();
                notes = localizedNotes.optJSONArray(language);
                if (notes == null) notes = localizedNotes.optJSONArray(language.split("-")[0]);
            }
            if (notes == null) notes = data.optJSONArray("release_notes");
            if (notes != null) {
                StringBuilder output = new StringBuilder();
                // Blank entries are skipped and each kept note becomes a bullet line joined by
                // newlines, so [" a ", "", "b"] gives "• a\n• b".
                for (int index = 0; index < notes.length(); index++) {
                    String note = notes.optString(index).trim();
                    if (!note.isEmpty()) {
                        if (output.length() > 0) output.append('\n');
                        output.append("• ").append(note);
                    }
                }
                info.releaseNotes = output.toString();
            }
            return info;
        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on every path, including the early null returns, so no connection is left open.
            if (connection != null) connection.disconnect();
        }
    }

    private String resolveDownloadUrl(String rawValue) {
        String value = rawValue == null ? "" : rawValue.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            try { return AppApiContract.validateDownloadUrl(value, false); } catch (IllegalArgumentException ignored) { return ""; }
        }
        String resolved = value.startsWith("/") ? baseUrl + value : value.isEmpty() ? "" : baseUrl + "/" + value;
        if (resolved.isEmpty()) return "";
        try { return AppApiContract.validateDownloadUrl(resolved, false); } catch (IllegalArgumentException ignored) { return ""; }
    }

    private String readAll(InputStream stream) throws Exception {
        StringBuilder output = new StringBuilder();
        // readLine drops line breaks, so a multi-line JSON body is joined into one line; this is
        // still valid JSON, since JSON strings cannot hold raw newlines.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
                // The limit is checked after each whole line, so one oversized line is read in
                // full before the exception; requestUpdate then swallows it and returns null.
                if (output.length() > AppApiContract.MAX_RESPONSE_CHARS) throw new Exception("APP 更新响应超过客户端安全限制。");
            }
        }
        return output.toString();
    }
}
