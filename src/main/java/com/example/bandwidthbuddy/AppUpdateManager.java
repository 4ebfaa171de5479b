/*
 * Decides when an automatic update check may run and acts on an UpdateInfo once it passes
 * metadataIsSafe. beginUpdateCheck limits automatic checks to one per calendar day in a fixed time
 * zone and stores the check time in private preferences. Both openOfficialDownload and
 * notifyAvailable hand the validated HTTPS link to a browsable VIEW intent. openOfficialDownload
 * starts that intent at once, while notifyAvailable wraps it in a notification. Install-related
 * queries in this class return false.
 */
package com.example.bandwidthbuddy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.net.URI;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/** Opens Panda Cloud's official HTTPS release page after strict metadata validation. */
public final class AppUpdateManager {
    /**
     * Preferences file holding the last check time and the two update flags; the public keys are
     * also read outside this class.
     */
    public static final String PREFS = "panda_cloud_app_updates";
    public static final String KEY_AUTO_DOWNLOAD = "auto_download";
    public static final String KEY_WIFI_ONLY = "wifi_only";

    private static final String KEY_LAST_CHECK_AT = "last_check_at";
    private static final String CHANNEL_UPDATES = "app_updates";
    private static final int NOTIFICATION_AVAILABLE = 3101;
    /**
     * Day boundaries use this fixed zone rather than the device zone, so the daily limit rolls
     * over at the same instant on every device.
     */
    private static final ZoneId UPDATE_TIMEZONE = ZoneId.of("America/New_York");

    private AppUpdateManager() {}

    public static void setPreferences(Context context, boolean autoDownload, boolean wifiOnly) {
        // Both preferences are always stored as disabled, whatever is passed in.
        preferences(context).edit().putBoolean(KEY_AUTO_DOWNLOAD, false).putBoolean(KEY_WIFI_ONLY, false).apply();
    }

    /**
     * Returning true also records the current time as the last check, so it should be called once,
     * at the start of a real check. A manual check skips the daily limit but still resets the
     * time, which pushes the next automatic check to the next day.
     */
    public static boolean beginUpdateCheck(Context context, boolean manual) {
        long now = System.currentTimeMillis();
        SharedPreferences preferences = preferences(context);
        long lastCheckAt = preferences.getLong(KEY_LAST_CHECK_AT, 0L);
        if (!manual && !shouldRunAutomaticCheck(lastCheckAt, now)) return false;
        preferences.edit().putLong(KEY_LAST_CHECK_AT, now).apply();
        return true;
    }

    /**
     * In the New York zone, a last check at 23:30 and a current time of 00:10 the next day give
     * true, while 08:00 and 22:00 on the same day give false. A time never stored (0) gives true,
     * and a clock moved back to an earlier day gives false.
     */
    static boolean shouldRunAutomaticCheck(long lastCheckAt, long now) {
        if (lastCheckAt <= 0) return true;
        LocalDate lastDate = Instant.ofEpochMilli(lastCheckAt).atZone(UPDATE_TIMEZONE).toLocalDate();
        LocalDate currentDate = Instant.ofEpochMilli(now).atZone(UPDATE_TIMEZONE).toLocalDate();
        return lastDate.isBefore(currentDate);
    }

    /**
     * Returns true only when starting the activity did not throw. NEW_TASK lets a non-Activity
     * context start it, and visible decides whether failures are shown as a long toast.
     */
    public static boolean openOfficialDownload(Context context, AppUpdateChecker.UpdateInfo info, boolean visible) {
        if (!metadataIsSafe(info)) {
            if (visible) AppLanguage.makeToast(context, "更新信息安全校验未通过，请稍后重试。", Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException exception) {
            if (visible) AppLanguage.makeToast(context, "无法打开官网安全下载页，请检查浏览器设置。", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Does nothing for unsafe metadata. The fixed notification id and request code, together with
     * FLAG_UPDATE_CURRENT, make a newer notice replace the older one and its intent.
     * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
     */
    public static void notifyAvailable(Context context, AppUpdateChecker.UpdateInfo info, String summary, boolean required) {
        if (!metadataIsSafe(info)) return;
        ensureChannel(context);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_AVAILABLE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null or blank summary falls back to a default message; the same text fills both the
        // short line and the expanded style.
        String message = summary == null || summary.trim().isEmpty() ? "请前往熊猫云官网安全下载最新版本。" : summary;
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_UPDATES)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(AppLanguage.translate(context, "Panda Cloud 有新版本 " + info.versionName))
                .setContentText(AppLanguage.translate(context, message))
                .setStyle(new Notification.BigTextStyle().bigText(AppLanguage.translate(context, message)))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager(context).notify(NOTIFICATION_AVAILABLE, builder.build());
    }

    public static void cleanupInstalledUpdateDownloads(Context context, int currentVersionCode) {
        preferences(context).edit().remove("download_id").remove("verified_path").remove("install_prompt_pending").apply();
    }

    public static void resumeCompletedDownload(Context context) {
        // Intentionally does nothing.
    }

    public static boolean claimPendingInstallPrompt(Context context) {
        return false;
    }

    static boolean shouldPromptForInstall(boolean installAllowed, boolean alreadyPrompted) {
        return false;
    }

    static boolean shouldReuseDownload(int currentDownloadId, int pendingDownloadId, int currentVersion, boolean downloaded) {
        return false;
    }

    static boolean metadataIsSafe(AppUpdateChecker.UpdateInfo info) {
        if (info == null || info.versionCode <= 0 || info.downloadUrl == null) return false;
        if (info.apkSizeBytes <= 0 || info.apkSha256 == null || !info.apkSha256.matches("(?i)[0-9a-f]{64}")) return false;
        try {
            URI uri = URI.create(info.downloadUrl);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().trim().isEmpty();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    public static boolean autoDownloadEnabled(Context context) { return false; }
    public static boolean wifiOnlyEnabled(Context context) { return false; }
    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Called before every notification; creating a channel whose id already exists keeps the
     * user's importance setting and only refreshes the name and description.
     */
    private static void ensureChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_UPDATES,
                AppLanguage.translate(context, "应用更新"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(AppLanguage.translate(context, "Panda Cloud 官网安全更新提醒"));
        notificationManager(context).createNotificationChannel(channel);
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
