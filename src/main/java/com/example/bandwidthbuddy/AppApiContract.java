/*
 * Checks the app's data-service addresses and API paths, unwraps the service's JSON response
 * envelope, and validates and fills in each endpoint's data object before the app uses it.
 * parseEnvelope returns the data object of a successful envelope and turns any other response into
 * an ApiContractException that carries a code, a message, a retry hint and the request id.
 * normalizeEndpointData then works on a deep copy of that data: it rewrites task lists and
 * dispatches on the path, without its query, to per-endpoint rules, several of which also write
 * derived fields into the copy. validateSyncResultForBatch also checks a sync response against the
 * batch the client uploaded. All members are static, and the only shared state is a set of fixed
 * regex patterns.
 */
package com.example.bandwidthbuddy;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理应用与数据服务之间的 API 1.0 契约：解析响应信封，并按接口校验、规范化 data 对象。
 */
public final class AppApiContract {

    public static final int SCHEMA_VERSION = 1;
    /**
     * Upper limit on the trimmed body length, counted in Java chars. parseEnvelope checks it
     * before any JSON parsing, and a longer body fails with response_too_large and is never marked
     * retryable.
     */
    public static final int MAX_RESPONSE_CHARS = 2_000_000;

    /**
     * Finds a "current / total" pair in a progress label. Spaces are allowed around the slash, and
     * each side may have a decimal part but no sign, so "2.5/10 GB" yields the groups 2.5 and 10.
     */
    private static final Pattern PROGRESS_RATIO =
            Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*/\\s*([0-9]+(?:\\.[0-9]+)?)");
    /**
     * Used with matches(), so the whole id must be PD followed by exactly nine digits.
     * requirePublicUserId uppercases the value before matching.
     */
    private static final Pattern PUBLIC_USER_ID = Pattern.compile("PD\\d{9}");
    // 严格的 24 小时制 HH:mm，小时必须带前导零。
    private static final Pattern TIME_OF_DAY =
            Pattern.compile("(?:[01]\\d|2[0-3]):[0-5]\\d");
    // 接受 UTC、GMT 或形如 Area/Location 的 IANA 时区标识。
    private static final Pattern IANA_TIMEZONE =
            Pattern.compile("(?:UTC|GMT|[A-Za-z][A-Za-z0-9._+-]*/[A-Za-z0-9._+-]+(?:/[A-Za-z0-9._+-]+)*)");

    /**
     * Every member is static, so the class is never instantiated.
     */
    private AppApiContract() {
    }

    /**
     * 数据服务地址必须使用 HTTPS；debugLocalPlatform 为 true 时也允许 HTTP。
     */
    public static String normalizeBaseUrl(String input, boolean debugLocalPlatform) {
        // Null and blank input both become "" and are returned as is rather than raising an error.
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) return "";
        // Backslashes and any whitespace are refused before java.net.URI sees the value, so such
        // input gets this specific message instead of a parse error.
        if (value.contains("\\") || containsWhitespace(value)) {
            throw new IllegalArgumentException("APP 数据服务地址包含无效字符。");
        }

        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                throw new IllegalArgumentException("APP 数据服务地址必须使用 HTTPS。");
            }
            // Plain HTTP passes the scheme check above but is refused here unless
            // debugLocalPlatform is true.
            if ("http".equals(scheme) && !debugLocalPlatform) {
                throw new IllegalArgumentException("正式版本只允许 HTTPS APP 数据服务。");
            }
            if (uri.getHost() == null || uri.getHost().trim().isEmpty()) {
                throw new IllegalArgumentException("APP 数据服务地址缺少有效域名或 IP。");
            }
            // User info, a query or a fragment would sit in front of every path appended to this
            // base, so all three are refused.
            if (uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException("APP 数据服务地址不能包含账号、查询参数或片段。");
            }

            // Any occurrence of ".." in the raw path is refused, including one inside a segment
            // such as "/v1..2".
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            if (path.contains("..")) {
                throw new IllegalArgumentException("APP 数据服务地址路径无效。");
            }
            // 去掉路径末尾的斜杠。
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return scheme + "://" + uri.getRawAuthority() + path;
        } catch (IllegalArgumentException e) {
            // This method's own validation messages are rethrown unchanged. Only other failures,
            // such as URISyntaxException from a malformed value, collapse into the generic format
            // message below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("APP 数据服务地址格式不正确。");
        }
    }

    /**
     * 只接受相对 /api/v1 路径，并拒绝路径逃逸与重复分隔。
     */
    public static void validatePath(String path) {
        // A null path becomes "" and is later refused because it does not start with /api/v1/.
        String value = path == null ? "" : path.trim();
        // Cheap string checks run first: an embedded scheme separator, a backslash, CR, LF or any
        // whitespace makes the path invalid without parsing it.
        if (value.contains("://") || value.contains("\\") || value.contains("\r")
                || value.contains("\n") || containsWhitespace(value)) {
            throw new IllegalArgumentException("APP 数据服务接口路径无效。");
        }
        try {
            URI uri = new URI(value);
            // The checks below run on the lower-cased raw path, so percent-encoded dot, slash and
            // backslash are caught in either case. For example, "/api/v1/%2E%2E/admin" is refused
            // by the %2e test.
            String normalized = uri.getRawPath() == null ? "" : uri.getRawPath().toLowerCase(Locale.US);
            // The path must be relative, with no authority or fragment, and must start with
            // /api/v1/, so /api/v1 on its own fails. It must also contain no empty segment and no
            // "..". A query is allowed only if it is non-empty: "/api/v1/tasks?" fails and
            // "/api/v1/tasks?page=2" passes.
            if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getFragment() != null
                    || !normalized.startsWith("/api/v1/") || normalized.contains("//")
                    || normalized.contains("..") || normalized.contains("%2e")
                    || normalized.contains("%2f") || normalized.contains("%5c")
                    || (uri.getRawQuery() != null && uri.getRawQuery().isEmpty())) {
                throw new IllegalArgumentException("APP 数据服务接口路径无效。");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("APP 数据服务接口路径无效。");
        }
    }

    /**
     * 提现、实名认证与会员订单的结果必须来自权威服务器。
     */
    public static boolean requiresAuthoritativeServer(String path) {
        // Null counts as not authoritative instead of throwing.
        if (path == null) return false;
        // Compares the trimmed, lower-cased path. Three endpoints must match exactly, and
        // membership orders match by prefix, so "/api/v1/membership/orders/42" returns true.
        String normalized = path.trim().toLowerCase(Locale.US);
        return "/api/v1/ledger/withdrawals".equals(normalized)
                || "/api/v1/account/kyc".equals(normalized)
                || "/api/v1/membership".equals(normalized)
                || normalized.startsWith("/api/v1/membership/orders");
    }

    /** 下载地址必须使用 HTTPS；allowPlainHttp 为 true 时也允许 HTTP。 */
    public static String validateDownloadUrl(String input, boolean allowPlainHttp) {
        // Null or empty input parses to a URI with no scheme, which the scheme check refuses.
        String value = input == null ? "" : input.trim();
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            // HTTPS is always accepted and HTTP only when allowPlainHttp is true. Every other
            // scheme fails.
            if (!"https".equals(scheme) && !(allowPlainHttp && "http".equals(scheme))) {
                throw new IllegalArgumentException("APP 下载地址必须使用 HTTPS。");
            }
            // A host is required, and user info and fragments are refused. Unlike
            // normalizeBaseUrl, a query string is allowed.
            if (uri.getHost() == null || uri.getHost().trim().isEmpty()
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException("APP 下载地址格式不正确。");
            }
            // toASCIIString percent-encodes any non-ASCII characters, so the returned string can
            // differ from the input.
            return uri.toASCIIString();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("APP 下载地址格式不正确。");
        }
    }

    /** 外部收银页面必须使用 HTTPS。 */
    public static String validatePaymentUrl(String input) {
        String value = input == null ? "" : input.trim();
        try {
            URI uri = new URI(value);
            // Unlike the download check, there is no HTTP switch. Only a case-insensitive https
            // scheme with a non-blank host and no user info or fragment passes.
            // validateMarketplacePaymentIntent uses this method for checkout_url.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getHost().trim().isEmpty() || uri.getUserInfo() != null
                    || uri.getFragment() != null) {
                throw new IllegalArgumentException("支付页面必须使用安全的 HTTPS 地址。");
            }
            return uri.toASCIIString();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("支付页面地址格式不正确。");
        }
    }

    /**
     * Returns a random version 4 UUID in its 36-character hyphenated text form.
     */
    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 解析 {@code { ok, data, request_id }} 信封。失败时从 error 对象读取错误码、
     * 提示、可重试状态与 request_id。
     */
    public static JSONObject parseEnvelope(int status, String raw) throws ApiContractException {
        // The body is trimmed before both the emptiness check and the size check, so surrounding
        // whitespace never counts toward MAX_RESPONSE_CHARS.
        String body = raw == null ? "" : raw.trim();
        if (body.isEmpty()) {
            // An empty body is retryable only when the HTTP status itself is transient: 503 yes,
            // 200 or 404 no.
            throw new ApiContractException(status, "empty_response",
                    "APP 数据服务返回了空响应。", isTransientStatus(status), "");
        }
        if (body.length() > MAX_RESPONSE_CHARS) {
            throw new ApiContractException(status, "response_too_large",
                    "APP 数据服务响应超过客户端安全限制。", false, "");
        }

        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (Exception e) {
            // Unparseable JSON is retryable for transient statuses and also for any 2xx, such as a
            // 200 with a truncated body. A 400 with a non-JSON body is not retryable.
            throw new ApiContractException(status, "invalid_json",
                    "APP 数据服务返回了无法识别的数据。",
                    isTransientStatus(status) || status >= 200 && status < 300, "");
        }

        // The root request_id is read before the ok test so that both the success path and the
        // failure path can report it.
        String requestId = root.optString("request_id", "");
        // Success needs both a 2xx status and ok equal to true. A 2xx with ok missing or false
        // falls through to the error path below.
        if (status >= 200 && status < 300 && root.optBoolean("ok", false)) {
            JSONObject data = root.optJSONObject("data");
            // A successful envelope whose data is absent, null or not an object is a contract
            // failure and is not retryable.
            if (data == null) {
                throw new ApiContractException(status, "invalid_envelope",
                        "APP 数据服务响应缺少 data 对象。", false, requestId);
            }
            // The root request_id is copied into data only when data lacks its own, so a
            // data-level value wins.
            if (!requestId.isEmpty() && !data.has("request_id")) {
                try {
                    data.put("request_id", requestId);
                } catch (Exception ignored) {
                    // 写入失败时保留原 data。
                }
            }
            return data;
        }
        // On the failure path, code, message and retryable each come from the error object when it
        // is present, otherwise from the status. With no error object and status 503, the
        // exception carries code "http_503" and retryable true. An error object's own retryable
        // flag overrides the default taken from the status.
        JSONObject error = root.optJSONObject("error");
        String code = error == null ? "http_" + status : error.optString("code", "http_" + status);
        String message = error == null
                ? "APP 数据服务请求失败（" + status + "）。"
                : error.optString("message", "APP 数据服务请求失败。");
        boolean retryable = error != null ? error.optBoolean("retryable", isTransientStatus(status))
                : isTransientStatus(status);
        // When the root had no request_id, the error object's request_id is used instead.
        if (requestId.isEmpty() && error != null) {
            requestId = error.optString("request_id", "");
        }
        throw new ApiContractException(status, code, message, retryable, requestId);
    }

    /** 复制并规范化接口 data，再按接口路径校验其结构。 */
    public static JSONObject normalizeEndpointData(String path, JSONObject source)
            throws ApiContractException {
        // validatePath throws IllegalArgumentException, not ApiContractException, so a bad path
        // reaches the caller as an unchecked exception.
        validatePath(path);
        // Dispatch uses the path without its query string. Matching in requireResponseShape is
        // exact and case-sensitive.
        String endpoint = stripQuery(path);
        JSONObject data;
        try {
            // The data is deep-copied by serializing and reparsing it, so the normalization below
            // never changes the caller's source. Null becomes an empty object, which then fails
            // any endpoint that requires fields.
            data = source == null ? new JSONObject() : new JSONObject(source.toString());
        } catch (Exception e) {
            throw contractError("invalid_data", "APP 数据服务 data 对象无法读取。");
        }
        // Tasks are rewritten before the shape check. The list comes from tasks, or else from
        // items, and non-object entries are dropped without error. The normalized list always
        // lands under tasks, so requireResponseShape can require that key.
        if ("/api/v1/tasks".equals(endpoint)) {
            JSONArray tasks = data.optJSONArray("tasks");
            if (tasks == null) tasks = data.optJSONArray("items");
            if (tasks == null) throw contractError("tasks_missing", "任务接口缺少 tasks/items 数组。");
            JSONArray normalized = new JSONArray();
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                if (task != null) normalized.put(normalizeTask(task));
            }
            try {
                data.put("tasks", normalized);
            } catch (Exception e) {
                throw contractError("tasks_invalid", "任务数据无法转换为 APP 格式。");
            }
        }
        // Other endpoints are only validated here, although several validators also write defaults
        // into data in place.
        requireResponseShape(endpoint, data);
        return data;
    }

    /**
     * Works on its own copy of the task. reward_token and next_reward_token are taken from the
     * nested reward.token and next_tier.reward_token only when the flat field is absent; a missing
     * reward gives 0.
     */
    private static JSONObject normalizeTask(JSONObject source) throws ApiContractException {
        try {
            JSONObject task = new JSONObject(source.toString());
            JSONObject reward = task.optJSONObject("reward");
            if (!task.has("reward_token")) {
                task.put("reward_token", reward == null ? 0d : reward.optDouble("token", 0d));
            }
            JSONObject nextTier = task.optJSONObject("next_tier");
            if (!task.has("next_reward_token") && nextTier != null) {
                task.put("next_reward_token", nextTier.optDouble("reward_token", 0d));
            }

            // progress may be a string label or a number. When it is not a string, the label falls
            // back to progress_label.
            Object progressObject = task.opt("progress");
            String label = progressObject instanceof String
                    ? String.valueOf(progressObject) : task.optString("progress_label", "");
            // The percent is taken from progress_percent first, then from a numeric progress, then
            // from the ratio parsed from the label. For example, progress "3/4" with no
            // progress_percent gives 75.
            double percent = task.optDouble("progress_percent", Double.NaN);
            if (Double.isNaN(percent) && progressObject instanceof Number) {
                percent = ((Number) progressObject).doubleValue();
            }
            if (Double.isNaN(percent)) percent = progressFromLabel(label);
            // new_user_checkin tasks read progress_percent again, with the value derived above as
            // the fallback. Below, they also keep partial progress when claimable.
            if ("new_user_checkin".equals(task.optString("task_type", ""))) {
                percent = task.optDouble("progress_percent", percent);
            }

            // Status mapping, where the first match wins. claim_status claimed_today keeps the
            // task in_progress. completed or claimed, in either field, becomes claimed at 100%. A
            // claimable flag or status becomes claimable. An empty or available status becomes
            // in_progress. Any other status is kept as sent.
            String claimStatus = task.optString("claim_status", "");
            String status = task.optString("status", "");
            if ("claimed_today".equals(claimStatus)) {
                status = "in_progress";
            } else if ("completed".equals(claimStatus) || "claimed".equals(claimStatus)
                    || "claimed".equals(status)) {
                status = "claimed";
                percent = 100d;
            } else if (task.optBoolean("claimable", false) || "claimable".equals(status)) {
                status = "claimable";
                // A claimable task is set to 100% unless it is a new_user_checkin task or has a
                // next_tier; those keep their partial progress.
                if (!"new_user_checkin".equals(task.optString("task_type", ""))
                        && nextTier == null) percent = 100d;
            } else if (status.isEmpty() || "available".equals(status)) {
                status = "in_progress";
            }
            task.put("status", status);
            // progress is always overwritten with a number clamped to 0..100. A label such as
            // "150/100" is stored as 100, while the original text stays in progress_label.
            task.put("progress", clamp(percent, 0d, 100d));
            if (!label.isEmpty()) task.put("progress_label", label);
            return task;
        } catch (Exception e) {
            // Any JSON failure while rewriting the task is reported as task_invalid.
            throw contractError("task_invalid", "任务数据字段格式无效。");
        }
    }

    private static double progressFromLabel(String value) {
        // find() is used, so the first ratio anywhere in the label counts. For example, "Day 2/7
        // done" gives 2*100/7, about 28.57.
        Matcher matcher = PROGRESS_RATIO.matcher(value == null ? "" : value);
        // No ratio gives 0, and so does a total of 0, so "0/0" never divides by zero.
        if (!matcher.find()) return 0d;
        try {
            double current = Double.parseDouble(matcher.group(1));
            double total = Double.parseDouble(matcher.group(2));
            return total <= 0d ? 0d : current * 100d / total;
        } catch (Exception e) {
            return 0d;
        }
    }

    /**
     * Each branch requires the listed fields for one endpoint, and an endpoint with no branch
     * passes unchecked. Branch order matters for the prefix tests: the payment-intent and cancel
     * branches must come before the generic /api/v1/marketplace/orders/ prefix, which would
     * otherwise take them.
     */
    private static void requireResponseShape(String endpoint, JSONObject data)
            throws ApiContractException {
        // 按接口路径检查 data 中必须存在的字段。
        if ("/api/v1/auth/login".equals(endpoint) || "/api/v1/auth/register".equals(endpoint)
                || "/api/v1/auth/mfa/verify".equals(endpoint)) {
            // Login, register and MFA verify share one rule set. It accepts either a pending MFA
            // challenge or a complete session.
            validateAuthenticationResult(data);
        } else if ("/api/v1/auth/refresh".equals(endpoint)) {
            requireNonEmptyString(data, "access_token", "access_token_missing",
                    "刷新会话接口缺少 access_token。");
            requireNonEmptyString(data, "refresh_token", "refresh_token_missing",
                    "刷新会话接口缺少 refresh_token。");
        } else if ("/api/v1/auth/verification/request".equals(endpoint)
                || "/api/v1/account/email/verification/request".equals(endpoint)
                || "/api/v1/account/phone/verification/request".equals(endpoint)) {
            requireNonEmptyString(data, "challenge_id", "verification_challenge_missing",
                    "验证码接口缺少 challenge_id。");
        } else if ("/api/v1/auth/password/reset".equals(endpoint)) {
            // requireTrue fails when the field is missing as well as when it is false, so the
            // server must confirm explicitly.
            requireTrue(data, "password_reset", "password_reset_unconfirmed",
                    "服务器未确认密码已重置。");
        } else if ("/api/v1/auth/logout".equals(endpoint)) {
            requireTrue(data, "logged_out", "logout_unconfirmed", "服务器未确认会话已退出。");
        } else if ("/api/v1/ledger".equals(endpoint)) {
            // summary must be an object before normalizeTokenLedger runs, because that method
            // reads it without a null check.
            requireObject(data, "summary", "账本接口缺少 summary 对象。");
            requireArray(data, "entries", "账本接口缺少 entries 数组。");
            normalizeTokenLedger(data);
        } else if ("/api/v1/ledger/withdrawals".equals(endpoint)) {
            requireNonEmptyString(data, "id", "withdrawal_id_missing", "提现接口缺少申请编号。");
            // The id check runs first, and validateTokenWithdrawal then checks the amounts.
            validateTokenWithdrawal(data);
        } else if ("/api/v1/devices".equals(endpoint)) {
            requireArray(data, "devices", "设备接口缺少 devices 数组。");
        } else if ("/api/v1/cloud-devices".equals(endpoint)) {
            requireArray(data, "devices", "云设备接口缺少 devices 数组。");
        } else if ("/api/v1/tasks".equals(endpoint)) {
            requireArray(data, "tasks", "任务接口缺少 tasks 数组。");
        } else if ("/api/v1/vip".equals(endpoint)) {
            requireObject(data, "current_level", "VIP 接口缺少 current_level 对象。");
            requireArray(data, "levels", "VIP 接口缺少 levels 数组。");
            requireNumber(data, "progress_percent", "VIP 接口缺少成长进度。");
        } else if (endpoint.startsWith("/api/v1/vip/") && endpoint.endsWith("/claim")) {
            requireNonEmptyString(data, "claim_id", "vip_claim_id_missing", "VIP 奖励接口缺少领取编号。");
            requireObject(data, "reward", "VIP 奖励接口缺少 reward 对象。");
            requireObject(data, "vip", "VIP 奖励接口缺少 vip 对象。");
        } else if ("/api/v1/account/me".equals(endpoint)) {
            // requireObject guarantees that user is non-null for the two checks that follow.
            // mfa_enabled must be a real boolean, not a string.
            requireObject(data, "user", "账户接口缺少 user 对象。");
            JSONObject user = data.optJSONObject("user");
            requirePublicUserId(user);
            if (!(user.opt("mfa_enabled") instanceof Boolean)) {
                throw contractError("account_mfa_state_missing", "账户接口缺少 MFA 状态。");
            }
        } else if ("/api/v1/account/profile".equals(endpoint)
                || "/api/v1/account/email".equals(endpoint)) {
            requireObject(data, "user", "账户资料接口缺少 user 对象。");
            requirePublicUserId(data.optJSONObject("user"));
        } else if ("/api/v1/account/trust".equals(endpoint) || "/api/v1/account/kyc".equals(endpoint)) {
            // trust and kyc share one rule set, and the kyc object is checked after the top-level
            // fields.
            requireObject(data, "kyc", "Identity verification response is missing kyc.");
            requireArray(data, "payout_accounts", "Identity verification response is missing payout_accounts.");
            requireBoolean(data, "withdrawal_ready", "Identity verification response is missing withdrawal_ready.");
            validateKycProfile(data.optJSONObject("kyc"));
        } else if ("/api/v1/account/sessions".equals(endpoint)) {
            requireArray(data, "sessions", "登录会话接口缺少 sessions 数组。");
        } else if (endpoint.startsWith("/api/v1/account/sessions/")) {
            requireTrue(data, "revoked", "session_revoke_unconfirmed",
                    "服务器未确认登录会话已吊销。");
        } else if ("/api/v1/account/password".equals(endpoint)) {
            requireTrue(data, "password_changed", "password_change_unconfirmed",
                    "服务器未确认密码已修改。");
        } else if ("/api/v1/account/mfa".equals(endpoint)) {
            // The MFA endpoint returns either a pending verification challenge or the final
            // mfa_enabled boolean. At least one must be present, and a challenge that is present
            // needs a non-blank challenge_id.
            boolean hasVerification = data.optJSONObject("verification") != null;
            boolean hasState = data.opt("mfa_enabled") instanceof Boolean;
            if (!hasVerification && !hasState) {
                throw contractError("mfa_result_invalid", "MFA 接口缺少验证挑战或最终状态。");
            }
            if (hasVerification
                    && data.optJSONObject("verification").optString("challenge_id", "")
                            .trim().isEmpty()) {
                throw contractError("mfa_challenge_invalid", "MFA 验证挑战缺少 challenge_id。");
            }
        } else if ("/api/v1/marketplace/products".equals(endpoint)) {
            requireArray(data, "products", "商城接口缺少 products 数组。");
            // After the array check, each product gets its earning-policy defaults written in
            // place.
            normalizeMarketplaceEarningPolicies(data.optJSONArray("products"));
        } else if ("/api/v1/marketplace/quotes".equals(endpoint)) {
            requireObject(data, "quote", "商城报价接口缺少 quote 对象。");
        } else if ("/api/v1/marketplace/orders".equals(endpoint)) {
            // The orders path serves both listing, recognized by an orders key, and creation,
            // which returns a single order.
            if (data.has("orders")) {
                requireArray(data, "orders", "订单接口 orders 字段格式无效。");
                validateHostedMarketplaceOrders(data.optJSONArray("orders"));
            } else {
                requireObject(data, "order", "订单创建接口缺少 order 对象。");
                validateHostedMarketplaceOrder(data.optJSONObject("order"));
            }
        } else if (endpoint.startsWith("/api/v1/marketplace/orders/")
                && endpoint.endsWith("/payment-intent")) {
            requireObject(data, "order", "支付意图接口缺少 order 对象。");
            requireObject(data, "payment_intent", "支付意图接口缺少 payment_intent 对象。");
            // The order is validated first because the intent check compares its id, amount and
            // currency with the order.
            JSONObject order = data.optJSONObject("order");
            validateHostedMarketplaceOrder(order);
            JSONObject intent = data.optJSONObject("payment_intent");
            requireNonEmptyString(intent, "id", "payment_intent_missing",
                    "支付意图接口缺少支付意图编号。");
            validateMarketplacePaymentIntent(intent, order);
        } else if (endpoint.startsWith("/api/v1/marketplace/orders/")
                && endpoint.endsWith("/cancel")) {
            requireObject(data, "order", "订单取消接口缺少 order 对象。");
            validateHostedMarketplaceOrder(data.optJSONObject("order"));
        } else if (endpoint.startsWith("/api/v1/marketplace/orders/")) {
            requireObject(data, "order", "订单详情接口缺少 order 对象。");
            validateHostedMarketplaceOrder(data.optJSONObject("order"));
            // payment_events and hosted_assets are optional, but when present they must be arrays
            // of valid records. The cross-check in validateMarketplaceOrderDetail runs last.
            if (data.has("payment_events")) {
                requireArray(data, "payment_events", "订单支付事件字段格式无效。");
                validateMarketplacePaymentEvents(data.optJSONArray("payment_events"),
                        data.optJSONObject("order").optString("id"));
            }
            if (data.has("hosted_assets")) {
                requireArray(data, "hosted_assets", "订单托管资产字段格式无效。");
                validateMarketplaceHostedAssets(data.optJSONArray("hosted_assets"));
            }
            validateMarketplaceOrderDetail(data);
        } else if ("/api/v1/devices/register".equals(endpoint)) {
            requireObject(data, "device", "设备注册接口缺少 device 对象。");
            // device_token sits beside device at the top level, not inside it.
            if (data.optString("device_token", "").isEmpty()) {
                throw contractError("device_token_missing", "设备注册接口缺少设备凭证。");
            }
        } else if (endpoint.startsWith("/api/v1/devices/") && endpoint.endsWith("/heartbeat")) {
            requireObject(data, "device", "设备心跳接口缺少 device 对象。");
            requireBoolean(data, "should_run", "设备心跳接口缺少运行状态。");
        } else if (endpoint.startsWith("/api/v1/devices/") && endpoint.endsWith("/command")) {
            requireObject(data, "device", "设备控制接口缺少 device 对象。");
        } else if (endpoint.startsWith("/api/v1/devices/") && endpoint.endsWith("/report")) {
            requireObject(data, "earnings", "设备计量接口缺少 earnings 对象。");
        } else if (endpoint.startsWith("/api/v1/tasks/") && endpoint.endsWith("/claim")) {
            requireNonEmptyString(data, "claim_id", "task_claim_id_missing", "任务领取接口缺少领取编号。");
            requireObject(data, "reward", "任务领取接口缺少 reward 对象。");
        } else if ("/api/v1/compliance".equals(endpoint)
                || "/api/v1/compliance/consent".equals(endpoint)
                || "/api/v1/compliance/revoke".equals(endpoint)) {
            requireBoolean(data, "authorized", "合规接口缺少授权状态。");
            requireBoolean(data, "emergency_stop", "合规接口缺少紧急停止状态。");
        } else if ("/api/v1/safety/emergency-stop".equals(endpoint)) {
            requireBoolean(data, "emergency_stop", "安全接口缺少紧急停止状态。");
        } else if ("/api/v1/app/version".equals(endpoint)) {
            requireNumber(data, "latest_version_code", "版本接口缺少最新版本号。");
            requireNumber(data, "minimum_version_code", "版本接口缺少最低版本号。");
            requireNonEmptyString(data, "latest_version_name", "version_name_missing", "版本接口缺少版本名称。");
            requireNonEmptyString(data, "download_url", "download_url_missing", "版本接口缺少安装包下载地址。");
            requireNumber(data, "apk_size_bytes", "版本接口缺少安装包文件大小。");
            requireNonEmptyString(data, "apk_sha256", "apk_sha256_missing", "版本接口缺少安装包 SHA-256。");
            // The checksum must be exactly 64 hex characters, matched case-insensitively.
            if (!data.optString("apk_sha256", "").matches("(?i)[0-9a-f]{64}")) {
                throw new ApiContractException(200, "apk_sha256_invalid",
                        "版本接口的安装包 SHA-256 格式不正确。", false, "");
            }
        } else if ("/api/v1/sync/batch".equals(endpoint)) {
            // Here the sync response is checked only for internal consistency. Checks against the
            // uploaded batch need validateSyncResultForBatch.
            validateSyncResult(data);
        }
    }

    /**
     * 校验账本的 Token 汇总、换算规则与余额，并补齐顶层 *_token 余额字段。
     */
    private static void normalizeTokenLedger(JSONObject root) throws ApiContractException {
        // summary is non-null because requireObject ran first in requireResponseShape.
        JSONObject summary = root.optJSONObject("summary");
        JSONObject ledgerToken = summary.optJSONObject("token");
        try {
            // A missing token summary is created and attached, so callers always find
            // summary.token.
            if (ledgerToken == null) {
                ledgerToken = new JSONObject();
                summary.put("token", ledgerToken);
            }
            // estimated, pending and settled are set to 0 when absent or JSON null. Any other
            // non-numeric value, and any NaN or infinite value, is refused.
            for (String key : new String[] {"estimated", "pending", "settled"}) {
                Object value = ledgerToken.opt(key);
                if (value == null || value == JSONObject.NULL) {
                    ledgerToken.put(key, 0d);
                } else if (!(value instanceof Number) || Double.isNaN(((Number) value).doubleValue())
                        || Double.isInfinite(((Number) value).doubleValue())) {
                    throw contractError("ledger_token_summary_invalid",
                            "Token 账本状态金额无效。");
                }
            }

            // Rules are mandatory. The rate must be positive, the per-minute range must satisfy 0
            // <= min <= max, and the daily cap must not be negative.
            JSONObject rules = root.optJSONObject("rules");
            if (rules == null) {
                throw contractError("ledger_rules_missing", "账本接口缺少 Token 换算规则。");
            }
            requireNumber(rules, "token_usd_rate", "账本规则缺少 Token/USD 兑换比例。");
            requireNumber(rules, "network_token_per_minute_min", "账本规则缺少每分钟网络收益最小值。");
            requireNumber(rules, "network_token_per_minute_max", "账本规则缺少每分钟网络收益最大值。");
            requireNumber(rules, "network_daily_token_cap", "账本规则缺少网络收益每日上限。");
            // rate is later the divisor for converting USD to Tokens, which is why zero is
            // refused.
            double rate = rules.optDouble("token_usd_rate", 0d);
            if (rate <= 0d) {
                throw contractError("ledger_token_rate_invalid", "Token/USD 兑换比例必须大于 0。");
            }
            double minPerMinute = rules.optDouble("network_token_per_minute_min", -1d);
            double maxPerMinute = rules.optDouble("network_token_per_minute_max", -1d);
            if (minPerMinute < 0d || maxPerMinute < minPerMinute) {
                throw contractError("ledger_network_range_invalid", "每分钟网络收益范围无效。");
            }
            double dailyCap = rules.optDouble("network_daily_token_cap", -1d);
            if (dailyCap < 0d) {
                throw contractError("ledger_network_cap_invalid", "网络收益每日上限不能为负数。");
            }

            // If balance has any of the four 1.0 keys, all of them become mandatory and
            // contract_version must be exactly "1.0". Otherwise balance is read as the older
            // shape.
            JSONObject balance = root.optJSONObject("balance");
            // 1.0 余额对象：校验当前、可用与冻结余额一致后写入顶层 *_token 字段。
            if (balance != null && (balance.has("contract_version") || balance.has("current_token")
                    || balance.has("available_token") || balance.has("frozen_token"))) {
                requireNonEmptyString(balance, "contract_version", "ledger_contract_version_missing",
                        "Token 账本缺少契约版本。");
                if (!"1.0".equals(balance.optString("contract_version"))) {
                    throw contractError("ledger_contract_version_unsupported",
                            "Token 账本契约版本不受支持。");
                }
                requireNumber(balance, "current_token", "Token 账本缺少当前余额。");
                requireNumber(balance, "available_token", "Token 账本缺少可用余额。");
                requireNumber(balance, "frozen_token", "Token 账本缺少冻结余额。");
                // For example, current 10, available 7 and frozen 3 passes. Current 10, available
                // 7 and frozen 2 fails, because 10 - 7 - 2 = 1 exceeds 1e-6.
                double current = balance.optDouble("current_token", -1d);
                double available = balance.optDouble("available_token", -1d);
                double frozen = balance.optDouble("frozen_token", -1d);
                // 当前余额须等于可用与冻结余额之和，允许 1e-6 的误差。
                if (current < 0d || available < 0d || frozen < 0d
                        || Math.abs(current - available - frozen) > 1e-6d) {
                    throw contractError("ledger_token_balance_invalid",
                            "Token 当前余额、可用余额与冻结余额不一致。");
                }
                // 未结算余额不能超过累计未提现余额，累计未提现余额须等于当前余额（缺省取当前余额）。
                double unsettled = balance.optDouble("unsettled_token", 0d);
                // total_unwithdrawn_token defaults to current, so an absent field passes the
                // equality test. unsettled defaults to 0 and may not exceed it.
                double reportedUnwithdrawn = balance.optDouble("total_unwithdrawn_token", current);
                if (unsettled < 0d || reportedUnwithdrawn < 0d
                        || unsettled - reportedUnwithdrawn > 1e-6d
                        || Math.abs(reportedUnwithdrawn - current) > 1e-6d) {
                    throw contractError("ledger_total_unwithdrawn_balance_invalid",
                            "Token 累计未提现余额与当前余额不一致。");
                }
                // The 1.0 branch overwrites any top-level *_token values already present, whereas
                // the older branch below only fills missing fields.
                root.put("current_balance_token", current);
                root.put("available_balance_token", available);
                root.put("reserved_withdrawal_token", frozen);
                root.put("unsettled_balance_token", unsettled);
            } else if (balance != null) {
                // Older shape: available_token is copied, and frozen_token or else reserved_token,
                // only where the top-level field is still absent and the source is numeric.
                if (!root.has("available_balance_token") && balance.opt("available_token") instanceof Number) {
                    root.put("available_balance_token", balance.optDouble("available_token"));
                }
                if (!root.has("reserved_withdrawal_token")) {
                    if (balance.opt("frozen_token") instanceof Number) {
                        root.put("reserved_withdrawal_token", balance.optDouble("frozen_token"));
                    } else if (balance.opt("reserved_token") instanceof Number) {
                        root.put("reserved_withdrawal_token", balance.optDouble("reserved_token"));
                    }
                }
            }
            // 缺少 Token 余额字段时，由顶层字段或 USD 金额按兑换比例推算。
            if (!root.has("available_balance_token") && root.opt("available_token") instanceof Number) {
                // Further fallbacks read the top-level available_token and frozen_token when
                // neither balance branch set the fields.
                root.put("available_balance_token", root.optDouble("available_token"));
            }
            if (!root.has("reserved_withdrawal_token") && root.opt("frozen_token") instanceof Number) {
                root.put("reserved_withdrawal_token", root.optDouble("frozen_token"));
            }
            // Reserved is computed before available because the available fallback subtracts it.
            // For example, with rate 0.5, reserved_withdrawal_usd 5 gives 10 reserved Tokens; a
            // negative USD amount counts as 0.
            if (!root.has("reserved_withdrawal_token")) {
                root.put("reserved_withdrawal_token",
                        Math.max(0d, root.optDouble("reserved_withdrawal_usd", 0d)) / rate);
            }
            if (!root.has("available_balance_token")) {
                // Available is available_balance_usd divided by rate when that field is numeric.
                // Otherwise it is settled minus reserved, floored at 0: settled 30 and reserved 10
                // give 20.
                double available = root.opt("available_balance_usd") instanceof Number
                        ? Math.max(0d, root.optDouble("available_balance_usd", 0d)) / rate
                        : Math.max(0d, ledgerToken.optDouble("settled", 0d)
                                - root.optDouble("reserved_withdrawal_token", 0d));
                root.put("available_balance_token", available);
            }
            if (!root.has("current_balance_token")) {
                // Current is current_token when numeric, otherwise available plus reserved,
                // floored at 0. With the numbers above, 20 + 10 = 30.
                root.put("current_balance_token", Math.max(0d, root.opt("current_token") instanceof Number
                        ? root.optDouble("current_token", 0d)
                        : root.optDouble("available_balance_token", 0d)
                                + root.optDouble("reserved_withdrawal_token", 0d)));
            }
            // This is the final check on all three balances. A missing or negative value, such as
            // a negative available_token copied from the older shape, fails here.
            if (root.optDouble("available_balance_token", -1d) < 0d
                    || root.optDouble("reserved_withdrawal_token", -1d) < 0d
                    || root.optDouble("current_balance_token", -1d) < 0d) {
                throw contractError("ledger_token_balance_invalid", "Token 当前余额、可用余额或冻结余额无效。");
            }

            JSONObject homeMetrics = root.optJSONObject("home_metrics");
            // home_metrics is optional, but if the key exists it must be an object with
            // non-negative network_sharing_token and cloud_compute_token. today_token_earnings is
            // checked only when present.
            if (root.has("home_metrics") && homeMetrics == null) {
                throw contractError("ledger_home_metrics_invalid", "主页收益统计格式无效。");
            }
            if (homeMetrics != null) {
                requireNumber(homeMetrics, "network_sharing_token", "主页统计缺少网络共享 Token。");
                requireNumber(homeMetrics, "cloud_compute_token", "主页统计缺少云设备收益 Token。");
                // today_token_earnings is optional; when present it must be a non-negative number.
                if (homeMetrics.has("today_token_earnings")) {
                    requireNumber(homeMetrics, "today_token_earnings", "主页统计缺少今日 Token 收益。");
                }
                if (homeMetrics.optDouble("network_sharing_token", -1d) < 0d
                        || homeMetrics.optDouble("cloud_compute_token", -1d) < 0d
                        || (homeMetrics.has("today_token_earnings")
                                && homeMetrics.optDouble("today_token_earnings", -1d) < 0d)) {
                    throw contractError("ledger_home_metrics_invalid", "主页收益统计不能为负数。");
                }
            }
            // Marks the normalized balances as counted in Tokens for anyone reading the data.
            root.put("balance_unit", "Token");
        } catch (ApiContractException e) {
            throw e;
        } catch (Exception e) {
            // JSON write failures from the puts above surface as ledger_token_contract_invalid,
            // while contract errors pass through unchanged.
            throw contractError("ledger_token_contract_invalid", "Token 账本数据无法读取。");
        }
    }

    /**
     * Handles two shapes. With a numeric gross_token, the Token quote is checked against the USD
     * amounts. Otherwise the older gross, fee and net amounts only need to be numbers.
     */
    private static void validateTokenWithdrawal(JSONObject data)
            throws ApiContractException {
        if (data.opt("gross_token") instanceof Number) {
            // 本地待同步的预留记录尚无服务器汇率快照，直接接受。
            if (data.optBoolean("server_rate_lock_required", false)
                    && data.optBoolean("local_reservation", false)
                    && "pending_sync".equals(data.optString("status"))) {
                // A local reservation awaiting sync returns here without quote checks. This
                // happens only when server_rate_lock_required and local_reservation are both true
                // and status is pending_sync.
                return;
            }
            // 缺少 rate_snapshot 时使用 exchange_rate_usd_per_token。
            if (!data.has("rate_snapshot") && data.opt("exchange_rate_usd_per_token") instanceof Number) {
                try {
                    // rate_snapshot is filled from exchange_rate_usd_per_token only when absent,
                    // and the value is written into data.
                    data.put("rate_snapshot", data.optDouble("exchange_rate_usd_per_token"));
                } catch (Exception e) {
                    throw contractError("withdrawal_token_contract_invalid", "提现汇率快照无法读取。");
                }
            }
            requireNumber(data, "rate_snapshot", "提现接口缺少 Token/USD 汇率快照。");
            requireNumber(data, "gross_usd", "提现接口缺少美元换算金额。");
            requireNumber(data, "fee_usd", "提现接口缺少美元手续费。");
            requireNumber(data, "net_usd", "提现接口缺少美元到账金额。");
            requireNonEmptyString(data, "status", "withdrawal_status_missing", "提现接口缺少申请状态。");
            double token = data.optDouble("gross_token", 0d);
            double exchangeRate = data.optDouble("rate_snapshot", 0d);
            // A zero or negative Token amount or rate is refused before the arithmetic.
            if (token <= 0d || exchangeRate <= 0d) {
                throw contractError("withdrawal_token_quote_invalid", "提现 Token 数量或兑换比例无效。");
            }
            // gross_usd must equal gross_token * rate_snapshot and net_usd must equal
            // gross_usd - fee_usd, each within 0.011 to allow for rounding.
            double expectedGross = token * exchangeRate;
            double grossUsd = data.optDouble("gross_usd", -1d);
            double feeUsd = data.optDouble("fee_usd", -1d);
            double netUsd = data.optDouble("net_usd", -1d);
            // For example, gross_token 100 at rate 0.012 expects gross_usd 1.20, within 0.011.
            // With fee_usd 0.20, net_usd must be within 0.011 of 1.00. A fee above the gross
            // amount makes the expected net 0.
            double expectedNet = Math.max(0d, grossUsd - feeUsd);
            if (grossUsd < 0d || feeUsd < 0d || netUsd < 0d
                    || Math.abs(grossUsd - expectedGross) > 0.011d
                    || Math.abs(netUsd - expectedNet) > 0.011d) {
                throw contractError("withdrawal_quote_mismatch",
                        "提现 Token、汇率、手续费与美元到账金额不一致。");
            }
            return;
        }
        // 没有 gross_token 时只要求申请、手续费和到账金额字段齐备。
        requireNumber(data, "gross_amount", "提现接口缺少申请金额。");
        // The older shape needs gross_amount, checked just above, plus fee_amount and net_amount
        // as numbers, with no arithmetic check between them.
        requireNumber(data, "fee_amount", "提现接口缺少手续费。");
        requireNumber(data, "net_amount", "提现接口缺少到账金额。");
    }

    /**
     * Every product must be an object. A product without earning_policy gets a placeholder marked
     * unconfigured and server-managed, which is not validated further. A supplied policy is
     * normalized and then validated.
     */
    private static void normalizeMarketplaceEarningPolicies(JSONArray products)
            throws ApiContractException {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) {
                throw contractError("marketplace_product_invalid", "商城商品列表包含无效记录。");
            }
            JSONObject policy = product.optJSONObject("earning_policy");
            if (policy == null) {
                // 缺少策略的商品标记为未配置、由服务器管理。
                try {
                    product.put("earning_policy", new JSONObject()
                            .put("configured", false)
                            .put("mode", "server_managed")
                            .put("server_authoritative", true));
                } catch (Exception e) {
                    throw contractError("earning_policy_invalid", "云设备收益策略无法读取。");
                }
            } else {
                normalizeCloudEarningPolicy(policy);
                validateCloudEarningPolicy(policy);
            }
        }
    }

    /**
     * Fills defaults in place so that validateCloudEarningPolicy can require every field. A policy
     * with configured false is left untouched, and a missing configured counts as true.
     */
    private static void normalizeCloudEarningPolicy(JSONObject policy)
            throws ApiContractException {
        // 未配置的策略保持原样。
        if (!policy.optBoolean("configured", true)) {
            return;
        }

        try {
            if (!policy.has("configured")) policy.put("configured", true);
            if (!policy.has("mode")) policy.put("mode", "server_random_daily_range");
            if (!policy.has("server_authoritative")) {
                policy.put("server_authoritative", true);
            }
            if (!policy.has("enabled")) policy.put("enabled", true);
            // HH:mm strings in random_window_start and random_window_end become minutes of the
            // day, so "08:30" becomes 510. A malformed time becomes -1, which the schedule check
            // later refuses.
            if (!policy.has("window_start_minute") && policy.has("random_window_start")) {
                policy.put("window_start_minute",
                        parseTimeOfDayMinute(policy.optString("random_window_start")));
            }
            if (!policy.has("window_end_minute") && policy.has("random_window_end")) {
                policy.put("window_end_minute",
                        parseTimeOfDayMinute(policy.optString("random_window_end")));
            }
            // daily_update_count falls back to updates_per_day_min, then to updates_per_day_max,
            // then to 0. A count of 0 is valid later only when a settlement interval is set.
            if (!policy.has("daily_update_count")) {
                // 缺少时取 updates_per_day_min，再退到 updates_per_day_max。
                policy.put("daily_update_count", policy.optInt(
                        "updates_per_day_min", policy.optInt("updates_per_day_max", 0)));
            }
        } catch (Exception e) {
            throw contractError("earning_policy_invalid", "云设备收益策略无法转换为 1.0 契约。");
        }
    }

    /** Returns a 24-hour minute-of-day, or -1 when the value is not HH:mm. */
    private static int parseTimeOfDayMinute(String value) {
        // The regex guarantees two-digit hours from 00 to 23 and minutes from 00 to 59, so the
        // split and the parses cannot fail. For example, "23:59" gives 1439.
        if (value == null || !TIME_OF_DAY.matcher(value).matches()) return -1;
        String[] parts = value.split(":", 2);
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void validateCloudEarningPolicy(JSONObject policy)
            throws ApiContractException {
        if (!policy.optBoolean("configured", true)) {
            return;
        }
        // After normalization, mode is always present, but only the server random daily range mode
        // is accepted.
        if (!"server_random_daily_range".equals(policy.optString("mode"))) {
            throw contractError("earning_policy_mode_invalid", "云设备收益策略模式无效。");
        }
        requireBoolean(policy, "enabled", "云设备收益策略缺少启用状态。");
        requireNumber(policy, "daily_token_min", "云设备收益策略缺少每日 Token 下限。");
        requireNumber(policy, "daily_token_max", "云设备收益策略缺少每日 Token 上限。");
        requireNumber(policy, "window_start_minute", "云设备收益策略缺少随机窗口开始分钟。");
        requireNumber(policy, "window_end_minute", "云设备收益策略缺少随机窗口结束分钟。");
        requireNumber(policy, "daily_update_count", "云设备收益策略缺少每日更新次数。");
        requireNonEmptyString(policy, "timezone", "earning_policy_timezone_missing",
                "云设备收益策略缺少时区。");
        requireBoolean(policy, "server_authoritative", "云设备收益策略缺少服务端权威标记。");

        // Each count and minute value is read both as a double and as an int. Comparing the two
        // refuses fractional input such as daily_update_count 2.5, which optInt truncates to 2.
        double dailyMin = policy.optDouble("daily_token_min", -1d);
        double dailyMax = policy.optDouble("daily_token_max", -1d);
        double calendarWindowStart = policy.optDouble("window_start_minute", -1d);
        double calendarWindowEnd = policy.optDouble("window_end_minute", -1d);
        double rawCount = policy.optDouble("daily_update_count", 0d);
        double settlementMinMinutes = policy.optDouble("settlement_interval_min_minutes", 0d);
        double settlementMaxMinutes = policy.optDouble("settlement_interval_max_minutes", 0d);

        int windowStart = policy.optInt("window_start_minute", -1);
        int windowEnd = policy.optInt("window_end_minute", -1);
        int updateCount = policy.optInt("daily_update_count", 0);
        int settlementMin = policy.optInt("settlement_interval_min_minutes", 0);
        int settlementMax = policy.optInt("settlement_interval_max_minutes", 0);

        // The Token range must satisfy 0 <= daily_token_min <= daily_token_max.
        if (dailyMin < 0d || dailyMax < dailyMin) {
            throw contractError("earning_policy_range_invalid", "云设备每日 Token 范围无效。");
        }
        // A positive minimum settlement interval switches to interval mode, where
        // daily_update_count may be 0. Otherwise between 1 and 288 updates are required.
        boolean randomWindow = settlementMin > 0;
        if (rawCount != updateCount || updateCount < 0 || updateCount > 288
                || (updateCount == 0 && !randomWindow)) {
            throw contractError("earning_policy_updates_invalid", "云设备每日收益更新次数无效。");
        }
        // Settlement bounds must be whole minutes with 0 <= min <= max <= 240. In interval mode,
        // max must not be zero.
        if (settlementMinMinutes != settlementMin
                || settlementMaxMinutes != settlementMax
                || settlementMin < 0 || settlementMax < settlementMin || settlementMax > 240
                || (randomWindow && settlementMax == 0)) {
            throw contractError("earning_policy_interval_invalid", "云设备收益结算间隔无效。");
        }
        // Schedule rules: the start lies in 0..1438, the end comes after the start and is at most
        // 1440, and the timezone is well formed. For example, start 480 with end 1320 passes, and
        // start 600 with end 600 fails.
        if (calendarWindowStart != windowStart || calendarWindowEnd != windowEnd
                || windowStart < 0 || windowStart > 1438
                || windowEnd <= windowStart || windowEnd > 1440
                || !isValidSettlementTimezone(policy.optString("timezone"))) {
            throw contractError("earning_policy_schedule_invalid", "云设备收益策略的生效时间或随机时段无效。");
        }
        // server_authoritative was already required to be a boolean; here it must also be true.
        if (!policy.optBoolean("server_authoritative", false)) {
            throw contractError("earning_policy_authority_invalid", "云设备收益只能由服务器计划并结算。");
        }
    }

    /** 只检查时区标识的格式与长度。 */
    private static boolean isValidSettlementTimezone(String value) {
        // Only the format and length are checked. "UTC", "GMT" and Area/Location names such as
        // "Europe/Paris" pass, while "EST" or "+08:00" fail. The zone is not looked up in any
        // time-zone database.
        String timezone = value == null ? "" : value.trim();
        return timezone.length() <= 64 && IANA_TIMEZONE.matcher(timezone).matches();
    }

    /**
     * 逐条校验托管订单列表。
     */
    private static void validateHostedMarketplaceOrders(JSONArray orders)
            throws ApiContractException {
        // Stops at the first non-object entry or invalid order.
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null) {
                throw contractError("marketplace_order_invalid", "订单列表包含无效记录。");
            }
            validateHostedMarketplaceOrder(order);
        }
    }

    /**
     * Besides validating, this fills fulfillment_type and shipping_required on the order when they
     * are absent, so the checked object is changed in place.
     */
    private static void validateHostedMarketplaceOrder(JSONObject order)
            throws ApiContractException {
        requireNonEmptyString(order, "id", "marketplace_order_id_missing", "订单缺少订单编号。");
        requireNonEmptyString(order, "status", "marketplace_order_status_missing", "订单缺少状态。");
        requireNonEmptyString(order, "payment_status", "marketplace_payment_status_missing",
                "订单缺少付款状态。");
        requireNonEmptyString(order, "provisioning_status", "marketplace_provisioning_status_missing",
                "订单缺少托管资产开通状态。");
        requireNumber(order, "created_at", "订单缺少创建时间。");
        requireNumber(order, "amount_minor", "订单缺少最小货币单位金额。");
        requireNonEmptyString(order, "currency", "marketplace_order_currency_missing",
                "订单缺少结算币种。");

        // hosting.model must equal one fixed model string, and delivery_required must be present
        // as a boolean and be false.
        requireObject(order, "hosting", "订单缺少熊猫云机房托管信息。");
        JSONObject hosting = order.optJSONObject("hosting");
        if (!"panda_cloud_datacenter".equals(hosting.optString("model", ""))) {
            throw contractError("marketplace_hosting_model_invalid", "订单交付方式必须是熊猫云机房托管。");
        }
        // 托管订单必须明确声明不需要物流配送。
        requireBoolean(hosting, "delivery_required", "订单托管信息缺少配送标记。");
        if (hosting.optBoolean("delivery_required", true)) {
            throw contractError("marketplace_shipping_forbidden", "云设备订单不能要求物流配送。");
        }
        // Defaults are written before the checks below, so a missing field passes, while a
        // supplied conflicting value fails.
        try {
            // 缺省时补齐托管交付字段。
            if (!order.has("fulfillment_type")) order.put("fulfillment_type", "panda_cloud_hosted");
            if (!order.has("shipping_required")) order.put("shipping_required", false);
        } catch (Exception e) {
            throw contractError("marketplace_order_invalid", "订单托管字段无法读取。");
        }
        if (!"panda_cloud_hosted".equals(order.optString("fulfillment_type"))) {
            throw contractError("marketplace_fulfillment_invalid", "云设备订单必须使用机房托管交付。");
        }
        requireBoolean(order, "shipping_required", "订单缺少物流配送标记。");
        if (order.optBoolean("shipping_required", true)) {
            throw contractError("marketplace_shipping_forbidden", "云设备订单不能要求物流配送。");
        }
        String paymentStatus = order.optString("payment_status");
        // A paid order must carry the server's payment reference and completion time.
        if ("paid".equals(paymentStatus)) {
            requireNonEmptyString(order, "payment_reference", "marketplace_payment_reference_missing",
                    "已付款订单缺少服务端支付流水。");
            requireNumber(order, "payment_completed_at", "已付款订单缺少服务端完成时间。");
        }
        String orderStatus = order.optString("status");
        // An order in provisioning or active status must be paid. For example, status active with
        // payment_status pending fails.
        boolean provisioningCommitted = "provisioning".equals(orderStatus)
                || "active".equals(orderStatus);
        if (provisioningCommitted && !"paid".equals(paymentStatus)) {
            throw contractError("marketplace_unpaid_provisioning", "未确认付款的订单不能开通托管资产。");
        }
    }

    /**
     * 校验支付意图与订单、所选支付方式的服务商、收银台模式和确认模式是否一致。
     */
    private static void validateMarketplacePaymentIntent(JSONObject intent, JSONObject order)
            throws ApiContractException {
        // The intent must name the same order id as the order in the response.
        requireNonEmptyString(intent, "order_id", "payment_intent_order_missing",
                "支付意图缺少订单编号。");
        if (!order.optString("id").equals(intent.optString("order_id"))) {
            throw contractError("payment_intent_order_mismatch",
                    "支付意图与订单不匹配。");
        }
        requireNonEmptyString(intent, "provider", "payment_provider_missing",
                "支付意图缺少支付服务商。");
        requireNonEmptyString(intent, "method", "payment_method_missing",
                "支付意图缺少支付方式。");

        String method = intent.optString("method");
        String expectedProvider;
        String expectedCheckoutMode;
        // Each of the four accepted method values fixes one expected provider and one checkout
        // mode. Any other method is refused, and a provider or mode that does not match fails.
        if ("token_balance".equals(method)) {
            expectedProvider = "panda_token_ledger";
            expectedCheckoutMode = "token_balance";
        } else if ("paypal".equals(method)) {
            expectedProvider = "paypal";
            expectedCheckoutMode = "paypal_checkout";
        } else if ("us_card".equals(method)) {
            expectedProvider = "us_card_processor";
            expectedCheckoutMode = "secure_card_form";
        } else if ("crypto".equals(method)) {
            expectedProvider = "crypto_processor";
            expectedCheckoutMode = "crypto_invoice";
        } else {
            throw contractError("payment_method_unsupported",
                    "支付意图返回了不支持的支付方式。");
        }
        if (!expectedProvider.equals(intent.optString("provider"))) {
            throw contractError("payment_provider_mismatch",
                    "支付服务商与所选支付方式不匹配。");
        }
        requireNonEmptyString(intent, "checkout_mode", "payment_checkout_mode_missing",
                "支付意图缺少安全收银台模式。");
        if (!expectedCheckoutMode.equals(intent.optString("checkout_mode"))) {
            throw contractError("payment_checkout_mode_mismatch",
                    "安全收银台模式与所选支付方式不匹配。");
        }
        requireNonEmptyString(intent, "status", "payment_intent_status_missing",
                "支付意图缺少状态。");
        requireNumber(intent, "amount_minor", "支付意图缺少最小货币单位金额。");
        requireNonEmptyString(intent, "currency", "payment_currency_missing",
                "支付意图缺少币种。");
        // Amounts are compared as longs with different defaults, -1 and -2, so a missing or
        // non-numeric value on one side can never match by chance.
        if (order.has("amount_minor")
                && intent.optLong("amount_minor", -1L) != order.optLong("amount_minor", -2L)) {
            throw contractError("payment_amount_mismatch", "支付意图金额与订单金额不匹配。");
        }
        if (order.has("currency")
                && !order.optString("currency").equals(intent.optString("currency"))) {
            throw contractError("payment_currency_mismatch", "支付意图币种与订单币种不匹配。");
        }
        requireNonEmptyString(intent, "confirmation_mode", "payment_confirmation_mode_missing",
                "支付意图缺少确认模式。");
        // The Token-balance method must be confirmed by the server ledger, and all other methods
        // by a signed server webhook.
        String expectedConfirmation = "token_balance".equals(method) ? "server_token_ledger"
                : "signed_server_webhook";
        if (!expectedConfirmation.equals(intent.optString("confirmation_mode"))) {
            throw contractError("payment_confirmation_mode_invalid",
                    "支付确认模式与所选付款方式不匹配。");
        }

        // checkout_url is optional. When present, it is replaced by the result of
        // validatePaymentUrl, and any failure there becomes payment_checkout_url_invalid.
        String checkoutUrl = intent.optString("checkout_url", "").trim();
        if (!checkoutUrl.isEmpty()) {
            try {
                intent.put("checkout_url", validatePaymentUrl(checkoutUrl));
            } catch (Exception e) {
                throw contractError("payment_checkout_url_invalid",
                        "支付意图返回了不安全的收银台地址。");
            }
        }
    }

    /**
     * Every event must name the same order as the enclosing order and carry the listed
     * identifiers, the amount and the time the server received it.
     */
    private static void validateMarketplacePaymentEvents(JSONArray events, String expectedOrderId)
            throws ApiContractException {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) {
                throw contractError("payment_event_invalid", "支付事件时间线包含无效记录。");
            }
            requireNonEmptyString(event, "event_id", "payment_event_id_missing", "支付事件缺少事件编号。");
            requireNonEmptyString(event, "order_id", "payment_event_order_missing", "支付事件缺少订单编号。");
            if (!expectedOrderId.equals(event.optString("order_id"))) {
                throw contractError("payment_event_order_mismatch", "支付事件与订单不匹配。");
            }
            requireNonEmptyString(event, "payment_status", "payment_event_status_missing", "支付事件缺少付款状态。");
            requireNonEmptyString(event, "payment_intent_id", "payment_event_intent_missing", "支付事件缺少支付意图编号。");
            requireNumber(event, "amount_minor", "支付事件缺少金额。");
            requireNonEmptyString(event, "currency", "payment_event_currency_missing", "支付事件缺少币种。");
            requireNumber(event, "received_at", "支付事件缺少服务器接收时间。");
        }
    }

    /**
     * Each asset needs its identifiers, provider, region, status and created_at. An attached
     * earning_policy is normalized and validated in the same way as a product policy.
     */
    private static void validateMarketplaceHostedAssets(JSONArray assets)
            throws ApiContractException {
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset == null) {
                throw contractError("hosted_asset_invalid", "托管资产列表包含无效记录。");
            }
            requireNonEmptyString(asset, "id", "hosted_asset_id_missing", "托管资产缺少资产编号。");
            requireNonEmptyString(asset, "asset_code", "hosted_asset_code_missing", "托管资产缺少展示编号。");
            requireNonEmptyString(asset, "provider", "hosted_asset_provider_missing", "托管资产缺少机房服务商。");
            requireNonEmptyString(asset, "region", "hosted_asset_region_missing", "托管资产缺少机房区域。");
            requireNonEmptyString(asset, "status", "hosted_asset_status_missing", "托管资产缺少开通状态。");
            requireNumber(asset, "created_at", "托管资产缺少创建时间。");
            JSONObject assetPolicy = asset.optJSONObject("earning_policy");
            if (assetPolicy != null) {
                normalizeCloudEarningPolicy(assetPolicy);
                validateCloudEarningPolicy(assetPolicy);
            }
        }
    }

    /**
     * Cross-check run after the individual parts, and skipped when hosted_assets is absent. Orders
     * in provisioning or active status need at least one asset, and any asset requires
     * payment_status paid or refunded.
     */
    private static void validateMarketplaceOrderDetail(JSONObject data)
            throws ApiContractException {
        JSONObject order = data.optJSONObject("order");
        JSONArray assets = data.optJSONArray("hosted_assets");
        if (order == null || assets == null) return;
        String status = order.optString("status");
        String paymentStatus = order.optString("payment_status");
        if (("provisioning".equals(status) || "active".equals(status))
                && assets.length() == 0) {
            throw contractError("hosted_asset_missing_after_payment", "已进入开通流程的订单缺少服务器托管资产记录。");
        }
        if (assets.length() > 0 && !"paid".equals(paymentStatus) && !"refunded".equals(paymentStatus)) {
            throw contractError("hosted_asset_before_payment", "服务器不能在确认付款前返回托管资产。");
        }
    }

    /**
     * With mfa_required true, the response only needs a challenge and the method returns early,
     * with no session or user. Otherwise the session tokens and a valid public user id are
     * required.
     */
    private static void validateAuthenticationResult(JSONObject data) throws ApiContractException {
        if (data.optBoolean("mfa_required", false)) {
            JSONObject verification = data.optJSONObject("verification");
            if (verification == null
                    || verification.optString("challenge_id", "").trim().isEmpty()) {
                throw contractError("mfa_challenge_invalid", "登录接口缺少有效的 MFA 验证挑战。");
            }
            return;
        }
        requireObject(data, "session", "身份接口缺少 session 对象。");
        requireObject(data, "user", "身份接口缺少 user 对象。");
        JSONObject session = data.optJSONObject("session");
        requireNonEmptyString(session, "access_token", "access_token_missing", "身份接口缺少 access_token。");
        requireNonEmptyString(session, "refresh_token", "refresh_token_missing", "身份接口缺少 refresh_token。");
        requirePublicUserId(data.optJSONObject("user"));
    }

    /**
     * A null user fails. The id is trimmed and uppercased only for the match, so " pd012345678 "
     * passes while the stored value stays unchanged.
     */
    private static void requirePublicUserId(JSONObject user) throws ApiContractException {
        String value = user == null ? "" : user.optString("id", "").trim()
                .toUpperCase(Locale.US);
        if (!PUBLIC_USER_ID.matcher(value).matches()) {
            throw contractError("public_user_id_invalid", "账户接口必须返回 PD 开头的 11 位用户 ID。");
        }
    }

    /**
     * 校验实名状态；已提交或已通过的状态必须包含完整身份资料。
     */
    private static void validateKycProfile(JSONObject kyc) throws ApiContractException {
        if (kyc == null) {
            throw contractError("kyc_missing", "Identity verification status is missing.");
        }
        // The status is compared trimmed and lower-cased and must be one of four values.
        String status = kyc.optString("status", "").trim().toLowerCase(Locale.US);
        if (!"not_started".equals(status) && !"submitted".equals(status)
                && !"approved".equals(status) && !"rejected".equals(status)) {
            throw contractError("kyc_status_invalid", "Identity verification status is invalid.");
        }
        // Submitted or approved needs a non-blank name, country and document type, and a
        // document_last4 of exactly four characters after trimming. What those characters are is
        // not checked.
        if ("submitted".equals(status) || "approved".equals(status)) {
            if (kyc.optString("legal_name", "").trim().isEmpty()
                    || kyc.optString("country", "").trim().isEmpty()
                    || kyc.optString("document_type", "").trim().isEmpty()
                    || kyc.optString("document_last4", "").trim().length() != 4) {
                throw contractError("kyc_identity_incomplete",
                        "Identity verification details are incomplete.");
            }
        }
    }

    private static void requireNonEmptyString(JSONObject data, String field, String code, String message)
            throws ApiContractException {
        // A null object also fails, and whitespace-only values count as empty.
        if (data == null || data.optString(field, "").trim().isEmpty()) {
            throw contractError(code, message);
        }
    }

    private static void validateSyncResult(JSONObject data) throws ApiContractException {
        JSONArray acked = data.optJSONArray("acknowledged_event_ids");
        JSONArray rejected = data.optJSONArray("rejected_events");
        // Both result arrays are required, even when empty.
        if (acked == null || rejected == null) {
            throw contractError("sync_result_missing",
                    "同步接口必须返回 acknowledged_event_ids 和 rejected_events 数组。");
        }
        // Acknowledged ids must be non-blank strings and unique after trimming.
        Set<String> acknowledged = new HashSet<>();
        for (int i = 0; i < acked.length(); i++) {
            Object item = acked.opt(i);
            if (!(item instanceof String) || ((String) item).trim().isEmpty()) {
                throw contractError("sync_ack_invalid", "同步确认事件 ID 格式无效。");
            }
            if (!acknowledged.add(((String) item).trim())) {
                throw contractError("sync_ack_duplicate", "同步响应包含重复的确认事件 ID。");
            }
        }
        Set<String> rejectedIds = new HashSet<>();
        for (int i = 0; i < rejected.length(); i++) {
            // Each rejection needs a non-blank event_id, code and message. Its id must be unique
            // and must not also be acknowledged.
            JSONObject item = rejected.optJSONObject(i);
            String eventId = item == null ? "" : item.optString("event_id", "").trim();
            if (eventId.isEmpty() || item.optString("code", "").trim().isEmpty()
                    || item.optString("message", "").trim().isEmpty()) {
                throw contractError("sync_rejection_invalid", "同步拒绝记录缺少必要字段。");
            }
            if (!rejectedIds.add(eventId)) {
                throw contractError("sync_rejection_duplicate", "同步响应包含重复的拒绝事件 ID。");
            }
            if (acknowledged.contains(eventId)) {
                throw contractError("sync_result_conflict", "同一同步事件不能同时被确认和拒绝。");
            }
        }
        // Mapping arrays are optional here; validateMappings checks their entries.
        validateMappings(data.opt("device_id_mappings"), "device_id_mappings");
        validateMappings(data.opt("order_id_mappings"), "order_id_mappings");
    }

    /**
     * 验证响应是否完整覆盖本次批次，并把每个资源创建映射绑定到已确认事件。
     */
    public static void validateSyncResultForBatch(JSONObject data, JSONArray batch)
            throws ApiContractException {
        // The general checks run first, which also guarantees that the two arrays read below are
        // non-null.
        validateSyncResult(data);
        if (batch == null || batch.length() == 0) {
            throw contractError("sync_batch_invalid", "同步批次不能为空。");
        }

        Set<String> batchEventIds = new HashSet<>();
        Map<String, String> deviceLocals = new HashMap<>();
        Map<String, String> orderLocals = new HashMap<>();
        // Event ids must be non-blank and unique. device.registered and marketplace.order_created
        // events also record their client_device_id or client_order_id against the event id. For
        // those types, a missing payload reads as empty and fails in bindLocalResource.
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            String eventId = event == null ? "" : event.optString("event_id", "").trim();
            if (eventId.isEmpty() || !batchEventIds.add(eventId)) {
                throw contractError("sync_batch_invalid", "同步批次包含无效或重复的事件 ID。");
            }
            JSONObject payload = event.optJSONObject("payload");
            if (payload == null) payload = new JSONObject();
            String eventType = event.optString("event_type");
            if ("device.registered".equals(eventType)) {
                bindLocalResource(deviceLocals, payload.optString("client_device_id"), eventId);
            }
            if ("marketplace.order_created".equals(eventType)) {
                bindLocalResource(orderLocals, payload.optString("client_order_id"), eventId);
            }
        }

        // Each id in the response, acknowledged or rejected, must belong to this batch and appear
        // only once. terminalOutcomeIds collects the ids from both lists.
        Set<String> terminalOutcomeIds = new HashSet<>();
        Set<String> acknowledgedEventIds = new HashSet<>();
        JSONArray acked = data.optJSONArray("acknowledged_event_ids");
        for (int i = 0; i < acked.length(); i++) {
            String eventId = acked.optString(i, "").trim();
            validateBatchOutcomeId(eventId, batchEventIds, terminalOutcomeIds);
            acknowledgedEventIds.add(eventId);
        }
        JSONArray rejected = data.optJSONArray("rejected_events");
        for (int i = 0; i < rejected.length(); i++) {
            JSONObject item = rejected.optJSONObject(i);
            String eventId = item == null ? "" : item.optString("event_id", "").trim();
            validateBatchOutcomeId(eventId, batchEventIds, terminalOutcomeIds);
        }
        // 任何已上传事件在响应中被省略都会使整个批次校验失败。
        if (terminalOutcomeIds.size() != batchEventIds.size()) {
            // For example, a batch of a, b and c with a acknowledged and b rejected gives 2
            // outcomes for 3 events and fails.
            throw contractError("sync_result_incomplete",
                    "同步响应未覆盖本次上传的全部事件，客户端已保留原队列。");
        }

        // Mappings are checked only against acknowledged creation events, and device mappings also
        // need a device_token.
        validateBatchMappings(data.optJSONArray("device_id_mappings"), deviceLocals,
                acknowledgedEventIds, true);
        validateBatchMappings(data.optJSONArray("order_id_mappings"), orderLocals,
                acknowledgedEventIds, false);
    }

    /**
     * Blank ids and ids not in the batch are refused, and a second outcome for the same id is a
     * conflict.
     */
    private static void validateBatchOutcomeId(
            String eventId, Set<String> batchEventIds, Set<String> terminalOutcomeIds)
            throws ApiContractException {
        if (eventId.isEmpty() || !batchEventIds.contains(eventId)) {
            throw contractError("sync_result_unknown_event", "同步响应引用了不属于本次批次的事件。");
        }
        if (!terminalOutcomeIds.add(eventId)) {
            throw contractError("sync_result_conflict", "同一同步事件不能出现多个处理结果。");
        }
    }

    private static void validateBatchMappings(
            JSONArray mappings,
            Map<String, String> localToEvent,
            Set<String> acknowledgedEventIds,
            boolean requireDeviceCredential) throws ApiContractException {
        // A missing mappings array is read as empty. Every mapping must name a local id created by
        // an acknowledged event in this batch. Duplicate local ids were already refused by
        // validateMappings in validateSyncResult.
        if (mappings == null) mappings = new JSONArray();
        Set<String> mappedLocals = new HashSet<>();
        for (int i = 0; i < mappings.length(); i++) {
            JSONObject mapping = mappings.optJSONObject(i);
            String localId = mapping == null ? "" : mapping.optString("local_id", "").trim();
            String eventId = localToEvent.get(localId);
            if (eventId == null || !acknowledgedEventIds.contains(eventId)) {
                throw contractError("sync_mapping_out_of_batch",
                        "同步响应包含未确认或不属于本次批次的资源映射。");
            }
            mappedLocals.add(localId);
            if (requireDeviceCredential
                    && mapping.optString("device_token", "").trim().isEmpty()) {
                throw contractError("sync_device_token_missing", "设备注册映射缺少设备凭证。");
            }
        }
        // Every acknowledged creation event must be mapped, while rejected ones need no mapping.
        // For example, a device.registered event e1 for local id dev-1 that is acknowledged but
        // has no mapping for dev-1 fails as sync_mapping_missing.
        for (Map.Entry<String, String> expected : localToEvent.entrySet()) {
            if (acknowledgedEventIds.contains(expected.getValue())
                    && !mappedLocals.contains(expected.getKey())) {
                throw contractError("sync_mapping_missing",
                        "服务器已确认资源创建事件，但未返回对应的资源映射。");
            }
        }
    }

    private static void bindLocalResource(
            Map<String, String> localToEvent, String localId, String eventId)
            throws ApiContractException {
        // Local ids are trimmed. A blank id fails, and an id repeated within the batch fails
        // because put returns the earlier event.
        String normalizedLocalId = localId == null ? "" : localId.trim();
        if (normalizedLocalId.isEmpty()) {
            throw contractError("sync_batch_invalid", "资源创建事件缺少本地资源 ID。");
        }
        if (localToEvent.put(normalizedLocalId, eventId) != null) {
            throw contractError("sync_batch_invalid", "同步批次包含重复的本地资源 ID。");
        }
    }

    private static void validateMappings(Object value, String field) throws ApiContractException {
        // Absent or JSON null is accepted, and anything else that is not an array fails. Each
        // entry needs a non-blank local_id and server_id, and local_id must be unique within the
        // field.
        if (value == null || value == JSONObject.NULL) return;
        if (!(value instanceof JSONArray)) {
            throw contractError("sync_mapping_invalid", field + " 字段必须是数组。");
        }
        JSONArray array = (JSONArray) value;
        Set<String> local = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String localId = item == null ? "" : item.optString("local_id", "").trim();
            String serverId = item == null ? "" : item.optString("server_id", "").trim();
            if (localId.isEmpty() || serverId.isEmpty() || !local.add(localId)) {
                throw contractError("sync_mapping_invalid", field + " 包含无效或重复映射。");
            }
        }
    }

    private static void requireObject(JSONObject data, String field, String message)
            throws ApiContractException {
        // The error code is built from the field name, for example invalid_summary. An absent,
        // null or non-object value fails.
        if (data.optJSONObject(field) == null) throw contractError("invalid_" + field, message);
    }

    private static void requireArray(JSONObject data, String field, String message)
            throws ApiContractException {
        if (data.optJSONArray(field) == null) throw contractError("invalid_" + field, message);
    }

    private static void requireBoolean(JSONObject data, String field, String message)
            throws ApiContractException {
        // Only a real JSON boolean passes; the string "true" does not.
        if (!(data.opt(field) instanceof Boolean)) throw contractError("invalid_" + field, message);
    }

    private static void requireNumber(JSONObject data, String field, String message)
            throws ApiContractException {
        // Any numeric JSON value passes, including zero and negative numbers, so range checks are
        // left to the caller.
        if (!(data.opt(field) instanceof Number)) throw contractError("invalid_" + field, message);
    }

    private static void requireTrue(JSONObject data, String field, String code, String message)
            throws ApiContractException {
        // A missing field counts as false.
        if (!data.optBoolean(field, false)) throw contractError(code, message);
    }

    private static ApiContractException contractError(String code, String message) {
        // Contract errors come from a body that parsed, so they carry status 200 and no request
        // id, and are never retryable.
        return new ApiContractException(200, code, message, false, "");
    }

    private static String stripQuery(String path) {
        // Cuts at the first '?'; a path without one is returned unchanged.
        int index = path.indexOf('?');
        return index >= 0 ? path.substring(0, index) : path;
    }

    private static boolean containsWhitespace(String value) {
        // Uses Character.isWhitespace, which covers tabs and line breaks but not the no-break
        // space.
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) return true;
        }
        return false;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Bounds value to the range from minimum to maximum; for example, clamp(130, 0, 100) is
        // 100.
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static boolean isTransientStatus(int status) {
        // Transient means request timeout 408, too early 425, too many requests 429, or any status
        // of 500 and above.
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }

    /**
     * Carries the HTTP status, a machine-readable code, the retry hint and the server request id
     * alongside the user-facing message. The code that throws it decides retryable, for example
     * through isTransientStatus in parseEnvelope.
     */
    public static final class ApiContractException extends Exception {
        public final int status;
        public final String code;
        public final boolean retryable;
        public final String requestId;

        /**
         * Package-private, so only code in this package creates instances.
         */
        ApiContractException(int status, String code, String message,
                boolean retryable, String requestId) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryable = retryable;
            this.requestId = requestId;
        }
    }
}
