/*
 * Keeps an offline mirror of the app's server API as JSON strings in a per-account
 * SharedPreferences file: ledger, devices, tasks, achievements, catalog, orders and compliance are
 * parsed on each read and written back after each change. applyLocal sends a method and path to a
 * local handler that changes those snapshots and, for POSTs other than quotes, appends an event to
 * the outbox; cacheServerResponse stores live server replies under the same keys. A sync pass
 * reads pendingEvents and then passes the server's reply to applySyncResult. That method saves the
 * device credential, replaces snapshots, rewrites local IDs to server IDs, moves non-retryable
 * rejections to dead letters and drops acknowledged events. The constructor runs both migrations
 * before ensureDefaults, and every public instance method is synchronized, so the private
 * read-modify-write helpers assume the instance lock is held.
 */
package com.example.bandwidthbuddy;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务数据本地库。
 *
 * <p>余额、设备、任务、订单和合规状态以 JSON 快照保存在按账号划分的
 * SharedPreferences 中。POST 动作写入 outbox；服务端确认后移除事件，
 * 判定不可重试的事件转入死信。</p>
 */
public final class AppDataStore {
    /**
     * Base name of the per-account file; the constructor appends "_" plus a storage id. The
     * unsuffixed file with this exact name is the older shared store, which only the two migration
     * methods read.
     */
    private static final String PREFS = "panda_cloud_app_data_v1";
    /**
     * Account-independent state: the last account public id, used by the no-argument constructor
     * and by the migration check, and the active local device id, which registerDevice sets and
     * the sync mappings rewrite.
     */
    private static final String APP_STATE_PREFS = "bandwidth_buddy_state";
    private static final String APP_STATE_PUBLIC_ID = "account_public_id";
    private static final String APP_STATE_DEVICE_ID = "resource_device_id";
    /**
     * The installation id is kept in its own file, outside the per-account files, so switching
     * accounts keeps the same id.
     */
    private static final String INSTALLATION_PREFS = "panda_cloud_installation_v1";
    private static final String KEY_INSTALLATION_ID = "installation_id";
    private static final String KEY_OUTBOX = "sync_outbox";
    private static final String KEY_SYNC_CURSOR = "sync_cursor";
    private static final String KEY_LAST_SYNC_AT = "last_sync_at";
    private static final String KEY_LAST_SYNC_ERROR = "last_sync_error";
    private static final String KEY_LAST_SYNC_REQUEST_ID = "last_sync_request_id";
    private static final String KEY_DEAD_LETTERS = "sync_dead_letters";
    /**
     * Set once migrateLegacyAccountData has run for this account file, even when nothing was
     * copied, so the migration is not attempted again.
     */
    private static final String KEY_SCOPE_READY = "scope_ready";
    /**
     * Checked after every enqueue; events beyond this count are evicted to the dead letters,
     * heartbeats and telemetry first.
     */
    private static final int MAX_OUTBOX_EVENTS = 250;
    /**
     * Dead letters are stored newest first, and moveToDeadLetter keeps at most this many, dropping
     * the oldest.
     */
    private static final int MAX_DEAD_LETTERS = 100;
    /**
     * Upper bound on the sharing time one heartbeat can credit, whatever the gap since the
     * previous one. A 10-minute gap still adds only 120 seconds.
     */
    private static final long HEARTBEAT_CREDIT_CAP_MS = 120_000L;

    private static final String KEY_LEDGER = "ledger_snapshot";
    private static final String KEY_DEVICES = "devices_snapshot";
    private static final String KEY_MARKETPLACE_ORDERS = "marketplace_orders_snapshot";
    private static final String KEY_TASKS = "tasks_snapshot";
    private static final String KEY_ACHIEVEMENTS = "achievements_snapshot_v3";
    /**
     * Once true, marketplaceProducts returns a stored catalog even if it is empty, instead of
     * restoring the demo catalog.
     */
    private static final String KEY_MARKETPLACE_CATALOG_SYNCED = "marketplace_catalog_server_synced_v1";
    private static final String KEY_MARKETPLACE_PRODUCTS = "marketplace_products_snapshot_v4";
    private static final String KEY_COMPLIANCE = "compliance_snapshot";
    /**
     * Marks that removeLegacyTaskPlaceholdersOnce has filtered the task snapshot, so the filter
     * runs at most once per account file.
     */
    private static final String KEY_LEGACY_TASK_PLACEHOLDERS_REMOVED =
            "legacy_task_placeholders_removed_v1";
    /**
     * Lifetime verified sharing seconds at the start of the current reward cycle. Tier progress
     * counts only the seconds above this baseline.
     */
    private static final String KEY_SHARING_REWARD_BASELINE_SECONDS =
            "sharing_reward_baseline_seconds";
    /**
     * Reward cycle number, read as at least 1 and raised by one each time the last tier is claimed
     * locally.
     */
    private static final String KEY_SHARING_REWARD_CYCLE = "sharing_reward_cycle";

    /**
     * Each row is {task id, title, required seconds, token reward}. refreshSharingRewards parses
     * the last two with Long.parseLong and Double.parseDouble. The rows run in ascending order of
     * required time, and claimTask treats the id of the last row as the end of a cycle.
     */
    private static final String[][] SHARING_REWARDS = {
            {"sharing-wallet-10m", "10 分钟共享奖励", "600", "10"},
            {"sharing-wallet-60m", "60 分钟共享奖励", "3600", "20"},
            {"sharing-wallet-180m", "180 分钟共享奖励", "10800", "30"},
            {"sharing-wallet-720m", "720 分钟共享奖励", "43200", "50"}
    };

    /**
     * Per-account file holding every snapshot, the outbox, the dead letters, the sync cursor and
     * the reward-cycle state.
     */
    private final SharedPreferences preferences;
    private final SharedPreferences appStatePreferences;
    private final SharedPreferences installationPreferences;
    /**
     * Receives a fresh local device token on each local registration, and the server-issued token
     * when a sync mapping covers the active device.
     */
    private final SecureTokenStore tokenStore;

    /**
     * Opens the store for the last persisted account id. If there is none, or it fails
     * normalization, the anonymous file is used.
     */
    public AppDataStore(Context context) {
        this(context, context.getSharedPreferences(APP_STATE_PREFS, Context.MODE_PRIVATE)
                .getString(APP_STATE_PUBLIC_ID, ""));
    }

    /**
     * Derives the storage file from the account id, then migrates the installation id, then the
     * account snapshots, and finally fills in defaults. Defaults only write missing keys, so
     * values copied by the migrations are kept.
     */
    public AppDataStore(Context context, String accountPublicId) {
        appStatePreferences = context.getSharedPreferences(APP_STATE_PREFS, Context.MODE_PRIVATE);
        String scope = normalizeAccountScope(accountPublicId);
        // nameUUIDFromBytes gives a name-based UUID that is deterministic, so the same normalized
        // account id always opens the same file. An empty scope maps to the fixed "anonymous"
        // suffix.
        String existingStorageId = scope.isEmpty()
                ? "anonymous"
                : UUID.nameUUIDFromBytes(scope.getBytes(StandardCharsets.UTF_8)).toString();
        preferences = context.getSharedPreferences(
                PREFS + "_" + existingStorageId,
                Context.MODE_PRIVATE);
        installationPreferences = context.getSharedPreferences(
                INSTALLATION_PREFS,
                Context.MODE_PRIVATE);
        tokenStore = new SecureTokenStore(context);
        migrateLegacyInstallation(context);
        migrateLegacyAccountData(context, scope);
        ensureDefaults();
    }

    /**
     * Copies the installation id from the unsuffixed shared file only when the installation file
     * has none. commit writes it before the call returns, so ensureDefaults' installationId()
     * finds it rather than generating a new one.
     */
    private void migrateLegacyInstallation(Context context) {
        if (installationPreferences.contains(KEY_INSTALLATION_ID)) {
            return;
        }
        String legacyInstallationId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_INSTALLATION_ID, "");
        // A blank id in the old file is ignored, which leaves installationId() to create a random
        // one later.
        if (legacyInstallationId == null || legacyInstallationId.trim().isEmpty()) {
            return;
        }
        installationPreferences.edit()
                .putString(KEY_INSTALLATION_ID, legacyInstallationId.trim())
                .commit();
    }

    /**
     * Runs once per account file. Snapshots are copied only when this account matches the account
     * stored in the app-state file, so a different account, or an anonymous store, starts from
     * defaults.
     */
    private void migrateLegacyAccountData(Context context, String scope) {
        if (preferences.getBoolean(KEY_SCOPE_READY, false)) {
            return;
        }

        // 旧版本使用同一个 SharedPreferences。只有当前账号与旧持久化账号一致时，
        // 才把历史快照迁移到账号作用域；匿名旧数据不会被任意账号继承。
        SharedPreferences.Editor editor = preferences.edit();
        // With the no-argument constructor the scope was read from this same preference, so the
        // check passes whenever that id is valid. With an explicit id it passes only when the two
        // ids match after normalization.
        String lastAccount = normalizeAccountScope(appStatePreferences
                .getString(APP_STATE_PUBLIC_ID, ""));
        if (!scope.isEmpty() && scope.equals(lastAccount)) {
            SharedPreferences legacy = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Copies every entry except the installation id, keeping its stored type; these
            // branches cover each value type SharedPreferences can hold. The string set is copied
            // into a new HashSet because Android does not allow instances returned by getAll to be
            // modified.
            for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (KEY_INSTALLATION_ID.equals(key) || value == null) {
                    continue;
                }
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Set<?>) {
                    @SuppressWarnings("unchecked")
                    Set<String> values = (Set<String>) value;
                    editor.putStringSet(key, new HashSet<>(values));
                }
            }
        }
        // The ready flag is written in the same commit as the copied values, whether or not
        // anything was copied.
        editor.putBoolean(KEY_SCOPE_READY, true).commit();
    }

    /**
     * Trims the id, uppercases it with Locale.US so the result does not depend on the device
     * locale, and accepts only "PD" followed by exactly nine digits. For example, " pd123456789 "
     * becomes "PD123456789", while "PD12345" or null becomes "", which means the anonymous scope.
     */
    private static String normalizeAccountScope(String publicId) {
        String normalized = publicId == null
                ? ""
                : publicId.trim().toUpperCase(Locale.US);
        return normalized.matches("PD\\d{9}") ? normalized : "";
    }

    /**
     * Routes a request to the local handler for its method and path, and marks the result with
     * _local and _sync_pending. The body is copied first, so client ids added here never reach the
     * caller's object. A handler that throws stops the call before anything is queued, so failed
     * local operations are not queued. Unsupported routes throw IllegalArgumentException.
     */
    public synchronized JSONObject applyLocal(String method, String path, JSONObject body, boolean queueForSync) throws Exception {
        String cleanPath = stripQuery(path);
        JSONObject payload = body == null ? new JSONObject() : copy(body);
        JSONObject response;
        // Exact paths are tested before the suffix rules, so "/api/v1/devices/register" reaches
        // registerDevice. The suffix rules match "/heartbeat", "/report" and "/command" under any
        // prefix, and the device id is then taken from the fifth path segment.
        if ("GET".equals(method) && "/api/v1/ledger".equals(cleanPath)) {
            response = ledger();
        } else if ("GET".equals(method) && "/api/v1/devices".equals(cleanPath)) {
            response = new JSONObject().put("devices", devices());
        } else if ("GET".equals(method) && "/api/v1/tasks".equals(cleanPath)) {
            response = new JSONObject().put("tasks", tasks());
        } else if ("GET".equals(method) && "/api/v1/achievements".equals(cleanPath)) {
            response = new JSONObject()
                    .put("achievements", achievements())
                    .put("server_authoritative", false);
        } else if ("GET".equals(method) && "/api/v1/marketplace/products".equals(cleanPath)) {
            response = new JSONObject()
                    .put("products", marketplaceProducts())
                    .put("catalog_mode", "demo")
                    .put("server_confirmed", false);
        } else if ("GET".equals(method) && "/api/v1/marketplace/orders".equals(cleanPath)) {
            response = new JSONObject().put("orders", marketplaceOrders());
        } else if ("GET".equals(method) && "/api/v1/compliance".equals(cleanPath)) {
            response = compliance();
        } else if ("POST".equals(method) && "/api/v1/compliance/consent".equals(cleanPath)) {
            response = saveConsent(payload, true);
        } else if ("POST".equals(method) && "/api/v1/compliance/revoke".equals(cleanPath)) {
            response = saveConsent(payload, false);
        } else if ("POST".equals(method) && "/api/v1/safety/emergency-stop".equals(cleanPath)) {
            // A body without "enabled" is treated as turning the emergency stop on.
            response = emergencyStop(payload.optBoolean("enabled", true));
        } else if ("POST".equals(method) && "/api/v1/devices/register".equals(cleanPath)) {
            response = registerDevice(payload);
        } else if ("POST".equals(method) && cleanPath.endsWith("/heartbeat")) {
            response = heartbeat(deviceIdFromPath(cleanPath), payload);
        } else if ("POST".equals(method) && cleanPath.endsWith("/report")) {
            response = report(deviceIdFromPath(cleanPath), payload);
        } else if ("POST".equals(method) && cleanPath.endsWith("/command")) {
            response = command(deviceIdFromPath(cleanPath), payload);
        } else if ("POST".equals(method) && cleanPath.startsWith("/api/v1/tasks/") && cleanPath.endsWith("/claim")) {
            response = claimTask(taskIdFromPath(cleanPath));
        } else if ("POST".equals(method) && "/api/v1/ledger/withdrawals".equals(cleanPath)) {
            response = createWithdrawal(payload);
        } else if ("POST".equals(method) && "/api/v1/marketplace/quotes".equals(cleanPath)) {
            response = createMarketplaceQuote(payload);
        } else if ("POST".equals(method) && "/api/v1/marketplace/orders".equals(cleanPath)) {
            response = createMarketplaceOrder(payload);
        } else if ("POST".equals(method) && cleanPath.startsWith("/api/v1/marketplace/orders/")
                && cleanPath.endsWith("/cancel")) {
            // The order id is added to the payload as well as being in the path, so the queued
            // event carries it in its body.
            String orderId = marketplaceOrderIdFromPath(cleanPath);
            payload.put("order_id", orderId);
            response = cancelMarketplaceOrder(orderId);
        } else {
            throw new IllegalArgumentException("当前操作不支持离线执行，请恢复网络后重试。");
        }
        // 本地生成的设备与订单 ID 随待同步载荷一起入队。
        if ("/api/v1/devices/register".equals(cleanPath)) {
            JSONObject createdDevice = response.optJSONObject("device");
            if (createdDevice != null) {
                payload.put("client_device_id", createdDevice.optString("id"));
            }
        }
        if ("/api/v1/marketplace/orders".equals(cleanPath)) {
            JSONObject createdOrder = response.optJSONObject("order");
            if (createdOrder != null) {
                payload.put("client_order_id", createdOrder.optString("id"));
                payload.put("quote_snapshot", createdOrder.optJSONObject("quote_snapshot"));
                // The default idempotency key is the local order id, the same default
                // createMarketplaceOrder uses, so the stored order and the queued event carry the
                // same key.
                if (payload.optString("idempotency_key", "").isEmpty()) {
                    payload.put("idempotency_key", createdOrder.optString("id"));
                }
            }
        }
        // Only POSTs are queued, and quotes are excluded because createMarketplaceQuote writes
        // nothing. With queueForSync false the local change is still applied but no event is
        // created.
        boolean shouldQueue = queueForSync && "POST".equals(method)
                && !"/api/v1/marketplace/quotes".equals(cleanPath);
        response.put("_local", true).put("_sync_pending", shouldQueue);
        if (shouldQueue) {
            enqueueRequest(method, cleanPath, payload);
        }
        return response;
    }

    /**
     * Queues a POST that failed while online, without applying it locally. Non-POST methods are
     * ignored, and any JSON error is swallowed so the caller gets no exception.
     */
    public synchronized void enqueueFailedRequest(String method, String path, JSONObject body) {
        if (!"POST".equals(method)) return;
        try {
            enqueueRequest(method, stripQuery(path), body == null ? new JSONObject() : copy(body));
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores a live server reply under the snapshot key that matches its path. Exact collection
     * paths are tested before the prefix rules. A reply without the expected array or object
     * leaves the stored snapshot as it was.
     */
    public synchronized void cacheServerResponse(String path, JSONObject payload) {
        if (payload == null) {
            return;
        }
        String cleanPath = stripQuery(path);
        if ("/api/v1/ledger".equals(cleanPath)) {
            putJson(KEY_LEDGER, payload);
        } else if ("/api/v1/devices".equals(cleanPath)) {
            JSONArray devices = payload.optJSONArray("devices");
            if (devices != null) {
                putArray(KEY_DEVICES, devices);
            }
        } else if ("/api/v1/tasks".equals(cleanPath)) {
            JSONArray tasks = payload.optJSONArray("tasks");
            if (tasks != null) {
                // The reward baseline and cycle are taken from the server's tasks before they are
                // stored, so the next refreshSharingRewards uses the server's cycle.
                cacheSharingRewardCycle(tasks);
                putArray(KEY_TASKS, tasks);
            }
        } else if ("/api/v1/achievements".equals(cleanPath)) {
            JSONArray achievements = payload.optJSONArray("achievements");
            if (achievements != null) {
                putArray(KEY_ACHIEVEMENTS, achievements);
            }
        } else if ("/api/v1/marketplace/products".equals(cleanPath)) {
            JSONArray products = payload.optJSONArray("products");
            if (products != null) {
                putArray(KEY_MARKETPLACE_PRODUCTS, products);
                // The synced flag is set even when the server returned an empty product array.
                preferences.edit().putBoolean(KEY_MARKETPLACE_CATALOG_SYNCED, true).apply();
            }
        } else if ("/api/v1/marketplace/orders".equals(cleanPath)) {
            JSONArray orders = payload.optJSONArray("orders");
            if (orders != null) {
                putArray(KEY_MARKETPLACE_ORDERS, orders);
            } else if (payload.optJSONObject("order") != null) {
                upsertSnapshot(KEY_MARKETPLACE_ORDERS, payload.optJSONObject("order"));
            }
        } else if ("/api/v1/compliance".equals(cleanPath)) {
            putJson(KEY_COMPLIANCE, payload);
        } else if (cleanPath.startsWith("/api/v1/devices/") || "/api/v1/devices/register".equals(cleanPath)) {
            JSONObject device = payload.optJSONObject("device");
            if (device != null) {
                upsertSnapshot(KEY_DEVICES, device);
            }
        } else if (cleanPath.startsWith("/api/v1/marketplace/orders/")) {
            JSONObject order = payload.optJSONObject("order");
            if (order != null) {
                upsertSnapshot(KEY_MARKETPLACE_ORDERS, order);
            }
        } else if (cleanPath.startsWith("/api/v1/compliance/")
                || "/api/v1/safety/emergency-stop".equals(cleanPath)) {
            JSONObject compliance = payload.optJSONObject("compliance");
            putJson(KEY_COMPLIANCE, compliance != null ? compliance : payload);
        }
    }

    /** 将本地任务快照中的指定任务标记为已领取。 */
    public synchronized void markTaskClaimed(String taskId) {
        if (taskId == null || taskId.trim().isEmpty()) {
            return;
        }
        // tasks() recomputes the sharing rewards and writes the snapshot back, so the tasks key is
        // rewritten even when no task matches.
        JSONArray tasks = tasks();
        if (markTaskClaimedInArray(tasks, taskId.trim())) {
            putArray(KEY_TASKS, tasks);
        }
    }

    /**
     * Finds the first object whose "id" equals the trimmed id and changes it in place. Returns
     * true only when a task was found and updated; null input or no match returns false and leaves
     * the array untouched.
     */
    static boolean markTaskClaimedInArray(JSONArray tasks, String taskId) {
        if (tasks == null || taskId == null || taskId.trim().isEmpty()) {
            return false;
        }
        JSONObject matched = null;
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if (task != null && taskId.trim().equals(task.optString("id"))) {
                matched = task;
                break;
            }
        }
        if (matched == null) {
            return false;
        }
        try {
            matched.put("status", "claimed");
            matched.put("claim_status", "claimed");
            matched.put("claimable", false);
            // For sharing-reward tasks, refreshSharingRewards recomputes progress on the next read
            // but keeps the "claimed" status.
            matched.put("progress", 100.0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Puts a copy of the object at index 0 and keeps every other entry with a different id in its
     * old order. For example, [A, B, C] upserted with B' becomes [B', A, C]. An object without an
     * id is ignored, and non-object entries are dropped from the result.
     */
    private void upsertSnapshot(String key, JSONObject object) {
        String id = object == null ? "" : object.optString("id");
        if (id.isEmpty()) return;
        JSONArray existing = array(key);
        JSONArray next = new JSONArray().put(copy(object));
        for (int index = 0; index < existing.length(); index++) {
            JSONObject item = existing.optJSONObject(index);
            if (item != null && !id.equals(item.optString("id"))) {
                next.put(item);
            }
        }
        putArray(key, next);
    }

    /**
     * Returns copies of the first limit outbox events, oldest first, so the caller can change them
     * without touching the store. A negative limit is treated as 0, and null entries are skipped,
     * so fewer than limit items may come back.
     */
    public synchronized JSONArray pendingEvents(int limit) {
        JSONArray pending = array(KEY_OUTBOX);
        JSONArray selected = new JSONArray();
        for (int index = 0, count = Math.min(Math.max(limit, 0), pending.length()); index < count; index++) {
            JSONObject item = pending.optJSONObject(index);
            if (item != null) selected.put(copy(item));
        }
        return selected;
    }

    public synchronized int pendingEventCount() { return array(KEY_OUTBOX).length(); }

    public synchronized int deadLetterCount() { return array(KEY_DEAD_LETTERS).length(); }

    public synchronized String lastSyncError() { return preferences.getString(KEY_LAST_SYNC_ERROR, ""); }

    /**
     * Gathers the outbox and dead-letter counts, the cursor and the last sync details for display.
     * A JSON error returns an empty object.
     */
    public synchronized JSONObject syncStatus() {
        try {
            return new JSONObject()
                    .put("pending_events", pendingEventCount())
                    .put("dead_letters", deadLetterCount())
                    .put("cursor", syncCursor())
                    .put("last_sync_at", lastSyncAt())
                    .put("last_error", lastSyncError())
                    .put("last_request_id", preferences.getString(KEY_LAST_SYNC_REQUEST_ID, ""));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Records only the error text and request id. The outbox and cursor stay as they are, and the
     * next applySyncResult clears the error.
     */
    public synchronized void recordSyncFailure(String errorMessage, String requestId) {
        preferences.edit()
                .putString(KEY_LAST_SYNC_ERROR, errorMessage == null ? "" : errorMessage)
                .putString(KEY_LAST_SYNC_REQUEST_ID, requestId == null ? "" : requestId)
                .apply();
    }

    /**
     * Creates a random UUID on first use and commits it at once. Because it lives in the
     * installation file, all accounts on this install share the same id.
     */
    public synchronized String installationId() {
        String id = installationPreferences.getString(KEY_INSTALLATION_ID, "");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            installationPreferences.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }

    public synchronized String syncCursor() { return preferences.getString(KEY_SYNC_CURSOR, ""); }

    public synchronized long lastSyncAt() { return preferences.getLong(KEY_LAST_SYNC_AT, 0L); }

    /**
     * Applies a server sync reply. If a mapping for the active device lacks a token,
     * persistActiveDeviceCredential throws before any snapshot, mapping or outbox change is made,
     * and the cursor is not moved.
     */
    public synchronized void applySyncResult(JSONObject result) throws Exception {
        if (result == null) return;
        JSONArray deviceIdMappings = result.optJSONArray("device_id_mappings");
        JSONArray orderIdMappings = result.optJSONArray("order_id_mappings");

        // 先保存当前本地设备的正式令牌，再应用快照、映射并清理 outbox。
        persistActiveDeviceCredential(deviceIdMappings);
        JSONObject snapshots = result.optJSONObject("snapshots");
        if (snapshots != null) {
            JSONObject ledger = snapshots.optJSONObject("ledger");
            if (ledger != null) putJson(KEY_LEDGER, ledger);
            JSONArray devices = snapshots.optJSONArray("devices");
            if (devices != null) putArray(KEY_DEVICES, devices);
            JSONArray tasks = snapshots.optJSONArray("tasks");
            if (tasks != null) {
                cacheSharingRewardCycle(tasks);
                putArray(KEY_TASKS, tasks);
            }
            JSONArray catalog = snapshots.optJSONArray("marketplace_products");
            if (catalog != null) {
                putArray(KEY_MARKETPLACE_PRODUCTS, catalog);
                preferences.edit().putBoolean(KEY_MARKETPLACE_CATALOG_SYNCED, true).apply();
            }
            JSONArray marketplaceOrders = snapshots.optJSONArray("marketplace_orders");
            if (marketplaceOrders != null) putArray(KEY_MARKETPLACE_ORDERS, marketplaceOrders);
            JSONObject compliance = snapshots.optJSONObject("compliance");
            if (compliance != null) putJson(KEY_COMPLIANCE, compliance);
        }
        // Mappings run after the snapshots, so ids that a fresh server snapshot already carries
        // are found through the server-id fallback in applyDeviceMappings and applyOrderMappings.
        applyDeviceMappings(deviceIdMappings);
        applyOrderMappings(orderIdMappings);
        // Rejections are handled before acknowledgements. A retryable event that is also
        // acknowledged is first kept with a higher attempt count and then removed by
        // removeAcknowledged.
        applyRejectedEvents(result.optJSONArray("rejected_events"));
        JSONArray acknowledgedIds = result.optJSONArray("acknowledged_event_ids");
        if (acknowledgedIds != null) removeAcknowledged(acknowledgedIds);
        // An empty or missing cursor keeps the previous one. The sync time, the cleared error and
        // the request id are committed together.
        String newCursor = result.optString("cursor", "");
        SharedPreferences.Editor editor = preferences.edit()
                .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
                .putString(KEY_LAST_SYNC_ERROR, "")
                .putString(KEY_LAST_SYNC_REQUEST_ID, result.optString("request_id", ""));
        if (!newCursor.isEmpty()) editor.putString(KEY_SYNC_CURSOR, newCursor);
        editor.commit();
    }

    /**
     * 若映射覆盖当前本地设备，把安全层中的注册令牌替换为服务端正式令牌；
     * 映射缺少令牌时抛出异常。
     */
    private void persistActiveDeviceCredential(JSONArray deviceIdMappings) throws Exception {
        // Only the first mapping whose local_id equals the stored active device id is used, and
        // its device_token replaces the locally issued token.
        if (deviceIdMappings == null || deviceIdMappings.length() == 0) return;
        String activeLocalId = appStatePreferences.getString(APP_STATE_DEVICE_ID, "");
        for (int index = 0; index < deviceIdMappings.length(); index++) {
            JSONObject mapping = deviceIdMappings.optJSONObject(index);
            if (mapping == null || !activeLocalId.equals(mapping.optString("local_id"))) continue;
            String deviceToken = mapping.optString("device_token", "");
            if (deviceToken.isEmpty()) {
                throw new IllegalStateException("设备注册映射缺少安全凭证。");
            }
            tokenStore.saveDeviceToken(deviceToken);
            break;
        }
    }

    private void ensureDefaults() {
        // 仅补齐缺失的默认快照，已有数据保持不变。
        installationId();
        if (!preferences.contains(KEY_LEDGER)) putJson(KEY_LEDGER, defaultLedger());
        if (!preferences.contains(KEY_DEVICES)) putArray(KEY_DEVICES, new JSONArray());
        if (!preferences.contains(KEY_TASKS)) putArray(KEY_TASKS, defaultTasks());
        // Runs after the tasks default so that the key exists. It filters at most once, using its
        // own flag.
        removeLegacyTaskPlaceholdersOnce();
        if (!preferences.contains(KEY_ACHIEVEMENTS)) putArray(KEY_ACHIEVEMENTS, defaultAchievements());
        if (!preferences.contains(KEY_COMPLIANCE)) putJson(KEY_COMPLIANCE, defaultCompliance());
        if (!preferences.contains(KEY_MARKETPLACE_PRODUCTS)) {
            putArray(KEY_MARKETPLACE_PRODUCTS, defaultMarketplaceProducts());
        }
        if (!preferences.contains(KEY_MARKETPLACE_ORDERS)) putArray(KEY_MARKETPLACE_ORDERS, new JSONArray());
        if (!preferences.contains(KEY_OUTBOX)) putArray(KEY_OUTBOX, new JSONArray());
    }

    /**
     * Granting takes scopes from the payload; if the payload has none, optJSONArray gives null and
     * put removes the "scopes" key. Revoking stores an empty array. Retention defaults to 30 days.
     * The other timestamp from an earlier change is left in place.
     */
    private JSONObject saveConsent(JSONObject payload, boolean authorized) throws Exception {
        JSONObject compliance = compliance();
        compliance.put("authorized", authorized)
                .put(authorized ? "consented_at" : "revoked_at", System.currentTimeMillis())
                .put("scopes", authorized
                        ? payload.optJSONArray("scopes")
                        : new JSONArray())
                .put("data_retention_days", payload.optInt("data_retention_days", 30));
        putJson(KEY_COMPLIANCE, compliance);
        return compliance;
    }

    /**
     * Updates every device. Turning the stop off leaves devices "paused" with an empty reason;
     * only the next heartbeat can set them "online" again.
     */
    private JSONObject emergencyStop(boolean enabled) throws Exception {
        JSONObject compliance = compliance();
        compliance.put("emergency_stop", enabled);
        putJson(KEY_COMPLIANCE, compliance);
        JSONArray devices = devices();
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device == null) continue;
            device.put("status", enabled ? "emergency_stopped" : "paused")
                    .put("pause_reason", enabled ? "emergency_stop" : "");
        }
        putArray(KEY_DEVICES, devices);
        return new JSONObject().put("enabled", enabled);
    }

    /**
     * Uses the installation id from the payload if given, otherwise this install's id, and reuses
     * the first device with that id. A new device gets a random "device_" id and the default
     * policy. In both cases a new token is saved and the active device id is committed.
     */
    private JSONObject registerDevice(JSONObject payload) throws Exception {
        // 按安装 ID 复用已有设备记录，否则新建；每次注册都生成新的本地设备令牌。
        JSONArray devices = devices();
        String installationId = payload.optString("installation_id", installationId());
        JSONObject existing = null;
        for (int index = 0; index < devices.length(); index++) {
            JSONObject candidate = devices.optJSONObject(index);
            if (candidate != null && installationId.equals(candidate.optString("installation_id"))) {
                existing = candidate;
                break;
            }
        }
        JSONObject device = existing;
        if (device == null) {
            device = new JSONObject()
                    .put("id", "device_" + UUID.randomUUID())
                    .put("installation_id", installationId)
                    .put("name", payload.optString("name", "Android device"))
                    .put("platform", "android")
                    .put("model", payload.optString("model", "Android"))
                    .put("app_version", payload.optString("app_version", ""))
                    .put("status", "registered")
                    .put("network_type", "offline")
                    .put("battery_percent", 0)
                    .put("temperature_c", 0)
                    .put("bandwidth_total_gb", 0)
                    .put("compute_total_tf_hours", 0)
                    .put("policy", defaultPolicy());
            devices.put(device);
            putArray(KEY_DEVICES, devices);
        }

        // The server token that persistActiveDeviceCredential saves later replaces this
        // "local-device:" token.
        String replacementToken = "local-device:" + UUID.randomUUID();
        tokenStore.saveDeviceToken(replacementToken);
        appStatePreferences.edit()
                .putString(APP_STATE_DEVICE_ID, device.optString("id"))
                .commit();
        return new JSONObject().put("device", copy(device)).put("device_token", replacementToken);
    }

    /**
     * Works out whether the device may run. The first matching pause reason wins: emergency stop,
     * missing consent, user pause, no network, Wi-Fi required, low battery, then temperature. For
     * example, running on "cellular" with wifi_only set gives "wifi_required".
     */
    private JSONObject heartbeat(String id, JSONObject payload) throws Exception {
        JSONArray devices = devices();
        JSONObject device = findDevice(devices, id);
        if (device == null) throw new Exception("本地设备记录不存在。");
        JSONObject policy = device.optJSONObject("policy");
        if (policy == null) {
            policy = defaultPolicy();
            device.put("policy", policy);
        }

        boolean running = payload.optBoolean("running", false);
        String networkType = payload.optString("network_type", "offline");
        double batteryPercent = payload.optDouble("battery_percent", 0);
        double temperatureC = payload.optDouble("temperature_c", 0);
        String pauseReason;
        if (compliance().optBoolean("emergency_stop", false)) pauseReason = "emergency_stop";
        else if (!compliance().optBoolean("authorized", false)) pauseReason = "consent_revoked";
        else if (!running) pauseReason = "user_paused";
        else if (networkType.isEmpty() || "offline".equals(networkType) || "none".equals(networkType) || "unknown".equals(networkType) || "unavailable".equals(networkType)) pauseReason = "no_network";
        else if (policy.optBoolean("wifi_only", false) && !"wifi".equals(networkType) && !"ethernet".equals(networkType)) pauseReason = "wifi_required";
        else if (batteryPercent > 0 && batteryPercent < policy.optInt("battery_min_percent", 20)) pauseReason = "low_battery";
        else if (temperatureC >= policy.optDouble("temperature_limit_c", 45.0)) pauseReason = "temperature_limit";
        else pauseReason = "";
        boolean shouldRun = pauseReason.isEmpty();
        long now = System.currentTimeMillis();
        long previousSeenAt = device.optLong("last_seen_at", 0L);
        // Sharing time is credited only when the device was already online and may keep running,
        // so the first heartbeat after a pause or registration adds nothing. The elapsed time is
        // capped at 120000 ms and truncated to whole seconds: a 90.5-second gap adds 90, a
        // 5-minute gap adds 120. A clock that moves backwards adds 0.
        long verifiedSharingSeconds = Math.max(0L, device.optLong("verified_sharing_seconds", 0L));
        if (shouldRun && "online".equals(device.optString("status"))
                && previousSeenAt > 0L) {
            // 单次心跳最多计入 HEARTBEAT_CREDIT_CAP_MS 的共享时间。
            long elapsedMs = Math.max(0L, now - previousSeenAt);
            long creditedMs = Math.min(elapsedMs, HEARTBEAT_CREDIT_CAP_MS);
            verifiedSharingSeconds += creditedMs / 1000L;
        }
        // The device is set to "online" only when no pause reason applies; last_seen_at is updated
        // either way so the next gap is measured from now.
        device.put("status", shouldRun ? "online" : "paused")
                .put("pause_reason", pauseReason)
                .put("network_type", networkType)
                .put("battery_percent", batteryPercent)
                .put("temperature_c", temperatureC)
                .put("is_charging", payload.optBoolean("is_charging", false))
                .put("last_seen_at", now)
                .put("verified_sharing_seconds", verifiedSharingSeconds);
        putArray(KEY_DEVICES, devices);
        return new JSONObject().put("should_run", shouldRun).put("device", copy(device));
    }

    /**
     * Adds clamped deltas to the device totals. Bytes are divided by 1024³, so 1,073,741,824 bytes
     * adds 1.0 GB, and 7200 TF-seconds adds 2.0 TF-hours. Negative deltas add 0, and the reply
     * reports zero earnings because it is marked as measurement only.
     */
    private JSONObject report(String id, JSONObject payload) throws Exception {
        JSONArray devices = devices();
        JSONObject device = findDevice(devices, id);
        if (device == null) throw new Exception("本地设备记录不存在。");
        double bandwidthGb = Math.max(0.0, payload.optDouble("bandwidth_bytes_delta", 0.0) / 1024.0 / 1024.0 / 1024.0);
        double computeTfHours = Math.max(0.0, payload.optDouble("compute_tf_seconds_delta", 0.0) / 3600.0);
        device.put("bandwidth_total_gb", device.optDouble("bandwidth_total_gb", 0.0) + bandwidthGb)
                .put("compute_total_tf_hours", device.optDouble("compute_total_tf_hours", 0.0) + computeTfHours);
        putArray(KEY_DEVICES, devices);
        return new JSONObject()
                .put("earnings", new JSONObject().put("token", 0).put("status", "measurement_only"))
                .put("calculation", new JSONObject()
                        .put("measurement_only", true)
                        .put("bandwidth_gb", bandwidthGb)
                        .put("compute_tf_hours", computeTfHours));
    }

    /**
     * "pause" sets the user-paused state. "resume" and "reconnect" set "registered", and the next
     * heartbeat decides whether the device goes online. "update_policy" replaces the whole policy
     * object. Any other action changes nothing, but the devices are still rewritten.
     */
    private JSONObject command(String id, JSONObject payload) throws Exception {
        JSONArray devices = devices();
        JSONObject device = findDevice(devices, id);
        if (device == null) throw new Exception("本地设备记录不存在。");
        String action = payload.optString("action");
        if ("pause".equals(action)) {
            device.put("status", "paused").put("pause_reason", "user_paused");
        } else if ("resume".equals(action) || "reconnect".equals(action)) {
            device.put("status", "registered").put("pause_reason", "");
        } else if ("update_policy".equals(action)) {
            JSONObject policy = payload.optJSONObject("policy");
            if (policy != null) device.put("policy", copy(policy));
        }
        putArray(KEY_DEVICES, devices);
        return new JSONObject().put("device", copy(device));
    }

    /**
     * Only a task whose status is exactly "claimable" can be claimed; it becomes "pending_sync".
     * The returned task is copied before any cycle reset, so the caller sees the claim rather than
     * the reset state.
     */
    private JSONObject claimTask(String id) throws Exception {
        JSONArray tasks = tasks();
        JSONObject selected = null;
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if (task != null && id.equals(task.optString("id"))) {
                selected = task;
                break;
            }
        }
        if (selected == null) throw new Exception("任务不存在。");
        if (!"claimable".equals(selected.optString("status"))) {
            throw new Exception("该任务暂不可领取。");
        }
        selected.put("status", "pending_sync").put("claimed_at", System.currentTimeMillis());
        JSONObject claimed = copy(selected);
        // Claiming the last tier by its hard-coded id ends the cycle; every other tier is claimed
        // alone.
        boolean cycleCompleted = "sharing-wallet-720m".equals(id);
        if (cycleCompleted) {
            // 领取最后一档奖励后，以当前累计共享时长为基线开启下一周期。
            long milestoneSeconds = totalVerifiedSharingSeconds();
            int activeCycle = Math.max(1, preferences.getInt(KEY_SHARING_REWARD_CYCLE, 1));
            int nextCycle = activeCycle + 1;
            preferences.edit()
                    .putLong(KEY_SHARING_REWARD_BASELINE_SECONDS, milestoneSeconds)
                    .putInt(KEY_SHARING_REWARD_CYCLE, nextCycle)
                    .apply();
            resetSharingRewardTasks(tasks, nextCycle, milestoneSeconds);
        }
        putArray(KEY_TASKS, tasks);
        // The task's token reward is added to the estimated token bucket, and a ledger entry
        // sourced from the task id is prepended.
        double tokenReward = selected.optDouble("reward_token", 0.0);
        JSONObject ledger = ledger();
        incrementLedger(ledger, "token", "estimated", tokenReward);
        addLedgerEntry(ledger, tokenReward, "Token", "estimated", "task_reward", id,
                "任务奖励待同步", 0.0, 0.0);
        putJson(KEY_LEDGER, ledger);
        return new JSONObject().put("task", claimed).put("cycle_completed", cycleCompleted);
    }

    /**
     * Moves the requested Token amount from available to reserved if threshold ≤ amount ≤
     * available. With the default rate 0.001 and a 5 USD threshold, the threshold is 5000 Token,
     * and the older field "amount": 7 becomes 7000 Token. A positive token_amount takes priority
     * over "amount".
     */
    private JSONObject createWithdrawal(JSONObject payload) throws Exception {
        JSONObject ledger = ledger();
        // ledger() adds default rules when they are missing, so getJSONObject does not throw here.
        JSONObject rules = ledger.getJSONObject("rules");
        // The rate is floored at 0.000001 so the USD-to-Token divisions below never divide by
        // zero.
        double usdPerToken = Math.max(0.000001, rules.optDouble("token_usd_rate", 0.001));
        double frozenToken = Math.max(0.0, ledger.optDouble("reserved_withdrawal_token", 0.0));
        double availableToken = Math.max(0.0, ledger.optDouble("available_balance_token", 0.0));
        double tokenAmount = payload.optDouble("token_amount", 0.0);
        if (tokenAmount <= 0.0 && payload.optDouble("amount", 0.0) > 0.0) {
            // 旧字段 amount 以 USD 计，按汇率换算为 Token。
            tokenAmount = payload.optDouble("amount", 0.0) / usdPerToken;
        }
        double thresholdToken = rules.optDouble("withdrawal_threshold_token",
                rules.optDouble("withdrawal_threshold_usd", 5.0) / usdPerToken);
        if (tokenAmount < thresholdToken || tokenAmount > availableToken) {
            throw new Exception("可提现余额或提现门槛不足。");
        }
        String withdrawalId = "withdrawal_" + UUID.randomUUID();
        double nextAvailable = availableToken - tokenAmount;
        ledger.put("available_balance_token", nextAvailable);
        double nextReserved = frozenToken + tokenAmount;
        ledger.put("reserved_withdrawal_token", nextReserved);
        JSONObject balance = ledger.optJSONObject("balance");
        if (balance != null) {
            balance.put("available_token", nextAvailable);
            // frozen_token 记录本地提现预留。
            balance.put("frozen_token", nextReserved);
            // The total before the withdrawal equals the total after it, since the amount only
            // moves from available to reserved.
            double currentToken = availableToken + frozenToken;
            balance.put("current_token", currentToken);
            balance.put("total_unwithdrawn_token", currentToken);
        }
        putJson(KEY_LEDGER, ledger);
        return new JSONObject()
                .put("id", withdrawalId)
                .put("gross_token", tokenAmount)
                .put("server_rate_lock_required", true)
                .put("local_reservation", true)
                .put("status", "pending_sync");
    }

    /**
     * Builds a priced quote without storing it. Example with a 2.50 USD daily rental, 3 days,
     * quantity 2, region US: base 7.50, subtotal 15.00, 2% fee 0.30, taxable 15.30, VAT 8% 1.224
     * rounded to 1.22, total 16.52.
     */
    private JSONObject createMarketplaceQuote(JSONObject payload) throws Exception {
        JSONObject product = findById(marketplaceProducts(), payload.optString("product_id", ""));
        if (product == null || !"available".equals(product.optString("status"))) {
            throw new Exception("商品不存在或暂不可下单。");
        }
        int availableStock = Math.max(0, product.optInt("stock", 0));
        // The quantity is clamped to 1–10 before the stock check, so a request for 50 is checked
        // as 10.
        int requestedQuantity = Math.max(1, Math.min(10, payload.optInt("quantity", 1)));
        if (availableStock == 0 || requestedQuantity > availableStock) {
            throw new Exception("当前库存不足，请减少数量或等待补货。");
        }
        String type = product.optString("type", "rental");
        // With no billing mode, purchase products default to "purchase" and other products to
        // "daily".
        String billingMode = payload.optString("billing_mode",
                "purchase".equals(type) ? "purchase" : "daily");
        JSONObject pricing = product.getJSONObject("pricing");
        JSONObject quoteRequest = new JSONObject()
                .put("product_id", product.optString("id"))
                .put("quantity", requestedQuantity)
                .put("billing_mode", billingMode)
                .put("fulfillment_type", "panda_cloud_hosted")
                .put("shipping_required", false);
        // The region code must match exactly, case included; an unknown or empty code falls back
        // to the first listed region. Only a product with no regions returns null.
        JSONObject region = resolveRegion(product.optJSONArray("regions"),
                payload.optString("region", ""));
        if (region == null) throw new Exception("请选择可用的熊猫云机房区域。");
        quoteRequest.put("region", region.optString("code"));
        quoteRequest.put("hosting_region", region.optString("code"));
        double basePrice;
        String periodLabel;
        if ("purchase".equals(type)) {
            if (!"purchase".equals(billingMode)) {
                throw new Exception("托管设备仅支持一次性购买。");
            }
            basePrice = pricing.optDouble("purchase_usd", 0);
            periodLabel = "一次性购买 · 熊猫云机房托管";
        } else if ("monthly".equals(billingMode)) {
            // Monthly rentals are clamped to 1–3 months and daily rentals to 1–7 days, so
            // "duration_days": 30 is priced as 7 days.
            int months = Math.max(1, Math.min(3, payload.optInt("duration_months", 1)));
            quoteRequest.put("duration_months", months);
            basePrice = pricing.optDouble("monthly_usd", 0) * months;
            periodLabel = months + " 个月";
        } else if ("daily".equals(billingMode)) {
            int days = Math.max(1, Math.min(7, payload.optInt("duration_days", 1)));
            quoteRequest.put("duration_days", days);
            basePrice = pricing.optDouble("daily_usd", 0) * days;
            periodLabel = days + " 天";
        } else {
            throw new Exception("不支持的租赁计费方式。");
        }
        // 区域价格系数只作用于租赁价格，购买价格不受影响。
        double regionMultiplier = "purchase".equals(type) ? 1.0 : region.optDouble("price_multiplier", 1.0);
        double subtotal = moneyRound(basePrice * regionMultiplier * requestedQuantity);
        // 云设备租赁包含平台服务费；购买与托管仅按 VAT 模块估算。
        double serviceFee = "rental".equals(type) ? moneyRound(subtotal * 0.02) : 0.0;
        // The rate comes from the fixed table in marketplaceVatRate. A region code not in that
        // table throws, so that product cannot be quoted in that region.
        double vatRate = marketplaceVatRate(region.optString("code"));
        double vatTaxableBase = moneyRound(subtotal + serviceFee);
        double vat = moneyRound(vatTaxableBase * vatRate);
        double total = moneyRound(vatTaxableBase + vat);
        quoteRequest.put("vat_policy_version", "hosting-vat-2026-08");
        quoteRequest.put("vat_rate_snapshot", vatRate);
        JSONArray lineItems = new JSONArray().put(new JSONObject()
                .put("label", "rental".equals(type) ? "云设备租赁" : "机房托管设备购买")
                .put("amount_usd", subtotal));
        if (serviceFee > 0) {
            lineItems.put(new JSONObject().put("label", "平台服务费 2%").put("amount_usd", serviceFee));
        }
        lineItems.put(new JSONObject()
                .put("label", region.optString("name", region.optString("code"))
                        + "托管服务 VAT " + Math.round(vatRate * 100.0) + "%")
                .put("amount_usd", vat));
        JSONObject quote = new JSONObject()
                .put("id", "quote_local_" + UUID.randomUUID())
                .put("product", copy(product))
                .put("request", quoteRequest)
                .put("period_label", periodLabel)
                .put("currency", "USD")
                .put("subtotal_usd", subtotal)
                .put("service_fee_usd", serviceFee)
                .put("vat_rate", vatRate)
                .put("vat_percent", moneyRound(vatRate * 100.0))
                .put("vat_taxable_base_usd", vatTaxableBase)
                .put("vat_usd", vat)
                .put("tax_snapshot", new JSONObject()
                        .put("policy_version", "hosting-vat-2026-08")
                        .put("classification", "hosting_service_vat_estimate")
                        .put("region_code", region.optString("code"))
                        .put("region_name", region.optString("name"))
                        .put("rate", vatRate)
                        .put("taxable_base_usd", vatTaxableBase)
                        .put("amount_usd", vat))
                .put("hosting_setup_fee_usd", 0)
                .put("total_usd", total)
                .put("line_items", lineItems)
                .put("expires_at", System.currentTimeMillis() + 15 * 60 * 1000L)
                .put("catalog_mode", product.optString("catalog_mode", "demo"))
                .put("server_confirmation_required", true)
                .put("notice", "将托管在所选熊猫云机房");
        if (region != null) quote.put("region", copy(region));
        return new JSONObject().put("quote", quote);
    }

    /**
     * Requires accept_terms, then prices the order again from the current catalog through
     * createMarketplaceQuote. A quote_id sent by the client is only recorded as
     * requested_quote_id; its prices are not used.
     */
    private JSONObject createMarketplaceOrder(JSONObject payload) throws Exception {
        if (!payload.optBoolean("accept_terms", false)) {
            throw new Exception("请先阅读并同意订单与资源使用条款。");
        }
        JSONObject quote = createMarketplaceQuote(payload).getJSONObject("quote");
        JSONObject product = quote.getJSONObject("product");
        long now = System.currentTimeMillis();
        String orderId = "order_local_" + UUID.randomUUID();
        String idempotencyKey = payload.optString("idempotency_key", "");
        // Same fallback as in applyLocal, so an order without a client key uses its own local id
        // as the key.
        if (idempotencyKey.isEmpty()) idempotencyKey = orderId;
        JSONObject order = new JSONObject()
                .put("id", orderId)
                .put("idempotency_key", idempotencyKey)
                .put("requested_quote_id", payload.optString("quote_id", quote.optString("id")))
                .put("product_id", product.optString("id"))
                .put("product_name", product.optString("name"))
                .put("product_type", product.optString("type"))
                .put("fulfillment_type", "panda_cloud_hosted")
                .put("shipping_required", false)
                .put("order_source", "android_app")
                .put("product_snapshot", copy(product))
                .put("quote_snapshot", copy(quote))
                .put("configuration", copy(quote.getJSONObject("request")))
                .put("currency", quote.optString("currency", "USD"))
                .put("total_usd", quote.optDouble("total_usd", 0))
                .put("status", "pending_sync")
                .put("payment_status", "not_started")
                .put("payment_confirmation_mode", "signed_server_webhook")
                .put("provisioning_status", "not_started")
                .put("stock_reservation", "unconfirmed")
                .put("hosting", new JSONObject()
                        .put("model", "panda_cloud_datacenter")
                        .put("operator", "Panda Cloud")
                        .put("delivery_required", false)
                .put("region", quote.getJSONObject("request").optString("region"))
                .put("region_name", quote.optJSONObject("region") == null
                        ? quote.getJSONObject("request").optString("region")
                        : quote.optJSONObject("region").optString("name"))
                        .put("ownership", "purchase".equals(product.optString("type"))
                                ? "user_owned_hosted" : "rental_hosted"))
                .put("server_confirmation_required", true)
                .put("created_at", now)
                .put("updated_at", now)
                .put("customer_note", payload.optString("customer_note", ""))
                .put("order_notice", "订单已保存，正在确认付款与托管状态。");
        // The new order goes first and at most 99 older entries follow, so the snapshot holds up
        // to 100 orders.
        JSONArray existing = marketplaceOrders();
        JSONArray updated = new JSONArray().put(order);
        for (int index = 0; index < existing.length() && index < 99; index++) {
            JSONObject item = existing.optJSONObject(index);
            if (item != null) {
                updated.put(item);
            }
        }
        putArray(KEY_MARKETPLACE_ORDERS, updated);
        return new JSONObject().put("order", copy(order));
    }

    /**
     * Allows cancellation only from "pending_sync", "awaiting_payment" or "pending_payment", and
     * sets "cancel_pending_sync". Any other status throws, and the snapshot is not written.
     */
    private JSONObject cancelMarketplaceOrder(String id) throws Exception {
        JSONArray orders = marketplaceOrders();
        JSONObject order = findById(orders, id);
        if (order == null) throw new Exception("订单不存在。");
        String status = order.optString("status");
        if (!"pending_sync".equals(status) && !"awaiting_payment".equals(status)
                && !"pending_payment".equals(status)) {
            throw new Exception("当前订单状态不允许直接取消，请联系服务支持。");
        }
        order.put("status", "cancel_pending_sync")
                .put("cancel_requested_at", System.currentTimeMillis())
                .put("updated_at", System.currentTimeMillis());
        putArray(KEY_MARKETPLACE_ORDERS, orders);
        return new JSONObject().put("order", copy(order));
    }

    /**
     * Rounds to cents with Math.round, so ties round up: 1.226 becomes 1.23 and 1.2249 becomes
     * 1.22.
     */
    private double moneyRound(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private double marketplaceVatRate(String regionCode) {
        // The code is trimmed and uppercased before the lookup, so " de " is rated as DE.
        String code = regionCode == null ? "" : regionCode.trim().toUpperCase();
        switch (code) {
            case "US": return 0.08;
            case "CA": return 0.09;
            case "GB": case "DE": case "FR": return 0.12;
            case "JP": case "AU": return 0.10;
            case "SG": return 0.09;
            case "IN": return 0.11;
            case "CN": return 0.09;
            default:
                throw new IllegalArgumentException("不支持的托管机房 VAT 区域。");
        }
    }

    /**
     * Returns the first region whose code equals the requested one. If the code is empty or
     * matches nothing, it returns the first region in the list.
     */
    private JSONObject resolveRegion(JSONArray regions, String requestedCode) {
        if (regions == null || regions.length() == 0) return null;
        if (!requestedCode.isEmpty()) {
            for (int index = 0; index < regions.length(); index++) {
                JSONObject region = regions.optJSONObject(index);
                if (region != null && requestedCode.equals(region.optString("code"))) {
                    return region;
                }
            }
        }
        return regions.optJSONObject(0);
    }

    /**
     * Appends one event to the outbox. A missing idempotency key is generated and written into
     * body before the payload is copied, so the stored event and the caller's object hold the same
     * key. Each event gets a random event id and attempt_count 0.
     */
    private void enqueueRequest(String method, String path, JSONObject body) throws Exception {
        JSONArray outbox = array(KEY_OUTBOX);
        String eventType = eventType(path);
        // 心跳只保留最新一条：入队前移除所有未同步的心跳事件。
        if ("device.heartbeat".equals(eventType)) {
            JSONArray compacted = new JSONArray();
            for (int index = 0; index < outbox.length(); index++) {
                JSONObject event = outbox.optJSONObject(index);
                if (event != null && !eventType.equals(event.optString("event_type"))) compacted.put(event);
            }
            outbox = compacted;
        }
        String idempotencyKey = body.optString("idempotency_key", "");
        if (idempotencyKey.isEmpty()) {
            idempotencyKey = UUID.randomUUID().toString();
            body.put("idempotency_key", idempotencyKey);
        }
        outbox.put(new JSONObject()
                .put("event_id", UUID.randomUUID().toString())
                .put("schema_version", 1)
                .put("event_type", eventType)
                .put("method", method)
                .put("path", path)
                .put("occurred_at", System.currentTimeMillis())
                .put("installation_id", installationId())
                .put("attempt_count", 0)
                .put("payload", copy(body)));
        // Because heartbeats are compacted on entry, at most one heartbeat is queued. For example,
        // appending the 251st event evicts that heartbeat if there is one, otherwise the first
        // telemetry event, otherwise the oldest event.
        while (outbox.length() > MAX_OUTBOX_EVENTS) {
            // 超出容量时优先移除心跳与遥测事件，被移除的事件写入死信。
            int removeIndex = queueRemovalCandidate(outbox);
            JSONObject removed = outbox.optJSONObject(removeIndex);
            outbox.remove(removeIndex);
            if (removed != null) {
                moveToDeadLetter(removed, "queue_overflow", "部分操作正在等待处理，请保持网络连接后重试。");
            }
        }
        putArray(KEY_OUTBOX, outbox);
    }

    /**
     * Returns the index of the first heartbeat. If there is no heartbeat, it returns the first
     * telemetry event, and with neither it returns 0.
     */
    private int queueRemovalCandidate(JSONArray events) {
        String[] collapsible = {"device.heartbeat", "device.telemetry"};
        for (String eventType : collapsible) {
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                if (event != null && eventType.equals(event.optString("event_type"))) {
                    return index;
                }
            }
        }
        // 没有心跳或遥测事件时移除最旧事件。
        return 0;
    }

    /**
     * Keeps the outbox order and drops each event whose event_id appears in ids. Ids are compared
     * as strings through optString.
     */
    private void removeAcknowledged(JSONArray ids) {
        JSONArray pending = array(KEY_OUTBOX);
        JSONArray next = new JSONArray();
        for (int index = 0; index < pending.length(); index++) {
            JSONObject event = pending.optJSONObject(index);
            if (event == null || !contains(ids, event.optString("event_id"))) next.put(event);
        }
        putArray(KEY_OUTBOX, next);
    }

    /**
     * For each mapping with both ids, finds the device by local id, or by server id if a server
     * snapshot already renamed it. It stores the server id and keeps the local id as
     * client_device_id. If the mapped device is the active one, the active id is updated, and
     * queued paths are rewritten. Devices are written once at the end.
     */
    private void applyDeviceMappings(JSONArray mappings) {
        if (mappings == null || mappings.length() == 0) return;
        JSONArray devices = devices();
        String activeLocalDeviceId = appStatePreferences.getString(APP_STATE_DEVICE_ID, "");
        for (int index = 0; index < mappings.length(); index++) {
            JSONObject mapping = mappings.optJSONObject(index);
            if (mapping == null) continue;
            String local = mapping.optString("local_id");
            String server = mapping.optString("server_id");
            if (local.isEmpty() || server.isEmpty()) continue;

            JSONObject snapshot = findDevice(devices, local);
            if (snapshot == null) snapshot = findDevice(devices, server);
            if (snapshot != null) {
                try {
                    snapshot.put("id", server);
                    snapshot.put("client_device_id", local);
                } catch (Exception ignored) {
                }
            }
            if (local.equals(activeLocalDeviceId)) {
                appStatePreferences.edit().putString(APP_STATE_DEVICE_ID, server).commit();
            }
            rewriteOutboxResourceId("/api/v1/devices/", local, server);
        }
        putArray(KEY_DEVICES, devices);
    }

    /**
     * Follows the same steps as the device mappings and also marks each mapped order as
     * server-confirmed. The active device id is not involved.
     */
    private void applyOrderMappings(JSONArray mappings) {
        if (mappings == null || mappings.length() == 0) return;
        JSONArray orders = marketplaceOrders();
        for (int index = 0; index < mappings.length(); index++) {
            JSONObject mapping = mappings.optJSONObject(index);
            if (mapping == null) continue;
            String local = mapping.optString("local_id");
            String server = mapping.optString("server_id");
            if (local.isEmpty() || server.isEmpty()) continue;
            JSONObject snapshot = findById(orders, local);
            if (snapshot == null) snapshot = findById(orders, server);
            if (snapshot != null) {
                try {
                    snapshot.put("id", server);
                    snapshot.put("client_order_id", local);
                    snapshot.put("server_confirmed", true);
                } catch (Exception ignored) {
                }
            }
            rewriteOutboxResourceId("/api/v1/marketplace/orders/", local, server);
        }
        putArray(KEY_MARKETPLACE_ORDERS, orders);
    }

    /**
     * For prefix "/api/v1/devices/", local id "device_1" and server id "s9", the path
     * "/api/v1/devices/device_1/heartbeat" becomes "/api/v1/devices/s9/heartbeat". The trailing
     * "/" in oldPrefix keeps "device_10" from matching, and only paths with a segment after the id
     * are rewritten.
     */
    private void rewriteOutboxResourceId(String prefix, String localId, String serverId) {
        JSONArray outbox = array(KEY_OUTBOX);
        String oldPrefix = prefix + localId + "/";
        boolean changed = false;
        for (int index = 0; index < outbox.length(); index++) {
            JSONObject event = outbox.optJSONObject(index);
            if (event == null) continue;
            String path = event.optString("path");
            if (path.startsWith(oldPrefix)) {
                try {
                    event.put("path", prefix + serverId + path.substring(oldPrefix.length() - 1));
                    changed = true;
                } catch (Exception ignored) {
                }
            }
        }
        if (changed) {
            putArray(KEY_OUTBOX, outbox);
        }
    }

    /**
     * Events with no rejection stay in place. A retryable rejection increments attempt_count and
     * records the error on the event, which stays queued. Any other rejection moves the event to
     * the dead letters and removes it. Null entries are dropped when the outbox is rewritten.
     */
    private void applyRejectedEvents(JSONArray rejections) {
        if (rejections == null || rejections.length() == 0) return;
        JSONArray pending = array(KEY_OUTBOX);
        JSONArray retained = new JSONArray();
        for (int index = 0; index < pending.length(); index++) {
            JSONObject event = pending.optJSONObject(index);
            if (event == null) continue;
            JSONObject rejection = rejectionFor(rejections, event.optString("event_id"));
            if (rejection == null) {
                retained.put(event);
                continue;
            }
            if (rejection.optBoolean("retryable", false)) {
                try {
                    event.put("attempt_count", event.optInt("attempt_count", 0) + 1);
                    event.put("last_error_code", rejection.optString("code"));
                    event.put("last_error", rejection.optString("message"));
                    event.put("last_attempt_at", System.currentTimeMillis());
                } catch (Exception ignored) {
                }
                retained.put(event);
            } else {
                moveToDeadLetter(event,
                        rejection.optString("code", "server_rejected"),
                        rejection.optString("message", "该操作暂时无法完成，请稍后重试。"));
            }
        }
        putArray(KEY_OUTBOX, retained);
    }

    /**
     * Returns the first rejection whose event_id matches, or null.
     */
    private JSONObject rejectionFor(JSONArray rejections, String eventId) {
        for (int index = 0; index < rejections.length(); index++) {
            JSONObject rejection = rejections.optJSONObject(index);
            if (rejection != null && eventId.equals(rejection.optString("event_id"))) {
                return rejection;
            }
        }
        return null;
    }

    /**
     * Builds a new list: the failed event with its error fields first, then older dead letters
     * until MAX_DEAD_LETTERS is reached. The oldest ones therefore fall off. If tagging the copy
     * fails, the older list is still written.
     */
    private void moveToDeadLetter(JSONObject event, String code, String message) {
        JSONArray deadLetters = array(KEY_DEAD_LETTERS);
        JSONArray updated = new JSONArray();
        try {
            updated.put(copy(event)
                    .put("failed_at", System.currentTimeMillis())
                    .put("error_code", code)
                    .put("error_message", message));
        } catch (Exception ignored) {
        }
        for (int index = 0; index < deadLetters.length() && updated.length() < MAX_DEAD_LETTERS; index++) {
            JSONObject item = deadLetters.optJSONObject(index);
            if (item != null) updated.put(item);
        }
        putArray(KEY_DEAD_LETTERS, updated);
    }

    /**
     * Compares each element as a string, so a numeric id in the array matches its decimal text.
     */
    private boolean contains(JSONArray values, String needle) {
        for (int index = 0; index < values.length(); index++) {
            if (needle.equals(values.optString(index))) return true;
        }
        return false;
    }

    /**
     * The order of checks matters. The cancel rule must come before the generic suffixes, and the
     * exact orders path is tested before the "/report" and "/command" suffixes. A path that
     * matches no rule becomes "app.operation".
     */
    private String eventType(String path) {
        if (path.startsWith("/api/v1/marketplace/orders/") && path.endsWith("/cancel")) {
            return "marketplace.order_cancel_requested";
        }
        if (path.equals("/api/v1/marketplace/orders")) {
            return "marketplace.order_created";
        }
        if (path.endsWith("/heartbeat")) return "device.heartbeat";
        if (path.endsWith("/report")) return "device.telemetry";
        if (path.endsWith("/command")) return "device.command";
        if (path.endsWith("/claim")) return "task.claim";
        if (path.endsWith("/withdrawals")) return "ledger.withdrawal_requested";
        if (path.contains("/compliance/")) return "compliance.changed";
        if (path.contains("/emergency-stop")) return "safety.emergency_stop";
        if (path.endsWith("/register")) return "device.registered";
        return "app.operation";
    }

    /**
     * Adds delta to one field of a summary bucket, creating a zeroed bucket when it is missing.
     * getJSONObject expects "summary"; ledger() creates it if missing.
     */
    private void incrementLedger(JSONObject ledger, String category, String field, double delta) throws Exception {
        JSONObject summary = ledger.getJSONObject("summary");
        JSONObject bucket = summary.optJSONObject(category);
        if (bucket == null) {
            bucket = emptyStatusAmounts();
            summary.put(category, bucket);
        }
        bucket.put(field, bucket.optDouble(field, 0.0) + delta);
    }

    /**
     * Builds a local estimate entry with a random "local_" transaction id and puts it first. At
     * most 99 older entries are kept, so the ledger holds up to 100 entries.
     */
    private void addLedgerEntry(JSONObject ledger, double amount, String unit, String status,
            String sourceType, String sourceId, String description,
            double bandwidthGb, double computeTfHours) throws Exception {
        JSONArray entries = ledger.getJSONArray("entries");
        JSONObject calculation = new JSONObject()
                .put("bandwidth_gb", bandwidthGb)
                .put("compute_tf_hours", computeTfHours)
                .put("country", "LOCAL")
                .put("region_coefficient", 1)
                .put("healthy_task_bonus_rate", 0)
                .put("formula", "本地仅作预估，最终金额由服务器核验结算");
        JSONObject entry = new JSONObject()
                .put("transaction_id", "local_" + UUID.randomUUID())
                .put("amount", amount)
                .put("unit", unit)
                .put("status", status)
                .put("source_type", sourceType)
                .put("source_id", sourceId)
                .put("description", description)
                .put("created_at", System.currentTimeMillis())
                .put("calculation", calculation);
        JSONArray updated = new JSONArray().put(entry);
        for (int index = 0; index < entries.length() && index < 99; index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item != null) updated.put(item);
        }
        ledger.put("entries", updated);
    }

    /**
     * Each read normalizes the ledger to Token fields and writes it back. It restores the summary
     * and rules, fills missing Token balances from the older balance object or from the USD
     * top-level fields, derives the balance view, and removes the USD fields. For example,
     * available_balance_usd 3.0 at rate 0.001 becomes 3000 Token.
     */
    private JSONObject ledger() {
        JSONObject ledger = object(KEY_LEDGER, defaultLedger());
        try {
            JSONObject summary = ledger.optJSONObject("summary");
            if (summary == null) {
                summary = new JSONObject();
                ledger.put("summary", summary);
            }
            if (summary.optJSONObject("token") == null) {
                summary.put("token", emptyStatusAmounts());
            }
            // The USD summary bucket is removed on each read; only the Token bucket stays.
            summary.remove("usd");

            JSONObject rules = ledger.optJSONObject("rules");
            if (rules == null) {
                rules = defaultLedger().getJSONObject("rules");
                ledger.put("rules", rules);
            }
            double usdPerToken = Math.max(0.000001,
                    rules.optDouble("token_usd_rate", 0.001));
            // Copies the version from "rules_version" when it is present; otherwise it marks the
            // rules as locally migrated.
            if (!rules.has("rule_version")) {
                rules.put("rule_version", rules.has("rules_version")
                        ? rules.opt("rules_version") : "legacy-local-migrated");
            }
            rules.put("token_economy_contract", "TOKEN_ECONOMY_CONTRACT/1.0");
            if (!rules.has("effective_at")) {
                rules.put("effective_at", System.currentTimeMillis());
            }
            if (!rules.has("withdrawal_threshold_token")) {
                rules.put("withdrawal_threshold_token",
                        rules.optDouble("withdrawal_threshold_usd", 5.0) / usdPerToken);
            }

            JSONObject legacyBalance = ledger.optJSONObject("balance");
            if (!ledger.has("reserved_withdrawal_token") && legacyBalance != null
                    && legacyBalance.opt("frozen_token") instanceof Number) {
                // 旧 Token 快照的 balance.frozen_token 表示提现预留。
                ledger.put("reserved_withdrawal_token",
                        Math.max(0.0, legacyBalance.optDouble("frozen_token", 0.0)));
            }
            if (!ledger.has("available_balance_token") && legacyBalance != null
                    && legacyBalance.opt("available_token") instanceof Number) {
                ledger.put("available_balance_token",
                        Math.max(0.0, legacyBalance.optDouble("available_token", 0.0)));
            }
            if (!ledger.has("current_balance_token") && legacyBalance != null
                    && legacyBalance.opt("current_token") instanceof Number) {
                ledger.put("current_balance_token",
                        Math.max(0.0, legacyBalance.optDouble("current_token", 0.0)));
            }

            // 其余缺失的 Token 字段由旧 USD 顶级字段按汇率换算。
            if (!ledger.has("reserved_withdrawal_token")) {
                ledger.put("reserved_withdrawal_token",
                        Math.max(0.0, ledger.optDouble("reserved_withdrawal_usd", 0.0)) / usdPerToken);
            }
            if (!ledger.has("available_balance_token")) {
                ledger.put("available_balance_token",
                        Math.max(0.0, ledger.optDouble("available_balance_usd", 0.0)) / usdPerToken);
            }
            if (!ledger.has("current_balance_token")) {
                // When no current total exists yet, it starts as available plus reserved.
                ledger.put("current_balance_token",
                        ledger.optDouble("available_balance_token", 0.0)
                                + ledger.optDouble("reserved_withdrawal_token", 0.0));
            }

            JSONObject balance = ledger.optJSONObject("balance");
            if (balance == null) {
                balance = new JSONObject();
                ledger.put("balance", balance);
            }
            double available = Math.max(0.0, ledger.optDouble("available_balance_token", 0.0));
            double reserved = Math.max(0.0, ledger.optDouble("reserved_withdrawal_token", 0.0));
            // The current total is the largest of available+reserved and the two stored totals,
            // and available is then recomputed as current minus reserved, floored at 0. For
            // example, available 100, reserved 50 and current_token 200 give current 200 and
            // available 150.
            double current = Math.max(available + reserved, Math.max(
                    balance.optDouble("current_token", 0.0),
                    balance.optDouble("total_unwithdrawn_token", 0.0)));
            JSONObject tokenSummary = summary == null ? null : summary.optJSONObject("token");
            // Unsettled is the estimated plus pending amounts of the token bucket, floored at 0;
            // it includes local task rewards that are not yet synced.
            double unsettled = tokenSummary == null ? 0.0
                    : Math.max(0.0, tokenSummary.optDouble("estimated", 0.0)
                            + tokenSummary.optDouble("pending", 0.0));
            available = Math.max(0.0, current - reserved);
            ledger.put("current_balance_token", current);
            ledger.put("available_balance_token", available);
            ledger.put("unsettled_balance_token", unsettled);
            balance.put("asset", "token")
                    .put("unit", "Token")
                    .put("contract_version", "1.0")
                    .put("current_token", current)
                    .put("available_token", available)
                    .put("frozen_token", reserved)
                    .put("unsettled_token", unsettled)
                    .put("total_unwithdrawn_token", current);
            ledger.remove("available_balance_usd");
            ledger.remove("reserved_withdrawal_usd");
            ledger.put("balance_unit", "Token");
            putJson(KEY_LEDGER, ledger);
        } catch (Exception ignored) {
        }
        return ledger;
    }

    private JSONArray devices() { return array(KEY_DEVICES); }

    /**
     * Each read recomputes the sharing-reward tiers from the device totals and rewrites the
     * snapshot, so the result is never stale relative to the stored devices.
     */
    private JSONArray tasks() {
        JSONArray tasks = array(KEY_TASKS);
        refreshSharingRewards(tasks);
        putArray(KEY_TASKS, tasks);
        return tasks;
    }

    /** 只执行一次的旧版占位任务清理。 */
    private void removeLegacyTaskPlaceholdersOnce() {
        if (preferences.getBoolean(KEY_LEGACY_TASK_PLACEHOLDERS_REMOVED, false)) {
            return;
        }
        JSONArray source = array(KEY_TASKS);
        JSONArray filtered = withoutLegacyTaskPlaceholders(source);
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean(KEY_LEGACY_TASK_PLACEHOLDERS_REMOVED, true);
        // 只有确实删除占位项时才重写快照。
        if (filtered.length() != source.length()) editor.putString(KEY_TASKS, filtered.toString());
        editor.apply();
    }

    /**
     * Returns a new array without the three placeholder ids. Non-object values are kept, null
     * values are dropped, and a null input gives an empty array.
     */
    static JSONArray withoutLegacyTaskPlaceholders(JSONArray tasks) {
        JSONArray filtered = new JSONArray();
        if (tasks == null) {
            return filtered;
        }
        for (int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            // 仅移除旧占位任务；非对象值和其它任务原样保留。
            if (task == null || !isLegacyTaskPlaceholder(task.optString("id"))) {
                Object value = tasks.opt(index);
                if (value != null) {
                    filtered.put(value);
                }
            }
        }
        return filtered;
    }

    private static boolean isLegacyTaskPlaceholder(String taskId) {
        return "daily-online".equals(taskId)
                || "compute-stability".equals(taskId)
                || "device-health".equals(taskId);
    }

    /**
     * Updates or appends one task per reward tier, using the seconds shared since the cycle
     * baseline. With lifetime 4000 s and baseline 0, the 10- and 60-minute tiers become claimable
     * and the 180-minute tier shows about 37.04% and "66/180 分钟". Tasks already "claimed" or
     * "pending_sync" keep their status.
     */
    private void refreshSharingRewards(JSONArray tasks) {
        long lifetimeSeconds = totalVerifiedSharingSeconds();
        long cycleBaselineSeconds = Math.max(0L,
                preferences.getLong(KEY_SHARING_REWARD_BASELINE_SECONDS, 0L));
        int rewardCycle = Math.max(1, preferences.getInt(KEY_SHARING_REWARD_CYCLE, 1));
        // Clamped at 0 so a baseline above the current device total does not give negative
        // progress.
        long seconds = Math.max(0L, lifetimeSeconds - cycleBaselineSeconds);
        for (String[] reward : SHARING_REWARDS) {
            JSONObject task = findById(tasks, reward[0]);
            if (task == null) {
                task = new JSONObject();
                tasks.put(task);
            }
            try {
                long requiredSeconds = Long.parseLong(reward[2]);
                boolean alreadyClaimed = "claimed".equals(task.optString("status"))
                        || "pending_sync".equals(task.optString("status"));
                task.put("id", reward[0])
                        .put("title", reward[1])
                        .put("description", "有效共享达到里程碑后手动领取")
                        .put("reward_token", Double.parseDouble(reward[3]))
                        .put("wallet_reward", true)
                        .put("sharing_seconds", seconds)
                        .put("lifetime_sharing_seconds", lifetimeSeconds)
                        .put("cycle_baseline_seconds", cycleBaselineSeconds)
                        .put("reward_cycle", rewardCycle)
                        .put("required_seconds", requiredSeconds)
                        .put("progress", Math.min(100.0, seconds * 100.0 / requiredSeconds))
                        .put("progress_label", (seconds / 60L) + "/" + (requiredSeconds / 60L) + " 分钟");
                if (!alreadyClaimed) {
                    task.put("status", seconds >= requiredSeconds ? "claimable" : "in_progress");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sums verified_sharing_seconds over every stored device, counting negative values as 0.
     */
    private long totalVerifiedSharingSeconds() {
        JSONArray devices = devices();
        long seconds = 0L;
        for (int index = 0; index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device != null) {
                seconds += Math.max(0L, device.optLong("verified_sharing_seconds", 0L));
            }
        }
        return seconds;
    }

    /**
     * Reads the baseline and cycle from the first wallet-reward task only, clamped to at least 0
     * and 1, and ignores the rest.
     */
    private void cacheSharingRewardCycle(JSONArray tasks) {
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null && task.optBoolean("wallet_reward", false)) {
                preferences.edit()
                        .putLong(KEY_SHARING_REWARD_BASELINE_SECONDS,
                                Math.max(0L, task.optLong("cycle_baseline_seconds", 0L)))
                        .putInt(KEY_SHARING_REWARD_CYCLE,
                                Math.max(1, task.optInt("reward_cycle", 1)))
                        .apply();
                return;
            }
        }
    }

    /**
     * Resets every tier found, the one just claimed included, to "in_progress" with zero progress.
     * Because the new baseline equals the current total, the next refresh also starts the tiers at
     * zero. Tiers missing from the array are skipped.
     */
    private void resetSharingRewardTasks(JSONArray tasks, int cycle, long baselineSeconds) {
        for (String[] reward : SHARING_REWARDS) {
            JSONObject task = findById(tasks, reward[0]);
            if (task == null) continue;
            try {
                task.remove("claimed_at");
                task.put("status", "in_progress")
                        .put("claim_status", "in_progress")
                        .put("sharing_seconds", 0)
                        .put("cycle_baseline_seconds", baselineSeconds)
                        .put("reward_cycle", cycle)
                        .put("progress", 0)
                        .put("progress_label", "0/" + (Long.parseLong(reward[2]) / 60L) + " 分钟");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the first object whose "id" string equals id, or null when none matches.
     */
    private static JSONObject findById(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    private JSONArray achievements() { return array(KEY_ACHIEVEMENTS); }

    /**
     * An empty store that has never been synced is refilled with the demo catalog and saved.
     */
    private JSONArray marketplaceProducts() {
        JSONArray products = array(KEY_MARKETPLACE_PRODUCTS);
        if (products.length() > 0 || preferences.getBoolean(KEY_MARKETPLACE_CATALOG_SYNCED, false)) {
            // 已同步过服务端目录时，即使目录为空也不回填演示目录。
            return products;
        }
        products = defaultMarketplaceProducts();
        putArray(KEY_MARKETPLACE_PRODUCTS, products);
        return products;
    }

    private JSONArray marketplaceOrders() { return array(KEY_MARKETPLACE_ORDERS); }

    private JSONObject compliance() { return object(KEY_COMPLIANCE, defaultCompliance()); }

    /**
     * Returns the first device whose id matches, or null. The heartbeat, report and command
     * handlers throw on null.
     */
    private JSONObject findDevice(JSONArray devices, String id) {
        for (int index = 0; index < devices.length(); index++) {
            JSONObject item = devices.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * The leading "/" makes parts[0] empty, so index 4 is the id in "/api/v1/devices/{id}/…" and
     * in "/api/v1/tasks/{id}/claim". A path that is too short gives "", and no record has that id.
     */
    private String deviceIdFromPath(String path) {
        String[] parts = path.split("/");
        return parts.length > 4 ? parts[4] : "";
    }

    private String taskIdFromPath(String path) {
        String[] parts = path.split("/");
        return parts.length > 4 ? parts[4] : "";
    }

    /**
     * Index 5 is the id in "/api/v1/marketplace/orders/{id}/cancel".
     */
    private String marketplaceOrderIdFromPath(String path) {
        String[] parts = path.split("/");
        return parts.length > 5 ? parts[5] : "";
    }

    /**
     * Drops everything from the first "?" onward, so route matching ignores query strings.
     */
    private String stripQuery(String path) {
        int index = path.indexOf('?');
        return index < 0 ? path : path.substring(0, index);
    }

    /**
     * Zero balances with demo rules. The default threshold of 5000 Token equals the 5 USD
     * threshold at the 0.001 rate. A JSON error returns an empty object, which ledger() then fills
     * in.
     */
    private JSONObject defaultLedger() {
        try {
            JSONObject summary = new JSONObject()
                    .put("token", emptyStatusAmounts())
                    .put("bandwidth_gb", emptyStatusAmounts())
                    .put("compute_tf_hour", emptyStatusAmounts());
            JSONObject rules = new JSONObject()
                    .put("rule_version", "local-demo-1")
                    .put("token_economy_contract", "TOKEN_ECONOMY_CONTRACT/1.0")
                    .put("effective_at", System.currentTimeMillis())
                    .put("network_token_per_minute_min", 0.091)
                    .put("network_token_per_minute_max", 0.103)
                    .put("network_daily_token_cap", 140.0)
                    .put("token_usd_rate", 0.001)
                    .put("active_region_coefficient", 1)
                    .put("healthy_task_bonus_rate", 0)
                    .put("settlement_cycle", "UTC daily")
                    .put("review_period_hours", 24)
                    .put("withdrawal_threshold_token", 5000)
                    .put("withdrawal_threshold_usd", 5)
                    .put("withdrawal_fee_rate", 0.015)
                    .put("withdrawal_minimum_fee_usd", 0);
            return new JSONObject()
                    .put("summary", summary)
                    .put("balance", new JSONObject()
                            .put("asset", "token")
                            .put("unit", "Token")
                            .put("contract_version", "1.0")
                            .put("current_token", 0)
                            .put("available_token", 0)
                            .put("frozen_token", 0))
                    .put("current_balance_token", 0)
                    .put("available_balance_token", 0)
                    .put("reserved_withdrawal_token", 0)
                    .put("balance_unit", "Token")
                    .put("rules", rules)
                    .put("entries", new JSONArray())
                    .put("settlement_authority", "server")
                    .put("local_estimates_only", true);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private JSONObject emptyStatusAmounts() throws Exception {
        return new JSONObject().put("estimated", 0).put("pending", 0).put("settled", 0);
    }

    /**
     * Three rental and three purchase products, each available in the same ten regions. A JSON
     * error partway returns the products built so far.
     */
    private JSONArray defaultMarketplaceProducts() {
        JSONArray products = new JSONArray();
        try {
            products.put(rentalProduct("panda-edge-nano", "熊猫轻云 S", "低门槛云节点，适合轻量带宽与基础计算任务",
                    "4 vCPU", "8 GB", "80 GB NVMe", "100 Mbps", "无", 2.50, 59.00, 18, 99.5, 3));
            products.put(rentalProduct("panda-compute-pro", "熊猫算力 Pro", "多核通用计算，适合持续任务和多设备协同",
                    "16 vCPU", "64 GB", "400 GB NVMe", "500 Mbps", "无", 9.50, 229.00, 8, 99.9, 5));
            products.put(rentalProduct("panda-gpu-flex", "熊猫 GPU Flex", "弹性 GPU 云设备，适合图形与 AI 推理任务",
                    "8 vCPU", "32 GB", "200 GB NVMe", "1 Gbps", "16 GB VRAM", 17.50, 419.00, 4, 99.5, 10));
            products.put(purchaseProduct("panda-box-s1", "Panda Box S1", "低功耗托管节点，购买后部署在熊猫云机房",
                    "ARM 8 核", "16 GB", "256 GB NVMe", "双 1 Gbps", "无", 249.00, 23, 12, 30));
            products.put(purchaseProduct("panda-node-x2", "Panda Node X2", "面向商业资源方的高性能托管节点",
                    "x86 12 核", "32 GB", "1 TB NVMe", "双 2.5 Gbps", "无", 699.00, 7, 24, 60));
            products.put(purchaseProduct("panda-ai-station", "Panda AI Station", "机房托管的 AI 与高性能计算一体化节点",
                    "x86 16 核", "64 GB", "2 TB NVMe", "双 2.5 Gbps", "24 GB VRAM", 2199.00, 3, 24, 120));
        } catch (Exception ignored) {
        }
        return products;
    }

    /**
     * Rental pricing carries only daily and monthly rates, which are the two rental modes
     * createMarketplaceQuote accepts.
     */
    private JSONObject rentalProduct(String id, String name, String subtitle, String cpu, String memory,
            String storage, String network, String gpu, double daily, double monthly,
            int stock, double sla, int setupMinutes) throws Exception {
        return baseMarketplaceProduct(id, name, subtitle, "rental")
                .put("category", "cloud_device")
                .put("specs", marketplaceSpecs(cpu, memory, storage, network, gpu))
                .put("pricing", new JSONObject()
                        .put("currency", "USD")
                        .put("daily_usd", daily)
                        .put("monthly_usd", monthly))
                .put("regions", defaultMarketplaceRegions())
                .put("stock", stock)
                .put("sla_percent", sla)
                .put("setup_minutes", setupMinutes)
                .put("billing_note", "仅支持按天或按月租赁；停止实例不等于删除，存储与保留资源以后端账单为准。")
                .put("features", new JSONArray()
                        .put("按天或按月租赁")
                        .put("区域与线路可选")
                        .put("运行状态和账单可追踪"));
    }

    /**
     * Purchase pricing carries only purchase_usd; createMarketplaceQuote rejects any billing mode
     * other than "purchase" for these products.
     */
    private JSONObject purchaseProduct(String id, String name, String subtitle, String cpu, String memory,
            String storage, String network, String gpu, double purchase, int stock, int warrantyMonths,
            int setupMinutes) throws Exception {
        return baseMarketplaceProduct(id, name, subtitle, "purchase")
                .put("category", "hosted_device")
                .put("specs", marketplaceSpecs(cpu, memory, storage, network, gpu))
                .put("pricing", new JSONObject().put("currency", "USD").put("purchase_usd", purchase))
                .put("regions", defaultMarketplaceRegions())
                .put("stock", stock)
                .put("warranty_months", warrantyMonths)
                .put("setup_minutes", setupMinutes)
                .put("hosting_model", "panda_cloud_datacenter")
                .put("delivery_required", false)
                .put("billing_note", "一次性购买并托管在熊猫云机房")
                .put("features", new JSONArray()
                        .put("机房托管免邮寄")
                        .put("设备序列号与账户绑定")
                        .put("远程健康监测与运维"));
    }

    /**
     * Shared fields for every demo product. Status "available" is what createMarketplaceQuote
     * requires before it will quote.
     */
    private JSONObject baseMarketplaceProduct(String id, String name, String subtitle, String type) throws Exception {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("subtitle", subtitle)
                .put("type", type)
                .put("status", "available")
                .put("catalog_mode", "demo")
                .put("catalog_version", "demo-2026-08-01")
                .put("price_version", "demo-1")
                .put("server_confirmed", false)
                .put("requires_identity_verification", true)
                .put("support_level", "standard")
                .put("earning_policy", marketplaceEarningPolicy(id))
                .put("earnings_disclaimer", "Token 收益根据设备实际运行情况计算，最终金额以账户账本为准。");
    }

    /**
     * Chooses a daily Token range and update count by product id; an unlisted id gets the last
     * branch's values. The window runs from minute 240 to 1320, that is 04:00 to 22:00 UTC.
     */
    private JSONObject marketplaceEarningPolicy(String productId) throws Exception {
        double minDaily;
        double maxDaily;
        int updates = 3;
        if ("panda-edge-nano".equals(productId)) {
            minDaily = 8;
            maxDaily = 14;
        } else if ("panda-compute-pro".equals(productId)) {
            minDaily = 28;
            maxDaily = 48;
            updates = 4;
        } else if ("panda-gpu-flex".equals(productId)) {
            minDaily = 55;
            maxDaily = 90;
            updates = 6;
        } else if ("panda-box-s1".equals(productId)) {
            minDaily = 18;
            maxDaily = 28;
        } else if ("panda-node-x2".equals(productId)) {
            minDaily = 45;
            maxDaily = 75;
            updates = 4;
        } else {
            minDaily = 90;
            maxDaily = 150;
            updates = 6;
        }
        return new JSONObject()
                .put("configured", true)
                .put("policy_id", "demo-policy-" + productId)
                .put("policy_version", "demo-1")
                .put("mode", "server_random_daily_range")
                .put("enabled", true)
                .put("daily_token_min", minDaily)
                .put("daily_token_max", maxDaily)
                .put("timezone", "UTC")
                .put("window_start_minute", 240)
                .put("window_end_minute", 1320)
                .put("daily_update_count", updates)
                .put("server_authoritative", true);
    }

    private JSONObject marketplaceSpecs(String cpu, String memory, String storage, String network, String gpu) throws Exception {
        return new JSONObject().put("cpu", cpu).put("memory", memory)
                .put("storage", storage).put("network", network).put("gpu", gpu);
    }

    /**
     * Every multiplier is 1.00 and each code has a rate in marketplaceVatRate, so any default
     * region can be quoted.
     */
    private JSONArray defaultMarketplaceRegions() throws Exception {
        return new JSONArray()
                .put(marketplaceRegion("US", "美国", 1.00))
                .put(marketplaceRegion("CN", "中国", 1.00))
                .put(marketplaceRegion("DE", "德国", 1.00))
                .put(marketplaceRegion("GB", "英国", 1.00))
                .put(marketplaceRegion("JP", "日本", 1.00))
                .put(marketplaceRegion("CA", "加拿大", 1.00))
                .put(marketplaceRegion("FR", "法国", 1.00))
                .put(marketplaceRegion("SG", "新加坡", 1.00))
                .put(marketplaceRegion("IN", "印度", 1.00))
                .put(marketplaceRegion("AU", "澳大利亚", 1.00));
    }

    private JSONObject marketplaceRegion(String code, String name, double multiplier) throws Exception {
        return new JSONObject().put("code", code).put("name", name)
                .put("price_multiplier", multiplier).put("status", "available");
    }

    private JSONArray defaultTasks() {
        // 本地默认无任务，任务列表来自服务端快照与本地共享奖励。
        return new JSONArray();
    }

    /**
     * Builds the default achievement list with current 0, so every entry starts locked. A JSON
     * error returns the entries built so far.
     */
    private JSONArray defaultAchievements() {
        JSONArray achievements = new JSONArray();
        try {
            achievements.put(achievement("account-created", "初见熊猫云", "完成熊猫云账户注册",
                    "spark", "account", 1, 1, "次"));
            addAchievementSeries(achievements, "sharing-minutes-",
                    new double[] {10, 30, 60, 180, 360, 720, 1_440, 4_320, 10_080, 21_600},
                    new String[] {"共享起步", "连接新星", "稳定一小时", "网络同行者",
                            "持续在线", "半日守护", "全天贡献", "三日伙伴", "一周同行", "网络守护者"},
                    "累计完成 %s 分钟有效网络共享", "network", "sharing", 0, "分钟");
            addAchievementSeries(achievements, "network-token-",
                    new double[] {1, 10, 50, 100, 500, 1_000, 5_000, 10_000},
                    new String[] {"首笔网络收益", "共享有成", "网络成长",
                            "百 Token 贡献", "稳定网络收益", "千 Token 共享",
                            "网络收益达人", "网络收益专家"},
                    "累计获得 %s Token 网络共享收益", "network", "earnings", 0, "Token");
            addAchievementSeries(achievements, "wallet-rewards-",
                    new double[] {1, 2, 3},
                    new String[] {"钱包初开", "奖励接力", "共享钱包全收集"},
                    "领取 %s 次共享时长钱包奖励", "wallet", "rewards", 0, "次");

            addAchievementSeries(achievements, "tasks-",
                    new double[] {1, 3, 5, 10, 20, 50},
                    new String[] {"首次领奖", "任务达人", "行动派", "十项挑战", "任务能手", "任务专家"},
                    "完成并领取 %s 项任务奖励", "task", "tasks", 0, "项");
            addAchievementSeries(achievements, "cloud-devices-",
                    new double[] {1, 2, 3, 5, 10},
                    new String[] {"云端探索", "双设备协同", "云端小队", "云设备管家", "云设备矩阵"},
                    "累计接入 %s 台云设备", "cloud", "cloud", 0, "台");
            addAchievementSeries(achievements, "cloud-token-",
                    new double[] {10, 100, 500, 1_000, 5_000, 10_000},
                    new String[] {"云端首收", "云设备新星", "云端成长", "千 Token 云收益",
                            "云收益达人", "云端收益专家"},
                    "累计获得 %s Token 云设备收益", "cloud", "cloud", 0, "Token");

            addAchievementSeries(achievements, "paid-orders-",
                    new double[] {1, 2, 3, 5},
                    new String[] {"首台云设备", "双设备计划", "云端组合", "托管设备矩阵"},
                    "完成 %s 笔云设备订单付款", "order", "commerce", 0, "笔");
            addAchievementSeries(achievements, "withdrawals-",
                    new double[] {1, 3, 5},
                    new String[] {"首次提现", "稳定结算", "提现达人"},
                    "完成 %s 笔收益提现", "payout", "finance", 0, "笔");
            addAchievementSeries(achievements, "settled-token-",
                    new double[] {100, 1_000, 5_000, 10_000},
                    new String[] {"收益启程", "千 Token 里程碑", "稳定贡献者", "万 Token 荣誉"},
                    "非奖励类累计结算收益达到 %s Token", "token", "finance", 0, "Token");
        } catch (Exception ignored) {
        }
        return achievements;
    }

    /**
     * names must be at least as long as targets. For example, target 1_440 gives id
     * "sharing-minutes-1440", and a target of 2.5 would give text "2.5" and id suffix "2p5".
     */
    private void addAchievementSeries(JSONArray achievements, String baseId, double[] targets,
                                     String[] names, String descriptionTemplate, String icon,
                                     String group, double current, String unit) throws Exception {
        // 整数目标以整数形式写入 ID 与描述；非整数目标保留小数，ID 中的小数点替换为 p。
        for (int index = 0; index < targets.length; index++) {
            double target = targets[index];
            String targetText = target == Math.rint(target)
                    ? String.valueOf((long) target) : String.valueOf(targets[index]);
            achievements.put(achievement(baseId + targetText.replace('.', 'p'),
                    names[index], String.format(Locale.US, descriptionTemplate, targetText),
                    icon, group, current, target, unit));
        }
    }

    /**
     * Unlocked when current ≥ target, in progress when current is above 0, and locked otherwise.
     * Progress is capped at 100 and is 0 for a non-positive target. Each reward is a locked
     * 10-Token reward.
     */
    private JSONObject achievement(String id, String title, String description, String icon,
                                   String category, double current, double target, String unit) throws Exception {
        double progress = target <= 0 ? 0 : Math.min(100, current / target * 100);
        String status = current >= target ? "unlocked" : (current > 0 ? "in_progress" : "locked");
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("icon", icon)
                .put("category", category)
                .put("current", current)
                .put("target", target)
                .put("unit", unit)
                .put("progress_percent", "unlocked".equals(status) ? 100 : progress)
                .put("status", status)
                .put("reward", new JSONObject()
                        .put("token", 10).put("asset", "token").put("status", "locked")
                        .put("claimable", false).put("claimed", false))
                .put("server_authoritative", false);
    }

    /**
     * Starts unauthorized, so heartbeat pauses devices with "consent_revoked" until consent is
     * saved.
     */
    private JSONObject defaultCompliance() {
        try {
            return new JSONObject().put("authorized", false).put("emergency_stop", false)
                    .put("scopes", new JSONArray()).put("data_retention_days", 30)
                    .put("local_only", true);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * heartbeat reads the Wi-Fi, battery and temperature values; traffic_limit_mb is only stored
     * with the device.
     */
    private JSONObject defaultPolicy() {
        try {
            return new JSONObject()
                    .put("wifi_only", false)
                    .put("traffic_limit_mb", 10240)
                    .put("battery_min_percent", 20)
                    .put("temperature_limit_c", 45);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * A missing key parses the fallback's text; an unreadable stored value returns a copy of the
     * fallback and leaves the stored value as it is.
     */
    private JSONObject object(String key, JSONObject fallback) {
        try {
            return new JSONObject(preferences.getString(key, fallback.toString()));
        } catch (Exception ignored) {
            return copy(fallback);
        }
    }

    /**
     * Parses a fresh array on every call, so callers own the result and must call putArray to keep
     * changes. A missing or unreadable value gives an empty array.
     */
    private JSONArray array(String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private void putJson(String key, JSONObject value) {
        preferences.edit().putString(key, value.toString()).apply();
    }

    /**
     * commit returns only after the write reaches disk, so queued and dead-lettered events are
     * stored before enqueueRequest or a sync step returns. apply writes in the background.
     */
    private void putArray(String key, JSONArray value) {
        SharedPreferences.Editor editor = preferences.edit().putString(key, value.toString());
        // outbox 与死信同步提交，其余快照异步写入。
        if (KEY_OUTBOX.equals(key) || KEY_DEAD_LETTERS.equals(key)) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Deep copy by serializing and parsing again, so nested objects are not shared. A failure
     * returns an empty object.
     */
    private JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
