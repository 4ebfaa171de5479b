/*
 * Records screen views, per-screen durations and user actions as JSON events in a per-user
 * SharedPreferences queue, and uploads them in batches through ResourceApiClient. Every entry
 * point and both network callbacks synchronize on the tracker, so reads and writes of the queue
 * and of the flushing flag happen one at a time. Nothing is sent until attach supplies a client,
 * and events pile up until then, with the oldest dropped past 500. A screen stays open until
 * another screen or pause closes it, which records a duration event. A successful upload removes
 * only the event ids it sent, so events queued during the request stay for a later flush.
 */
package com.example.bandwidthbuddy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserActivityTracker {
    /**
     * Hard cap on stored events; enqueue drops from the front, so the oldest are lost first.
     */
    private static final int MAX_QUEUE = 500;
    /**
     * Most events one POST carries; longer queues go out over several chained flushes.
     */
    private static final int BATCH_SIZE = 80;
    private static final String PREFS = "panda_user_activity_";
    private static final String QUEUE_KEY = "event_queue";

    private final SharedPreferences preferences;
    /**
     * One random id per tracker instance, stamped on every event it creates.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private ResourceApiClient api;
    private String deviceId = "";
    private String activeScreen = "";
    /**
     * Epoch milliseconds when the active screen opened; 0 means no timer is running, and
     * closeActiveScreen then records nothing.
     */
    private long activeScreenStartedAt;
    /**
     * True while a POST is in flight, which blocks a second overlapping flush; either callback
     * clears it.
     */
    private boolean flushing;

    UserActivityTracker(Context context, String userKey) {
        // Characters outside a-z, 0-9, _ and - become "_". For example " Bob.Smith " becomes
        // "bob_smith". Keys that differ only in case or in replaced characters therefore share one
        // preferences file.
        String safeKey = userKey == null ? "anonymous" : userKey.trim().toLowerCase().replaceAll("[^a-z0-9_-]", "_");
        if (safeKey.isEmpty()) {
            safeKey = "anonymous";
        }
        // Application context, so the preferences do not hold on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS + safeKey, Context.MODE_PRIVATE);
    }

    synchronized void attach(ResourceApiClient client, String newDeviceId) {
        api = client;
        // Only events created after this point carry the new device id; events already queued keep
        // the value they were built with.
        deviceId = newDeviceId == null ? "" : newDeviceId;
        // Sends anything queued before a client was available.
        flush();
    }

    synchronized void screen(String screenCode) {
        String safeScreen = safeCode(screenCode, "home");
        // A repeat of the current screen is ignored, so its timer is not restarted and no
        // duplicate view is logged.
        if (safeScreen.equals(activeScreen)) {
            return;
        }
        // The previous screen is closed first, so its duration is credited to it and not to the
        // new one.
        closeActiveScreen();
        activeScreen = safeScreen;
        activeScreenStartedAt = System.currentTimeMillis();
        enqueue(event("screen_view", safeScreen, "", 0, null));
        flushIfNeeded();
    }

    synchronized void action(String actionCode) {
        action(actionCode, null);
    }

    synchronized void action(String actionCode, JSONObject metadata) {
        // An action with no open screen is filed under "unknown_page", and an invalid action code
        // becomes "unknown_action".
        enqueue(event("action", activeScreen.isEmpty() ? "unknown_page" : activeScreen, safeCode(actionCode, "unknown_action"), 0, metadata));
        flushIfNeeded();
    }

    synchronized void pause() {
        // Closing the screen here keeps time spent in the background out of its duration.
        closeActiveScreen();
        flush();
    }

    synchronized void resume(String fallbackScreen) {
        // Only reopens a screen after pause or before any screen; screen() still sanitizes the
        // fallback and uses "home" if it is invalid.
        if (activeScreen.isEmpty()) {
            screen(fallbackScreen);
        }
    }

    private void closeActiveScreen() {
        if (activeScreen.isEmpty() || activeScreenStartedAt <= 0) {
            return;
        }
        // Elapsed seconds are clamped to 1..86400. For example 400 ms gives 0, raised to 1, and
        // two days is cut to 86400.
        long durationSeconds = Math.max(1, Math.min(86400, (System.currentTimeMillis() - activeScreenStartedAt) / 1000L));
        enqueue(event("screen_duration", activeScreen, "", durationSeconds, null));
        // Clearing the screen lets a later screen() call with the same code log a fresh view.
        activeScreen = "";
        activeScreenStartedAt = 0;
    }

    /**
     * action_code is left out when empty and metadata when null. occurred_at is in epoch seconds,
     * while the timer above uses milliseconds.
     */
    private JSONObject event(String type, String screenCode, String actionCode, long durationSeconds, JSONObject metadata) {
        JSONObject item = new JSONObject();
        try {
            item.put("event_id", UUID.randomUUID().toString());
            item.put("session_id", sessionId);
            item.put("device_id", deviceId);
            item.put("event_type", type);
            item.put("screen_code", screenCode);
            if (!actionCode.isEmpty()) {
                item.put("action_code", actionCode);
            }
            item.put("duration_seconds", durationSeconds);
            item.put("occurred_at", System.currentTimeMillis() / 1000L);
            if (metadata != null) {
                item.put("metadata", metadata);
            }
        } catch (Exception ignored) {
        }
        return item;
    }

    private void enqueue(JSONObject event) {
        // Each call parses and rewrites the whole stored array. For example, with 500 stored, the
        // 501st event pushes out index 0.
        JSONArray queue = readQueue();
        queue.put(event);
        while (queue.length() > MAX_QUEUE) {
            queue.remove(0);
        }
        saveQueue(queue);
    }

    private void flushIfNeeded() {
        // Eight or more queued events start an upload after screen or action. Smaller queues wait
        // for attach, pause or a later event.
        if (readQueue().length() >= 8) {
            flush();
        }
    }

    synchronized void flush() {
        // With no client or a request in flight, events simply stay queued.
        if (flushing || api == null) {
            return;
        }
        JSONArray queue = readQueue();
        if (queue.length() == 0) {
            return;
        }
        JSONArray batch = new JSONArray();
        Set<String> eventIds = new HashSet<>();
        int batchSize = Math.min(BATCH_SIZE, queue.length());
        // Takes the oldest events from the front. Entries that are not objects are skipped but
        // still count toward the batch limit.
        for (int index = 0; index < batchSize; index++) {
            JSONObject event = queue.optJSONObject(index);
            if (event != null) {
                batch.put(event);
                // Removal is matched by these ids and not by position, because the queue can
                // change while the request is pending.
                eventIds.add(event.optString("event_id"));
            }
        }
        if (batch.length() == 0) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("events", batch);
            body.put("app_version", "1.0.106");
        } catch (Exception ignored) {
        }
        flushing = true;
        api.remotePost("/api/v1/activity/events", body, new ResourceApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject ignored) {
                synchronized (UserActivityTracker.this) {
                    // The queue is re-read because events may have been added or trimmed
                    // meanwhile. For example, if 80 are sent and 5 arrive during the request, only
                    // those 5 remain.
                    JSONArray current = readQueue();
                    JSONArray remaining = new JSONArray();
                    for (int index = 0; index < current.length(); index++) {
                        JSONObject event = current.optJSONObject(index);
                        if (event != null && !eventIds.contains(event.optString("event_id"))) {
                            remaining.put(event);
                        }
                    }
                    saveQueue(remaining);
                    // The flag is cleared before the recursive call, so the next batch can go out;
                    // chaining stops when the queue empties or a request fails.
                    flushing = false;
                    if (remaining.length() > 0) {
                        flush();
                    }
                }
            }

            @Override
            public void onError(String ignored) {
                synchronized (UserActivityTracker.this) {
                    // The queue is untouched, so the same batch is re-sent by the next flush.
                    flushing = false;
                }
            }
        });
    }

    private JSONArray readQueue() {
        try {
            // A missing key reads as an empty array. An unparsable stored value also yields an
            // empty array, and the next save replaces it.
            return new JSONArray(preferences.getString(QUEUE_KEY, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private void saveQueue(JSONArray queue) {
        // apply writes to disk later, but the in-memory value updates at once, so the next
        // readQueue sees this array.
        preferences.edit().putString(QUEUE_KEY, queue.toString()).apply();
    }

    private static String safeCode(String value, String fallback) {
        // Lowercases the value and turns other characters into "_". The result must start with a
        // letter and be 2 to 64 characters. For example "Home Page" becomes "home_page", while
        // "1tab" or "a" returns the fallback.
        String safe = value == null ? "" : value.trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
        return safe.matches("[a-z][a-z0-9_]{1,63}") ? safe : fallback;
    }
}
