/*
 * Wraps the app's account HTTP API. Each public call builds a JSON body, queues a blocking request
 * on one background thread, parses the reply into a result object, and delivers a callback on the
 * Android main thread. Every request goes through request(), which adds shared headers, the
 * optional bearer token and the device id, then hands the status and body to AppApiContract. The
 * closed flag and activeConnection are shared between the caller's thread and the worker, so
 * close() can abort an in-flight call and drop pending callbacks. Session restore refreshes first,
 * then fetches the profile with the new access token, and sorts failures into terminal and
 * retryable ones.
 */
package com.example.bandwidthbuddy;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Each instance owns a single-thread executor, so requests run one at a time in submission order;
 * after close() or logout() no further work is accepted.
 */
public class AccountApiClient {
    public interface Callback {
        void onSuccess(AuthResult result);

        void onError(String message);
    }

    public interface SimpleCallback {
        void onSuccess();

        void onError(String message);
    }

    public interface VerificationCallback {
        void onSuccess(VerificationResult result);

        void onError(String message);
    }

    /**
     * Restore splits failures in two: onInvalidSession for server codes that end the session, and
     * onRetryableError for everything else, which also carries the refresh token the caller should
     * keep.
     */
    public interface RestoreCallback {
        void onSuccess(AuthResult result);

        void onInvalidSession(String message);

        void onRetryableError(String message, String refreshToken);
    }

    /**
     * Filled from a verification-request reply; expiresIn falls back to 600 and manualSupportAfter
     * to 0 when the server omits them.
     */
    public static class VerificationResult {
        public String challengeId = "";
        public String maskedTarget = "";
        public int expiresIn;
        public String delivery = "";
        public int manualSupportAfter;
    }

    /**
     * One shape serves login, MFA-challenge and profile replies; fields a reply does not carry
     * keep these defaults, so the three can-change flags read true unless the server says
     * otherwise and token fields stay empty after profile-only calls.
     */
    public static class AuthResult {
        public boolean mfaRequired;
        public String challengeId = "";
        public String verificationMessage = "";
        public String accessToken = "";
        public long accessExpiresAt;
        public String refreshToken = "";
        public String publicId = "";
        public String displayName = "";
        public String avatarUrl = "";
        public String email = "";
        public String phone = "";
        public boolean emailVerified;
        public boolean phoneVerified;
        public boolean canChangeEmail = true;
        public boolean canChangePhone = true;
        public boolean canChangeNickname = true;
        public long profileVersion;
        public long displayNameUpdatedAt;
        public long emailNextChangeAt;
        public long phoneNextChangeAt;
        public long nicknameNextChangeAt;
    }

    /**
     * One worker thread serializes every request, which also keeps activeConnection pointing at
     * the single call in flight.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every callback is posted through this handler, so callback code runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String baseUrl;
    private final String loginDeviceId;
    /**
     * Written by request() on the worker and read by close() on another thread, hence volatile;
     * close() disconnects it to abort a blocked call.
     */
    private volatile HttpURLConnection activeConnection;
    /**
     * Once true, request(), submit() and postToMain() all refuse work, and callbacks already
     * posted are skipped when they run.
     */
    private volatile boolean closed;
    /** The refresh token that restoreBlocking last sent or, once the refresh succeeded, received. */
    volatile String issuedRefreshToken = "";

    private interface Task {
        AuthResult execute() throws Exception;
    }

    public AccountApiClient(String baseUrl, String loginDeviceId) {
        // If normalization yields an empty URL, every request() throws before opening a
        // connection.
        this.baseUrl = AppApiContract.normalizeBaseUrl(baseUrl, false);
        // Null becomes empty, and an empty id means the X-Login-Device-Id header is left off.
        this.loginDeviceId = loginDeviceId == null ? "" : loginDeviceId.trim();
    }

    public AccountApiClient(String baseUrl) {
        this(baseUrl, "");
    }

    public void login(String identifier, String password, Callback callback) {
        run(callback, () -> {
            JSONObject payload = request("POST", "/api/v1/auth/login",
                    new JSONObject().put("identifier", identifier).put("password", password), "");
            // A login needing a second factor returns no session; the result carries only the
            // challenge id and a message, and verifyMfa takes that challenge id to finish.
            if (payload.optBoolean("mfa_required", false)) {
                return parseMfa(payload.getJSONObject("verification"));
            }
            return parseAuthenticated(payload);
        });
    }

    public void requestVerification(String target, String purpose, VerificationCallback callback) {
        requestVerification(target, purpose, "", "", callback);
    }

    /** 注册验证码固定使用短信通道，并携带调用方给出的账户类型。 */
    public void requestRegistrationVerification(
            String target, String accountType, VerificationCallback callback) {
        // Registration always forces the sms channel; the two-argument overload passes empty
        // channel and account type, so neither key is sent.
        requestVerification(target, "register", "sms", accountType, callback);
    }

    private void requestVerification(
            String target, String purpose, String channel, String accountType, VerificationCallback callback) {
        // This path yields a VerificationResult rather than an AuthResult, so it repeats run()'s
        // pattern inline: post the result, or post a friendly error.
        submit(() -> {
            try {
                JSONObject payload = request(
                        "POST",
                        "/api/v1/auth/verification/request",
                        buildVerificationRequest(target, purpose, channel, accountType),
                        "");
                VerificationResult result = parseVerificationResult(payload);
                postToMain(() -> callback.onSuccess(result));
            } catch (Exception exception) {
                String error = friendlyError(exception);
                postToMain(() -> callback.onError(error));
            }
        });
    }

    static JSONObject buildVerificationRequest(
            String target, String purpose, String channel, String accountType) throws Exception {
        // Null target and purpose become empty strings, so both keys are always present; channel
        // and account_type are added only when non-blank after trimming. Example: a channel of "
        // sms " is sent as "sms", while "  " is omitted.
        JSONObject payload = new JSONObject()
                .put("target", target == null ? "" : target.trim())
                .put("purpose", purpose == null ? "" : purpose.trim());
        String normalizedChannel = channel == null ? "" : channel.trim();
        if (!normalizedChannel.isEmpty()) {
            payload.put("channel", normalizedChannel);
        }
        String normalizedAccountType = accountType == null ? "" : accountType.trim();
        if (!normalizedAccountType.isEmpty()) {
            payload.put("account_type", normalizedAccountType);
        }
        // locale carries the same language tag that request() sends as Accept-Language.
        return payload.put(
                "locale", AppLanguage.acceptLanguageFromDefaultLocale());
    }

    private static VerificationResult parseVerificationResult(JSONObject payload) throws Exception {
        VerificationResult result = new VerificationResult();
        // challenge_id is required: getString throws if it is absent, and the caller then gets
        // onError; every other field has a default.
        result.challengeId = payload.getString("challenge_id");
        result.maskedTarget = payload.optString("masked_target", "");
        result.expiresIn = payload.optInt("expires_in", 600);
        result.delivery = payload.optString("delivery", "");
        result.manualSupportAfter = payload.optInt("manual_support_after", 0);
        return result;
    }

    /**
     * Phone binding fixes channel sms and purpose phone_bind; the phone is trimmed, and null is
     * sent as an empty string.
     */
    static JSONObject buildPhoneBindingVerificationRequest(String phone) throws Exception {
        return new JSONObject()
                .put("phone", phone == null ? "" : phone.trim())
                .put("channel", "sms")
                .put("purpose", "phone_bind")
                .put("locale", AppLanguage.acceptLanguageFromDefaultLocale());
    }

    public void register(JSONObject payload, Callback callback) {
        // The caller's payload is sent unchanged; the reply must hold both session and user
        // objects or parsing throws.
        run(callback, () -> parseAuthenticated(request("POST", "/api/v1/auth/register", payload, "")));
    }

    public void resetPassword(String challengeId, String code, String password, SimpleCallback callback) {
        // The reply is still parsed, so server errors reach onError, but its data is discarded on
        // success.
        submit(() -> {
            try {
                request("POST", "/api/v1/auth/password/reset", new JSONObject()
                        .put("challenge_id", challengeId)
                        .put("code", code)
                        .put("new_password", password), "");
                postToMain(callback::onSuccess);
            } catch (Exception exception) {
                String error = friendlyError(exception);
                postToMain(() -> callback.onError(error));
            }
        });
    }

    public void getProfile(String token, Callback callback) {
        // Profile calls return only user fields; the token fields of the result stay empty
        // strings.
        run(callback, () -> parseProfile(request("GET", "/api/v1/account/me", null, token)));
    }

    public void updateProfile(
            String token,
            String displayName,
            String avatarData,
            String avatarPreset,
            Callback callback) {
        run(callback, () -> {
            // avatar_data and avatar_preset are each sent only when non-null and non-empty; the
            // shorter overloads pass empty strings, so they omit both.
            JSONObject payload = new JSONObject().put("display_name", displayName);
            if (avatarData != null && !avatarData.isEmpty()) {
                payload.put("avatar_data", avatarData);
            }
            if (avatarPreset != null && !avatarPreset.isEmpty()) {
                payload.put("avatar_preset", avatarPreset);
            }
            return parseProfile(request("POST", "/api/v1/account/profile", payload, token));
        });
    }

    public void updateProfile(String token, String displayName, Callback callback) {
        updateProfile(token, displayName, "", "", callback);
    }

    public void updateProfile(String token, String displayName, String avatarData, Callback callback) {
        updateProfile(token, displayName, avatarData, "", callback);
    }

    public void requestEmailBinding(String token, String email, VerificationCallback callback) {
        submit(() -> {
            try {
                JSONObject payload = request("POST", "/api/v1/account/email/verification/request",
                        new JSONObject().put("email", email), token);
                // Parsed inline rather than by parseVerificationResult, so delivery stays empty
                // and manualSupportAfter stays 0 for email binding.
                VerificationResult result = new VerificationResult();
                result.challengeId = payload.getString("challenge_id");
                result.maskedTarget = payload.optString("masked_target", "");
                result.expiresIn = payload.optInt("expires_in", 600);
                postToMain(() -> callback.onSuccess(result));
            } catch (Exception exception) {
                String error = friendlyError(exception);
                postToMain(() -> callback.onError(error));
            }
        });
    }

    public void bindEmail(String token, String email, String challengeId, String code, Callback callback) {
        // The reply's user object is parsed the same way as getProfile, so the result reflects the
        // newly bound email.
        run(callback, () -> parseProfile(request("POST", "/api/v1/account/email",
                new JSONObject().put("email", email).put("challenge_id", challengeId).put("code", code), token)));
    }

    public void requestPhoneBinding(String token, String phone, VerificationCallback callback) {
        submit(() -> {
            try {
                JSONObject payload = request("POST", "/api/v1/account/phone/verification/request",
                        buildPhoneBindingVerificationRequest(phone), token);
                VerificationResult result = parseVerificationResult(payload);
                postToMain(() -> callback.onSuccess(result));
            } catch (Exception exception) {
                String error = friendlyError(exception);
                postToMain(() -> callback.onError(error));
            }
        });
    }

    public void bindPhone(String token, String phone, String challengeId, String code, Callback callback) {
        run(callback, () -> parseProfile(request("POST", "/api/v1/account/phone",
                new JSONObject().put("phone", phone).put("challenge_id", challengeId).put("code", code), token)));
    }

    public void verifyMfa(String challengeId, String code, Callback callback) {
        // No token is sent; the challenge id from login's MFA result identifies the attempt, and a
        // success reply yields a full session.
        run(callback, () -> parseAuthenticated(request("POST", "/api/v1/auth/mfa/verify",
                new JSONObject().put("challenge_id", challengeId).put("code", code), "")));
    }

    /**
     * 静默恢复只信任结构化 APP 错误码；网络失败必须保留可重试状态，不能误清真实登录。
     */
    public void restore(String refreshToken, RestoreCallback callback) {
        submit(() -> {
            try {
                AuthResult result = restoreBlocking(refreshToken);
                postToMain(() -> callback.onSuccess(result));
            } catch (Exception exception) {
                String error = friendlyError(exception);
                // Only an ApiContractException with one of the terminal codes lands here;
                // timeouts, unreachable hosts and malformed replies all take the retryable branch.
                if (isInvalidSession(exception)) {
                    postToMain(() -> callback.onInvalidSession(error));
                } else {
                    // Carries the token the refresh rotated to, even when the profile fetch after
                    // it failed; the caller's original token only if the refresh itself failed.
                    String nextRefreshToken = issuedRefreshToken;
                    postToMain(() -> callback.onRetryableError(error, nextRefreshToken));
                }
            }
        });
    }

    /** 在当前线程刷新会话并读取用户资料。 */
    AuthResult restoreBlocking(String refreshToken) throws Exception {
        // Recorded before the call, so if the refresh fails the caller is handed back its own
        // token as the one to keep.
        issuedRefreshToken = refreshToken;
        JSONObject refreshPayload = request(
                "POST",
                "/api/v1/auth/refresh",
                new JSONObject().put("refresh_token", refreshToken),
                "");
        // A reply without refresh_token reuses the old token.
        String nextRefreshToken = refreshPayload.optString("refresh_token", refreshToken);
        // access_token is mandatory; getString throws without it, before issuedRefreshToken is
        // updated.
        String accessToken = refreshPayload.getString("access_token");
        // Updated only after both fields parse, so from here on a profile failure reports the
        // rotated token rather than the spent one.
        issuedRefreshToken = nextRefreshToken;
        // The profile is fetched with the new access token; if this call fails, the refresh has
        // already succeeded, so the caller sees an error and keeps issuedRefreshToken.
        JSONObject profilePayload = request("GET", "/api/v1/account/me", null, accessToken);
        AuthResult result = new AuthResult();
        result.accessToken = accessToken;
        // Expiry comes from the refresh reply, not the profile reply, and is 0 when missing.
        result.accessExpiresAt = refreshPayload.optLong("access_expires_at", 0);
        result.refreshToken = nextRefreshToken;
        // Unlike parseAuthenticated, the session fields here come from two replies: tokens from
        // the refresh, user data from the profile.
        parseUser(result, profilePayload.getJSONObject("user"));
        return result;
    }

    /** 只有服务端返回的终态会话错误码才视为会话失效，其余错误按可重试处理。 */
    static boolean isTerminalSessionError(Exception exception) {
        // Six codes are terminal; any other code, and any exception that is not an
        // ApiContractException, counts as retryable. Example: code session_revoked returns true,
        // while a SocketTimeoutException returns false.
        return exception instanceof AppApiContract.ApiContractException
                && ("refresh_session_expired".equals(((AppApiContract.ApiContractException) exception).code)
                || "session_revoked".equals(((AppApiContract.ApiContractException) exception).code)
                || "account_disabled".equals(((AppApiContract.ApiContractException) exception).code)
                || "refresh_token_reused".equals(((AppApiContract.ApiContractException) exception).code)
                || "invalid_refresh_token".equals(((AppApiContract.ApiContractException) exception).code)
                || "invalid_session".equals(((AppApiContract.ApiContractException) exception).code));
    }

    public void logout(String token) {
        submit(() -> {
            try {
                // Failures are swallowed, and logout has no callback.
                request("POST", "/api/v1/auth/logout", new JSONObject(), token);
            } catch (Exception ignored) {
            } finally {
                // Shutting down from inside the task lets tasks already queued still run, but any
                // later submit() is rejected and returns false, so the client cannot be reused.
                executor.shutdown();
            }
        });
    }

    public void close() {
        // Set first, so a worker between steps fails at its next request() check and no new
        // callbacks get posted.
        closed = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            // Disconnecting from this thread unblocks a worker waiting in connect or read; its
            // resulting error callback is then dropped by postToMain.
            connection.disconnect();
        }
        // shutdownNow interrupts the worker and discards tasks still queued.
        executor.shutdownNow();
        // Removes callbacks posted but not yet run; any that slip past this are still stopped by
        // the closed check inside the posted lambda.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private AuthResult parseMfa(JSONObject verification) {
        AuthResult result = new AuthResult();
        result.mfaRequired = true;
        result.challengeId = verification.optString("challenge_id");
        // The message is built client-side from masked_target; both fields fall back to empty
        // strings.
        result.verificationMessage = "验证码已发送至 " + verification.optString("masked_target");
        return result;
    }

    private AuthResult parseAuthenticated(JSONObject payload) throws Exception {
        AuthResult result = new AuthResult();
        // session and user are required objects; expiry defaults to 0 and the refresh token to an
        // empty string.
        JSONObject session = payload.getJSONObject("session");
        result.accessToken = session.getString("access_token");
        result.accessExpiresAt = session.optLong("access_expires_at", 0);
        result.refreshToken = session.optString("refresh_token");
        parseUser(result, payload.getJSONObject("user"));
        return result;
    }

    private AuthResult parseProfile(JSONObject payload) throws Exception {
        AuthResult result = new AuthResult();
        parseUser(result, payload.getJSONObject("user"));
        return result;
    }

    /**
     * Fills user fields in place, with every key optional. The profile version takes the larger of
     * the user's profile_version and the nested profile version. Example: profile_version 3 with
     * profile.version 5 gives 5.
     */
    private void parseUser(AuthResult result, JSONObject user) {
        result.publicId = user.optString("id");
        result.profileVersion = user.optLong("profile_version", 0);
        result.email = user.optString("email");
        result.phone = user.optString("phone");
        result.emailVerified = user.optBoolean("email_verified", false);
        result.phoneVerified = user.optBoolean("phone_verified", false);
        result.canChangeEmail = user.optBoolean("can_change_email", true);
        result.canChangePhone = user.optBoolean("can_change_phone", true);
        result.emailNextChangeAt = user.optLong("email_next_change_at", 0);
        result.phoneNextChangeAt = user.optLong("phone_next_change_at", 0);
        // Without a nested profile object, the name, avatar and nickname fields keep their
        // defaults.
        JSONObject profile = user.optJSONObject("profile");
        if (profile != null) {
            result.profileVersion = Math.max(result.profileVersion, profile.optLong("version", 0));
            result.displayName = profile.optString("display_name");
            result.avatarUrl = profile.optString("avatar_url");
            result.canChangeNickname = profile.optBoolean("can_change_nickname", true);
            result.displayNameUpdatedAt = profile.optLong("display_name_updated_at", 0);
            result.nicknameNextChangeAt = profile.optLong("nickname_next_change_at", 0);
            // An empty display name falls back to company_name, which may itself be empty.
            if (result.displayName.isEmpty()) {
                result.displayName = profile.optString("company_name");
            }
        }
    }

    private JSONObject request(String method, String endpoint, JSONObject payload, String accessToken)
            throws Exception {
        // Checked on the worker before any I/O, so a task that starts after close() does no
        // network work.
        if (closed) {
            throw new IllegalStateException("账户客户端已关闭。");
        }
        if (baseUrl.isEmpty()) {
            // A plain Exception here carries its message through friendlyError's sanitizer rather
            // than a network-specific message.
            throw new Exception("当前暂时无法连接，请稍后重试。");
        }
        // The endpoint is validated before it is appended to baseUrl.
        AppApiContract.validatePath(endpoint);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + endpoint).openConnection();
            // Published before any blocking step, so close() can disconnect it.
            activeConnection = connection;
            connection.setRequestMethod(method);
            // Connect and read each time out after 12 seconds; expiry surfaces as
            // SocketTimeoutException, which friendlyError maps to its timeout message and restore
            // treats as retryable.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json");
            // 登录、注册、资料编辑和会话恢复都通过该入口，统一提交当前界面语言。
            connection.setRequestProperty(
                    "Accept-Language", AppLanguage.acceptLanguageFromDefaultLocale());
            connection.setRequestProperty("X-Client-Type", "native");
            if (!loginDeviceId.isEmpty()) {
                connection.setRequestProperty("X-Login-Device-Id", loginDeviceId);
            }
            connection.setRequestProperty(
                    "X-API-Schema-Version", String.valueOf(AppApiContract.SCHEMA_VERSION));
            // The app version code is sent as a fixed value.
            connection.setRequestProperty("X-App-Version-Code", String.valueOf(206));
            connection.setRequestProperty("X-Request-Id", AppApiContract.newRequestId());
            // accessToken must be non-null; auth endpoints pass "" so that no Authorization header
            // is sent.
            if (!accessToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            // A null payload, as in GET calls, sends no body. Otherwise the UTF-8 bytes are sized
            // first, so fixed-length streaming can declare the exact length without buffering the
            // body.
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }
            // getResponseCode sends the request and blocks until response headers arrive.
            int status = connection.getResponseCode();
            // 2xx replies are read from the normal stream and others from the error stream; both
            // the status and the body go to parseEnvelope, and normalizeEndpointData shapes the
            // data by endpoint.
            String body = readAll(status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream());
            return AppApiContract.normalizeEndpointData(endpoint, AppApiContract.parseEnvelope(status, body));
        } finally {
            if (connection != null) {
                // Clears the shared field only if it still refers to this call, then disconnects
                // on every path, including exceptions.
                if (activeConnection == connection) {
                    activeConnection = null;
                }
                connection.disconnect();
            }
        }
    }

    private String readAll(InputStream stream) throws Exception {
        // getErrorStream can be null when there is no body; an empty JSON object string stands in.
        if (stream == null) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped when joining, and the size limit is checked after each
                // line, so one long line can exceed it before the throw.
                builder.append(line);
                if (builder.length() > AppApiContract.MAX_RESPONSE_CHARS) {
                    throw new Exception("APP 数据服务响应超过客户端安全限制。");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Shared wrapper for calls that yield an AuthResult: the task runs on the worker, and the
     * result or a friendly error message is posted to the main thread.
     */
    private void run(Callback callback, Task task) {
        submit(() -> {
            try {
                AuthResult result = task.execute();
                postToMain(() -> callback.onSuccess(result));
            } catch (Exception exception) {
                String error = friendlyError(exception);
                postToMain(() -> callback.onError(error));
            }
        });
    }

    /**
     * Returns false instead of throwing when the client is closed or the executor has been shut
     * down, as after logout; callers ignore the result, so such a call produces no callback at
     * all.
     */
    private boolean submit(Runnable command) {
        if (closed) {
            return false;
        }
        try {
            executor.execute(command);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    private String friendlyError(Exception exception) {
        // Walks to the innermost cause, so a network error wrapped in another exception still gets
        // the matching message.
        Throwable cause = exception;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof MalformedURLException) {
            return "暂时无法连接，请稍后重试。";
        }
        if (cause instanceof UnknownHostException) {
            return "网络连接不可用，请检查网络后重试。";
        }
        if (cause instanceof ConnectException) {
            return "暂时无法连接，请稍后重试。";
        }
        if (cause instanceof SocketTimeoutException) {
            return "连接超时，请稍后重试。";
        }
        // Contract errors are matched on the outer exception, and only after the network cases
        // have been ruled out.
        if (exception instanceof AppApiContract.ApiContractException) {
            return UserMessageSanitizer.fromContract(
                    (AppApiContract.ApiContractException) exception,
                    "操作暂时无法完成，请稍后重试。");
        }
        return UserMessageSanitizer.sanitize(exception.getMessage(), "操作暂时无法完成，请稍后重试。");
    }

    private boolean isInvalidSession(Exception exception) {
        // Repeats the type check that isTerminalSessionError also performs.
        if (!(exception instanceof AppApiContract.ApiContractException)) {
            return false;
        }
        AppApiContract.ApiContractException apiException = (AppApiContract.ApiContractException) exception;
        return isTerminalSessionError(exception);
    }

    private void postToMain(Runnable command) {
        // Checked twice: here to skip posting, and again when the posted lambda runs, because
        // close() may happen in between.
        if (closed) {
            return;
        }
        mainHandler.post(() -> {
            if (!closed) {
                command.run();
            }
        });
    }
}
