/*
 * Sends REST calls to the configured server on a background thread and delivers each result to the
 * main thread through a Callback. When a call allows local fallback and the server is unset,
 * unreachable or returns a retryable contract error, the request is applied to a per-account
 * AppDataStore instead and marked offline. After a network call succeeds, the response is cached
 * and the pending outbox is flushed as one batch. Each stage checks that the account id saved in
 * shared preferences still matches the one this client was built for, and cancels the work if it
 * does not. A 401 leads to one token refresh through SessionManager and one retry.
 */
package com.example.bandwidthbuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RESTful API v1 客户端。
 *
 * 首选真实网络请求；允许本地保底的请求在网络失败或服务器返回可重试错误时写入本地仓库并进入同步队列。
 * 本地创建型 POST 请求携带 idempotency_key，重试时沿用同一个键。
 */
public class ResourceApiClient {
    /**
     * Preference file and key are shared with the rest of the app; the constructor reads them
     * once, and every account check reads them again.
     */
    private static final String APP_STATE_PREFS = "bandwidth_buddy_state";
    private static final String APP_STATE_PUBLIC_ID = "account_public_id";

    private final String baseUrl;
    private final AppDataStore dataStore;
    private final SessionManager sessionManager;
    private final SharedPreferences appStatePreferences;
    /**
     * Normalized account id fixed at construction; an empty value makes every account check fail,
     * so all queued work is cancelled.
     */
    private final String accountScope;
    /**
     * Volatile because refreshAccessToken replaces it on the worker thread while public methods
     * may be called from other threads.
     */
    private volatile String accessToken;
    /**
     * Single thread, so network requests and outbox flushes run one after another in submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Separate thread for cached reads, so a cached answer is not queued behind slow network calls
     * on the main executor.
     */
    private final ExecutorService cacheExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards only the syncInProgress flag; the batch upload itself runs outside this lock.
     */
    private final Object syncLock = new Object();

    private boolean syncInProgress;
    /**
     * Tracked so close() can disconnect a request that is blocked mid-read.
     */
    private volatile HttpURLConnection activeConnection;
    private volatile boolean closed;

    public interface Callback {
        void onSuccess(JSONObject payload);
        void onError(String message);

        /**
         * Callers that ignore error codes only implement the one-argument form; the code is
         * dropped here.
         */
        default void onError(String message, String code) {
            onError(message);
        }
    }

    /**
     * Scopes the client to whichever account id is currently stored; if none is stored, the scope
     * is empty and every request is cancelled.
     */
    public ResourceApiClient(Context context, String baseUrl, String accessToken) {
        this(
                context,
                baseUrl,
                accessToken,
                context.getSharedPreferences(APP_STATE_PREFS, Context.MODE_PRIVATE)
                        .getString(APP_STATE_PUBLIC_ID, "")
        );
    }

    public ResourceApiClient(
            Context context,
            String baseUrl,
            String accessToken,
            String accountPublicId
    ) {
        this.baseUrl = AppApiContract.normalizeBaseUrl(baseUrl, false);
        this.accessToken = accessToken == null ? "" : accessToken;
        Context appContext = context.getApplicationContext();
        this.accountScope = normalizeAccountScope(accountPublicId);
        this.appStatePreferences = appContext.getSharedPreferences(
                APP_STATE_PREFS,
                Context.MODE_PRIVATE
        );
        this.dataStore = new AppDataStore(appContext, accountScope);
        // SessionManager is a shared instance, reconfigured with this base URL on every
        // construction.
        this.sessionManager = SessionManager.get(appContext).configure(
                this.baseUrl,
                PushRegistrationManager.installationId(appContext)
        );
    }

    public void get(String path, Callback callback) {
        execute("GET", path, null, true, "", true, safeCallback(callback));
    }

    /**
     * The callback may fire twice: first onSuccess with the cached copy, then onSuccess or onError
     * from the network call that follows.
     */
    public void getCachedThenRemote(String path, Callback callback) {
        Callback safeCallback = safeCallback(callback);
        try {
            // Validated on the caller's thread so a bad path fails before any background work is
            // queued.
            AppApiContract.validatePath(path);
        } catch (Exception exception) {
            String message = friendlyError(exception);
            postToMain(() -> safeCallback.onError(message));
            return;
        }
        submitCache(() -> {
            if (!isActiveAccountScope()) {
                postToMain(() -> safeCallback.onError(
                        "Account changed. This request was safely cancelled."));
                return;
            }
            try {
                // allowSync is false, so a cache read never adds an event to the outbox.
                JSONObject cached = dataStore.applyLocal("GET", path, null, false);
                cached.put("_cached", true);
                postToMain(() -> safeCallback.onSuccess(cached));
            } catch (Exception cacheException) {
                String message = friendlyError(cacheException);
                postToMain(() -> safeCallback.onError(message));
            }
            // Runs after the cached answer is posted; execute hands the network call over to the
            // main executor.
            execute("GET", path, null, true, "", true, safeCallback);
        });
    }

    /**
     * Local fallback is allowed unless the contract marks the path as server-authoritative.
     */
    public void post(String path, JSONObject body, Callback callback) {
        execute(
                "POST",
                path,
                body,
                true,
                "",
                !AppApiContract.requiresAuthoritativeServer(path),
                safeCallback(callback)
        );
    }

    /**
     * 服务器权威请求：失败时不回退到本地仓库，也不进入待同步队列。
     */
    public void remoteGet(String path, Callback callback) {
        execute("GET", path, null, true, "", false, safeCallback(callback));
    }

    public void remotePost(String path, JSONObject body, Callback callback) {
        execute("POST", path, body, true, "", false, safeCallback(callback));
    }

    public void remoteDelete(String path, Callback callback) {
        execute("DELETE", path, null, true, "", false, safeCallback(callback));
    }

    public void markTaskClaimedLocally(String taskPublicId) {
        // Runs directly on the caller's thread, not on either executor.
        dataStore.markTaskClaimed(taskPublicId);
    }

    public void devicePost(String path, String deviceToken, JSONObject body, Callback callback) {
        // Sends no bearer token (userAuth is false), only the device token header, and may fall
        // back to local storage.
        execute("POST", path, body, false, deviceToken, true, safeCallback(callback));
    }

    public void syncNow(Callback callback) {
        Callback safeCallback = safeCallback(callback);
        submit(() -> {
            if (!isActiveAccountScope()) {
                postToMain(() -> safeCallback.onError("账户已切换，本次同步已安全取消。"));
                return;
            }
            // With no server configured there is nothing to sync; the message tells the user the
            // data is kept.
            if (baseUrl.isEmpty()) {
                postToMain(() -> safeCallback.onError("当前数据已安全保存，将在连接恢复后自动更新。"));
                return;
            }
            try {
                JSONObject result = flushOutbox();
                postToMain(() -> safeCallback.onSuccess(result));
            } catch (Exception exception) {
                String message = friendlyError(exception);
                postToMain(() -> safeCallback.onError(message));
            }
        });
    }

    /**
     * The request body is prepared before queueing, so the network attempt and any local fallback
     * share one object and one idempotency key.
     */
    private void execute(
            String method,
            String path,
            JSONObject body,
            boolean userAuth,
            String deviceToken,
            boolean allowLocalFallback,
            Callback callback
    ) {
        final JSONObject request;
        try {
            AppApiContract.validatePath(path);
            // For fallback-capable POSTs this adds an idempotency key when the body lacks one.
            request = prepareBody(method, body, allowLocalFallback);
        } catch (Exception exception) {
            postToMain(() -> callback.onError(friendlyError(exception)));
            return;
        }

        submit(() -> {
            if (!isActiveAccountScope()) {
                postToMain(() -> callback.onError("账户已切换，本次操作已安全取消。"));
                return;
            }
            if (baseUrl.isEmpty()) {
                if (allowLocalFallback) {
                    deliverLocal(method, path, request, true, callback);
                } else {
                    postToMain(() -> callback.onError("此操作暂时无法完成，请稍后重试。"));
                }
                return;
            }
            try {
                JSONObject payload = requestWithRefresh(
                        method,
                        path,
                        request,
                        userAuth,
                        deviceToken
                );
                // The account may have switched during the network call; if so the response is
                // neither cached nor delivered.
                ensureActiveAccountScope();
                dataStore.cacheServerResponse(path, payload);
                postToMain(() -> callback.onSuccess(payload));
                try {
                    // Runs on the same worker thread, so the next queued request waits until this
                    // flush ends.
                    flushOutbox();
                } catch (Exception ignored) {
                    // 主请求已成功；此处的同步失败不再回报。
                }
            } catch (AppApiContract.ApiContractException apiException) {
                // Contract errors fall back only when the contract marks them retryable; others
                // carry their error code to the caller.
                if (allowLocalFallback && apiException.retryable) {
                    deliverLocal(method, path, request, true, callback);
                } else {
                    postToMain(() -> callback.onError(
                            friendlyError(apiException),
                            apiException.code
                    ));
                }
            } catch (Exception transportException) {
                // An account-switch IllegalStateException is not an IOException, so it is reported
                // as an error and never stored locally.
                if (allowLocalFallback && isRetryableTransport(transportException)) {
                    deliverLocal(method, path, request, true, callback);
                } else {
                    postToMain(() -> callback.onError(friendlyError(transportException)));
                }
            }
        });
    }

    /**
     * Example: GET with a null body returns null; POST with a null body and syncable true returns
     * a new object holding a fresh random key. The copy through toString leaves the caller's
     * object unchanged, and an existing non-empty key is kept.
     */
    private JSONObject prepareBody(String method, JSONObject body, boolean syncable)
            throws Exception {
        if (body == null && !"POST".equals(method)) {
            return null;
        }
        JSONObject request = body == null ? new JSONObject() : new JSONObject(body.toString());
        if (syncable
                && "POST".equals(method)
                && request.optString("idempotency_key", "").isEmpty()) {
            request.put("idempotency_key", UUID.randomUUID().toString());
        }
        return request;
    }

    /**
     * Retries at most once: only a 401 on a user-authenticated call that a refresh recovers from;
     * a second 401 propagates.
     */
    private JSONObject requestWithRefresh(
            String method,
            String path,
            JSONObject body,
            boolean userAuth,
            String deviceToken
    ) throws Exception {
        ensureActiveAccountScope();
        String token = userAuth ? accessToken : "";
        try {
            JSONObject response = networkRequest(method, path, body, token, deviceToken);
            ensureActiveAccountScope();
            return response;
        } catch (AppApiContract.ApiContractException exception) {
            if (exception.status != 401 || !userAuth || !refreshAccessToken()) {
                throw exception;
            }
            // Reads the field again because refreshAccessToken has just replaced it.
            JSONObject response = networkRequest(
                    method, path, body, accessToken, deviceToken);
            ensureActiveAccountScope();
            return response;
        }
    }

    private void deliverLocal(
            String method,
            String path,
            JSONObject body,
            boolean allowSync,
            Callback callback
    ) {
        try {
            // Every caller passes allowSync true, so the store may queue this change for the next
            // outbox flush.
            JSONObject result = dataStore.applyLocal(
                    method,
                    path,
                    body,
                    allowSync
            );
            // Marks the payload so the UI can tell it came from local storage rather than the
            // server.
            result.put("_offline", true);
            postToMain(() -> callback.onSuccess(result));
        } catch (Exception exception) {
            String message = friendlyError(exception);
            postToMain(() -> callback.onError(message));
        }
    }

    private JSONObject networkRequest(
            String method,
            String path,
            JSONObject body,
            String bearerToken,
            String deviceToken
    ) throws Exception {
        // Checked before opening the connection so nothing new starts after close().
        if (closed) throw new IllegalStateException("网络客户端已关闭。");
        AppApiContract.validatePath(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            activeConnection = connection;
            connection.setRequestMethod(method);
            // Connect and read each time out after 12 seconds; a timeout surfaces as
            // SocketTimeoutException, which allows local fallback.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Language",
                    AppLanguage.acceptLanguageFromDefaultLocale());
            connection.setRequestProperty("X-Client-Type", "native");
            connection.setRequestProperty("X-Installation-Id", dataStore.installationId());
            connection.setRequestProperty("X-API-Schema-Version",
                    String.valueOf(AppApiContract.SCHEMA_VERSION));
            connection.setRequestProperty("X-App-Version-Code",
                    String.valueOf(206));
            connection.setRequestProperty("X-Request-Id", AppApiContract.newRequestId());
            if (!bearerToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (!deviceToken.isEmpty()) connection.setRequestProperty("X-Device-Token", deviceToken);

            if (body != null) {
                String idempotencyKey = body.optString("idempotency_key", "");
                // Mirrors the body's idempotency key in a header so a retried POST reaches the
                // server with the same key.
                if (!idempotencyKey.isEmpty()) {
                    connection.setRequestProperty("Idempotency-Key", idempotencyKey);
                }
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is known ahead of time, so the body is streamed without buffering it
                // all inside the connection.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }

            int status = connection.getResponseCode();
            // Non-2xx responses are read from the error stream; it can be null, which readAll
            // turns into an empty JSON object.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            JSONObject parsed = AppApiContract.parseEnvelope(status, readAll(stream));
            return AppApiContract.normalizeEndpointData(path, parsed);
        } finally {
            if (connection != null) {
                // Clears the field only if a later request has not already replaced it.
                if (activeConnection == connection) activeConnection = null;
                connection.disconnect();
            }
        }
    }

    private JSONObject flushOutbox() throws Exception {
        ensureActiveAccountScope();
        synchronized (syncLock) {
            // A second caller gets the current status flagged already_running instead of waiting.
            if (syncInProgress) {
                JSONObject status = dataStore.syncStatus();
                status.put("already_running", true);
                return status;
            }
            syncInProgress = true;
        }
        try {
            // Uploads at most 100 pending events per flush; any remainder waits for a later flush.
            JSONArray events = dataStore.pendingEvents(100);
            if (events.length() == 0) {
                JSONObject status = dataStore.syncStatus();
                status.put("nothing_to_sync", true);
                return status;
            }
            // With no token, tries a refresh first; if that fails, the failure is recorded and the
            // events stay queued.
            if (accessToken.isEmpty() && !refreshAccessToken()) {
                String message = "会话暂时无法恢复，数据已保留，请稍后重试。";
                dataStore.recordSyncFailure(message, "");
                throw new Exception(message);
            }
            JSONObject request = new JSONObject()
                    .put("schema_version", AppApiContract.SCHEMA_VERSION)
                    .put("installation_id", dataStore.installationId())
                    .put("cursor", dataStore.syncCursor())
                    .put("events", events)
                    .put("client_time", System.currentTimeMillis())
                    .put("app_version_code", 206);
            JSONObject response;
            try {
                response = networkRequest(
                        "POST", "/api/v1/sync/batch", request, accessToken, "");
            } catch (AppApiContract.ApiContractException exception) {
                // Mirrors requestWithRefresh: one refresh and one retry after a 401.
                if (exception.status == 401 && refreshAccessToken()) {
                    try {
                        response = networkRequest(
                                "POST", "/api/v1/sync/batch", request, accessToken, "");
                    } catch (AppApiContract.ApiContractException retryException) {
                        // Contract failures are recorded here with their request id; the outer
                        // catch skips them so each failure is recorded only once.
                        dataStore.recordSyncFailure(retryException.getMessage(), retryException.requestId);
                        throw retryException;
                    }
                } else {
                    dataStore.recordSyncFailure(exception.getMessage(), exception.requestId);
                    throw exception;
                }
            }
            ensureActiveAccountScope();
            // The response is checked against the events just sent before the store applies it.
            AppApiContract.validateSyncResultForBatch(response, events);
            dataStore.applySyncResult(response);
            JSONObject status = dataStore.syncStatus();
            status.put("server_result", response);
            return status;
        } catch (Exception exception) {
            if (!(exception instanceof AppApiContract.ApiContractException)) {
                dataStore.recordSyncFailure(friendlyError(exception), "");
            }
            throw exception;
        } finally {
            synchronized (syncLock) {
                syncInProgress = false;
            }
        }
    }

    private boolean refreshAccessToken() {
        // Refreshes are refused once the account has switched, and a refreshed token is discarded
        // if the switch happened during the refresh.
        if (!isActiveAccountScope()) return false;
        try {
            AccountApiClient.AuthResult result = sessionManager.refreshBlocking(accessToken);
            // An empty token counts as failure, so the previous token stays.
            if (!isActiveAccountScope() || result.accessToken.isEmpty()) return false;
            accessToken = result.accessToken;
            return true;
        } catch (SessionManager.SessionException exception) {
            // 刷新失败时保留当前令牌。
            return false;
        }
    }

    /**
     * 只有“请求可能根本没有完整送达服务器”的传输错误才做本地保底。
     */
    private boolean isRetryableTransport(Exception exception) {
        // SSLException extends IOException, so it is tested first; the final IOException test then
        // accepts the other listed types and any other I/O failure.
        Throwable root = rootCause(exception);
        if (root instanceof SSLException) return false;
        return root instanceof UnknownHostException
                || root instanceof ConnectException
                || root instanceof NoRouteToHostException
                || root instanceof SocketTimeoutException
                || root instanceof SocketException
                || root instanceof EOFException
                || root instanceof IOException;
    }

    /**
     * Walks getCause until it reaches a throwable that has no cause.
     */
    private Throwable rootCause(Throwable t) {
        Throwable result = t;
        while (result.getCause() != null) result = result.getCause();
        return result;
    }

    /**
     * Checks transport types on the root cause first, then contract exceptions on the outer
     * exception, then sanitizes any other message.
     */
    private String friendlyError(Exception exception) {
        Throwable root = rootCause(exception);
        if (root instanceof UnknownHostException) {
            return "网络连接不可用，请检查网络后重试。";
        }
        if (root instanceof ConnectException) {
            return "暂时无法连接，相关操作将在网络恢复后继续。";
        }
        if (root instanceof SocketTimeoutException) {
            return "连接超时，相关操作将在网络恢复后继续。";
        }
        if (root instanceof SSLException) {
            return "安全连接失败，请稍后重试。";
        }
        if (exception instanceof AppApiContract.ApiContractException) {
            return UserMessageSanitizer.fromContract(
                    (AppApiContract.ApiContractException) exception, "操作暂时无法完成，请稍后重试。");
        }
        return UserMessageSanitizer.sanitize(exception.getMessage(), "操作暂时无法完成，请稍后重试。");
    }

    /**
     * Every message reaching the caller passes through the sanitizer, and a null error code
     * becomes an empty string.
     */
    private Callback safeCallback(Callback delegate) {
        return new Callback() {
            @Override
            public void onSuccess(JSONObject payload) {
                delegate.onSuccess(payload);
            }

            @Override
            public void onError(String message) {
                delegate.onError(UserMessageSanitizer.sanitize(
                        message, "操作暂时无法完成，请稍后重试。"));
            }

            @Override
            public void onError(String message, String code) {
                delegate.onError(UserMessageSanitizer.sanitize(
                        message, "Operation is temporarily unavailable."), code == null ? "" : code);
            }
        };
    }

    public void close() {
        closed = true;
        HttpURLConnection active = activeConnection;
        // Disconnecting unblocks a worker thread stuck in a read, so shutdownNow can finish it.
        if (active != null) active.disconnect();
        executor.shutdownNow();
        cacheExecutor.shutdownNow();
        // Drops callbacks already posted; postToMain also checks closed before running, for posts
        // that race with this call.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns false without running the task once the client is closed or the executor rejects it;
     * no callback is invoked here.
     */
    private boolean submit(Runnable runnable) {
        if (closed) return false;
        try {
            executor.execute(runnable);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    private boolean submitCache(Runnable runnable) {
        if (closed) return false;
        try {
            cacheExecutor.execute(runnable);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    /**
     * Reads preferences on every call, so an account switch made anywhere in the app is seen while
     * a request is running.
     */
    private boolean isActiveAccountScope() {
        if (closed || accountScope.isEmpty()) return false;
        String current = normalizeAccountScope(
                appStatePreferences.getString(APP_STATE_PUBLIC_ID, ""));
        return accountScope.equals(current);
    }

    private void ensureActiveAccountScope() {
        if (!isActiveAccountScope()) {
            throw new IllegalStateException("账户已切换，本次操作已安全取消。");
        }
    }

    private static String normalizeAccountScope(String raw) {
        // Example: " pd123456789 " becomes "PD123456789"; any value that is not PD plus nine
        // digits becomes empty.
        String accountId = raw == null ? "" : raw.trim().toUpperCase(Locale.US);
        return accountId.matches("PD\\d{9}") ? accountId : "";
    }

    private void postToMain(Runnable runnable) {
        if (closed) return;
        mainHandler.post(() -> {
            if (!closed) runnable.run();
        });
    }

    /**
     * readLine drops line breaks, so the text is joined without them; the size limit is checked
     * after each appended line.
     */
    private String readAll(InputStream stream) throws Exception {
        if (stream == null) return "{}";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                if (builder.length() > AppApiContract.MAX_RESPONSE_CHARS) {
                    throw new Exception("APP 数据服务响应超过客户端安全限制。");
                }
            }
        }
        return builder.toString();
    }
}
