/*
 * Stand-in for the app's backend, which cannot be had here. It is not the real service: accounts,
 * the Token ledger, devices, tasks and the marketplace live in memory in this one process, payment
 * and settlement are not rebuilt (orders stay unpaid), and verification codes are "delivered" as a
 * line in the log ("code for <target>: <code>"). It answers HTTPS on a free loopback port in the
 * envelope AppApiContract reads, with data computed from the requests and its state.
 */
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private static final long ACCESS_TTL_MS = 3_600_000L;
    private static final long HEARTBEAT_CREDIT_CAP_MS = 120_000L;
    private static final double TOKEN_USD_RATE = 0.001;
    private static final double WITHDRAWAL_THRESHOLD_TOKEN = 5000;
    private static final double WITHDRAWAL_FEE_RATE = 0.015;
    private static final double WITHDRAWAL_MINIMUM_FEE_USD = 0;
    private static final Object[][] SHARING_REWARDS = {
            {"sharing-wallet-10m", "10 分钟共享奖励", 600L, 10d},
            {"sharing-wallet-60m", "60 分钟共享奖励", 3600L, 20d},
            {"sharing-wallet-180m", "180 分钟共享奖励", 10800L, 30d},
            {"sharing-wallet-720m", "720 分钟共享奖励", 43200L, 50d}};
    private static final Pattern DEVICE_PATH = Pattern.compile("^/api/v1/devices/([^/]+)/(heartbeat|report|command)$");
    private static final Pattern TASK_CLAIM = Pattern.compile("^/api/v1/tasks/([^/]+)/claim$");
    private static final Pattern ORDER_CANCEL = Pattern.compile("^/api/v1/marketplace/orders/([^/]+)/cancel$");

    private final HttpsServer server;
    private final String baseUrl;
    private final double openingBalance;
    private final int latestVersionCode;
    private final SecureRandom random = new SecureRandom();
    private final List<String> log = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Integer> stock = new HashMap<>();
    private int sequence;
    private String failingPath = "";

    private static final class Account {
        String publicId;
        String phone;
        String password;
        String displayName;
        String email = "";
        String avatarPreset = "";
        long profileVersion = 1;
        long displayNameUpdatedAt;
        final Set<String> loginDevices = new HashSet<>();
        double available;
        double frozen;
        double settled;
        final JSONArray entries = new JSONArray();
        JSONObject kyc;
        boolean authorized;
        boolean emergencyStop;
        JSONArray scopes = new JSONArray();
        int retentionDays = 30;
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final Map<String, String> deviceTokens = new HashMap<>();
        final Set<String> claimedTasks = new HashSet<>();
        long sharingBaselineSeconds;
        int rewardCycle = 1;
        final List<JSONObject> orders = new ArrayList<>();
        final Map<String, String> localIds = new HashMap<>();
        final Map<String, JSONObject> idempotent = new HashMap<>();
        final Map<String, JSONObject> syncedEvents = new HashMap<>();
        int withdrawals;
    }

    private static final class Session {
        Account account;
        String accessToken;
        String refreshToken;
        long accessExpiresAt;
    }

    private static final class Challenge {
        String id;
        String purpose;
        String target;
        String code;
        Account account;
        String deviceId;
    }

    /**
     * A refused request: the HTTP status and the error object of the envelope. Rejected
     * credentials and refresh tokens answer 400 (OAuth's invalid_grant), since the JVM's
     * HttpURLConnection drops the body of a 401 answer to a request that sent one.
     */
    private static final class ApiError extends Exception {
        final int status;
        final String code;
        final boolean retryable;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryable = status >= 500;
        }
    }

    private StandInServer(int port, String keystore, double openingBalance, int latestVersionCode) throws Exception {
        this.openingBalance = openingBalance;
        this.latestVersionCode = latestVersionCode;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        baseUrl = "https://localhost:" + server.getAddress().getPort();
        for (JSONObject product : catalog()) stock.put(product.getString("id"), product.getInt("stock"));
        log("listening on " + baseUrl);
    }

    /**
     * Starts a server; port 0 takes a free one. The keystore is the PKCS12 file the build makes
     * (system property standin.keystore); latestVersionCode is what app/version offers.
     */
    public static StandInServer start(int port, double openingBalance, int latestVersionCode) throws Exception {
        return new StandInServer(port, System.getProperty("standin.keystore", "target/standin-server.p12"),
                openingBalance, latestVersionCode);
    }

    public static StandInServer start() throws Exception {
        return start(0, 0, 206);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** The newest code the log shows for the target, or "" when none was sent. */
    public synchronized String lastCode(String target) {
        String prefix = "code for " + target + ": ";
        for (int index = log.size() - 1; index >= 0; index--) {
            if (log.get(index).startsWith(prefix)) return log.get(index).substring(prefix.length());
        }
        return "";
    }

    /** The next request to path answers 503, as a passing outage would. */
    public synchronized void failNext(String path) {
        failingPath = path;
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println("[stand-in] " + line);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) {
        int status = 200;
        JSONObject envelope = new JSONObject();
        try {
            try {
                String method = exchange.getRequestMethod();
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                JSONObject body = readBody(exchange);
                JSONObject data;
                synchronized (this) {
                    if (path.equals(failingPath)) {
                        failingPath = "";
                        throw new ApiError(503, "service_unavailable", "服务暂时不可用，请稍后重试。");
                    }
                    data = dispatch(method, path, query == null ? "" : query, body,
                            header(exchange, "Authorization"), header(exchange, "X-Device-Token"),
                            header(exchange, "X-Login-Device-Id"));
                }
                envelope.put("ok", true).put("data", data);
            } catch (ApiError error) {
                status = error.status;
                envelope.put("ok", false).put("error", new JSONObject()
                        .put("code", error.code).put("message", error.getMessage()).put("retryable", error.retryable));
            } catch (Exception unexpected) {
                status = 500;
                envelope.put("ok", false).put("error", new JSONObject()
                        .put("code", "internal_error").put("message", "服务暂时不可用，请稍后重试。").put("retryable", true));
                log("error: " + unexpected);
            }
            envelope.put("request_id", UUID.randomUUID().toString());
            byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            input.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private JSONObject dispatch(String method, String path, String query, JSONObject body,
                                String authorization, String deviceToken, String loginDevice) throws Exception {
        boolean post = "POST".equals(method);
        if (post && path.startsWith("/api/v1/auth/")) return auth(path, body, authorization, loginDevice);
        if (!post && "/api/v1/app/version".equals(path)) return appVersion(query);
        if (post && DEVICE_PATH.matcher(path).matches() && !deviceToken.isEmpty()) {
            Account owner = deviceOwner(deviceToken);
            return idempotent(owner, body, () -> account(owner, method, path, body, true));
        }
        Account account = authenticate(authorization);
        if (!post) return account(account, method, path, body, false);
        return idempotent(account, body, () -> account(account, method, path, body, false));
    }

    private interface Call {
        JSONObject run() throws Exception;
    }

    /** A repeated idempotency key gets the first answer again instead of a second change. */
    private JSONObject idempotent(Account account, JSONObject body, Call call) throws Exception {
        String key = body.optString("idempotency_key", "");
        if (!key.isEmpty() && account.idempotent.containsKey(key)) return account.idempotent.get(key);
        JSONObject data = call.run();
        if (!key.isEmpty()) account.idempotent.put(key, data);
        return data;
    }

    private JSONObject account(Account account, String method, String path, JSONObject body, boolean deviceAuth)
            throws Exception {
        boolean post = "POST".equals(method);
        Matcher matcher;
        if ((matcher = DEVICE_PATH.matcher(path)).matches() && post) {
            return device(account, matcher.group(1), matcher.group(2), body);
        }
        if (deviceAuth) throw new ApiError(401, "invalid_device_token", "设备凭证无效。");
        if (!post) {
            switch (path) {
                case "/api/v1/account/me": return new JSONObject().put("user", user(account));
                case "/api/v1/account/kyc": return kyc(account);
                case "/api/v1/ledger": return ledger(account);
                case "/api/v1/compliance": return compliance(account);
                case "/api/v1/devices": return new JSONObject().put("devices", new JSONArray(account.devices.values()));
                case "/api/v1/tasks": return new JSONObject().put("tasks", tasks(account));
                case "/api/v1/achievements": return new JSONObject().put("achievements", achievements(account));
                case "/api/v1/marketplace/products": return new JSONObject().put("products", products());
                case "/api/v1/marketplace/orders": return new JSONObject().put("orders", new JSONArray(account.orders));
                default: throw new ApiError(404, "not_found", "接口不存在。");
            }
        }
        if ((matcher = TASK_CLAIM.matcher(path)).matches()) return claimTask(account, matcher.group(1));
        if ((matcher = ORDER_CANCEL.matcher(path)).matches()) return cancelOrder(account, matcher.group(1));
        switch (path) {
            case "/api/v1/account/profile": return updateProfile(account, body);
            case "/api/v1/account/email/verification/request":
                return requestBinding(account, "email_bind", body.optString("email", "").trim().toLowerCase(Locale.US));
            case "/api/v1/account/phone/verification/request":
                return requestBinding(account, "phone_bind", body.optString("phone", "").trim());
            case "/api/v1/account/email": return bind(account, "email_bind", body);
            case "/api/v1/account/phone": return bind(account, "phone_bind", body);
            case "/api/v1/account/kyc": return submitKyc(account, body);
            case "/api/v1/ledger/withdrawals": return withdraw(account, body);
            case "/api/v1/compliance/consent":
                account.authorized = true;
                account.scopes = body.optJSONArray("scopes") == null ? new JSONArray() : body.getJSONArray("scopes");
                account.retentionDays = body.optInt("data_retention_days", 30);
                return compliance(account);
            case "/api/v1/compliance/revoke":
                account.authorized = false;
                account.scopes = new JSONArray();
                pauseDevices(account, "consent_revoked");
                return compliance(account);
            case "/api/v1/safety/emergency-stop":
                account.emergencyStop = body.optBoolean("enabled", true);
                if (account.emergencyStop) pauseDevices(account, "emergency_stop");
                return new JSONObject().put("emergency_stop", account.emergencyStop)
                        .put("authorized", account.authorized).put("compliance", compliance(account));
            case "/api/v1/devices/register": return registerDevice(account, body);
            case "/api/v1/marketplace/quotes": return new JSONObject().put("quote", quote(body));
            case "/api/v1/marketplace/orders": return createOrder(account, body);
            case "/api/v1/activity/events": return activity(account, body);
            case "/api/v1/sync/batch": return sync(account, body);
            default: throw new ApiError(404, "not_found", "接口不存在。");
        }
    }

    // ---- Accounts and sessions ----

    private JSONObject auth(String path, JSONObject body, String authorization, String loginDevice) throws Exception {
        switch (path) {
            case "/api/v1/auth/verification/request": {
                String target = body.optString("target", "").trim();
                String purpose = body.optString("purpose", "");
                Account existing = findAccount(target);
                if ("register".equals(purpose)) {
                    if (target.length() < 5) throw new ApiError(400, "invalid_phone", "请输入有效的手机号。");
                    if (existing != null) throw new ApiError(409, "account_exists", "该手机号已注册，请直接登录。");
                } else if ("password_reset".equals(purpose)) {
                    if (existing == null) throw new ApiError(404, "account_not_found", "未找到该账户。");
                } else {
                    throw new ApiError(400, "invalid_purpose", "不支持的验证用途。");
                }
                return challengeData(newChallenge(purpose, target, existing, ""));
            }
            case "/api/v1/auth/register": {
                String phone = body.optString("phone", "").trim();
                Challenge challenge = consume(body, "register", phone);
                if (!body.optBoolean("accept_terms", false)) {
                    throw new ApiError(400, "terms_not_accepted", "请先阅读并同意用户协议与隐私政策。");
                }
                if (findAccount(phone) != null) throw new ApiError(409, "account_exists", "该手机号已注册，请直接登录。");
                checkPassword(body.optString("password", ""));
                Account account = new Account();
                account.publicId = newPublicId();
                account.kyc = new JSONObject().put("status", "not_started");
                account.phone = challenge.target;
                account.password = body.getString("password");
                String name = body.optString("display_name", "").trim();
                account.displayName = name.isEmpty() ? "熊猫云用户" : name;
                account.displayNameUpdatedAt = System.currentTimeMillis();
                if (openingBalance > 0) {
                    account.available = openingBalance;
                    account.settled = openingBalance;
                    entry(account, openingBalance, "opening_balance", "", "开户余额");
                }
                if (!loginDevice.isEmpty()) account.loginDevices.add(loginDevice);
                accounts.put(account.publicId, account);
                log("registered " + account.publicId + " for " + account.phone);
                return authenticated(account);
            }
            case "/api/v1/auth/login": {
                Account account = findAccount(body.optString("identifier", "").trim());
                if (account == null || !account.password.equals(body.optString("password", ""))) {
                    throw new ApiError(400, "invalid_credentials", "账号或密码错误。");
                }
                if (!account.loginDevices.contains(loginDevice)) {
                    Challenge challenge = newChallenge("mfa", account.phone, account, loginDevice);
                    return new JSONObject().put("mfa_required", true).put("verification", challengeData(challenge));
                }
                return authenticated(account);
            }
            case "/api/v1/auth/mfa/verify": {
                Challenge challenge = consume(body, "mfa", null);
                challenge.account.loginDevices.add(challenge.deviceId);
                return authenticated(challenge.account);
            }
            case "/api/v1/auth/refresh": {
                Session old = refreshTokens.remove(body.optString("refresh_token", ""));
                if (old == null) throw new ApiError(400, "invalid_refresh_token", "登录状态已失效，请重新登录。");
                sessions.remove(old.accessToken);
                Session session = newSession(old.account);
                return new JSONObject().put("access_token", session.accessToken)
                        .put("refresh_token", session.refreshToken).put("access_expires_at", session.accessExpiresAt);
            }
            case "/api/v1/auth/logout": {
                Session session = sessions.remove(bearer(authorization));
                if (session != null) refreshTokens.remove(session.refreshToken);
                return new JSONObject().put("logged_out", true);
            }
            case "/api/v1/auth/password/reset": {
                Challenge challenge = consume(body, "password_reset", null);
                checkPassword(body.optString("new_password", ""));
                challenge.account.password = body.getString("new_password");
                endSessions(challenge.account);
                log("password reset for " + challenge.account.publicId);
                return new JSONObject().put("password_reset", true);
            }
            default:
                throw new ApiError(404, "not_found", "接口不存在。");
        }
    }

    private Account findAccount(String identifier) {
        for (Account account : accounts.values()) {
            if (account.phone.equals(identifier)
                    || (!account.email.isEmpty() && account.email.equalsIgnoreCase(identifier))) {
                return account;
            }
        }
        return null;
    }

    private static void checkPassword(String password) throws ApiError {
        if (password.length() < 8 || !password.matches(".*\\p{L}.*") || !password.matches(".*\\d.*")) {
            throw new ApiError(400, "weak_password", "密码至少 8 位，且需同时包含字母和数字。");
        }
    }

    private String newPublicId() {
        String id;
        do {
            id = String.format(Locale.US, "PD%09d", random.nextInt(1_000_000_000));
        } while (accounts.containsKey(id));
        return id;
    }

    private Challenge newChallenge(String purpose, String target, Account account, String deviceId) throws Exception {
        Challenge challenge = new Challenge();
        challenge.id = "chl_" + UUID.randomUUID();
        challenge.purpose = purpose;
        challenge.target = target;
        challenge.code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        challenge.account = account;
        challenge.deviceId = deviceId;
        challenges.put(challenge.id, challenge);
        log("code for " + target + ": " + challenge.code);
        return challenge;
    }

    private static JSONObject challengeData(Challenge challenge) throws Exception {
        String target = challenge.target;
        String masked = target.length() <= 4 ? target : "****" + target.substring(target.length() - 4);
        return new JSONObject().put("challenge_id", challenge.id).put("masked_target", masked)
                .put("expires_in", 600).put("delivery", target.contains("@") ? "email" : "sms");
    }

    /** Checks and uses up a challenge; a target, when given, must be the one the code went to. */
    private Challenge consume(JSONObject body, String purpose, String target) throws ApiError {
        Challenge challenge = challenges.get(body.optString("challenge_id", ""));
        if (challenge == null || !purpose.equals(challenge.purpose)
                || (target != null && !target.equals(challenge.target))
                || !challenge.code.equals(body.optString("code", "").trim())) {
            throw new ApiError(400, "invalid_verification_code", "验证码不正确或已过期。");
        }
        challenges.remove(challenge.id);
        return challenge;
    }

    private Session newSession(Account account) throws Exception {
        Session session = new Session();
        session.account = account;
        session.accessToken = "at_" + UUID.randomUUID();
        session.refreshToken = "rt_" + UUID.randomUUID();
        session.accessExpiresAt = System.currentTimeMillis() + ACCESS_TTL_MS;
        sessions.put(session.accessToken, session);
        refreshTokens.put(session.refreshToken, session);
        return session;
    }

    private void endSessions(Account account) {
        sessions.values().removeIf(session -> session.account == account);
        refreshTokens.values().removeIf(session -> session.account == account);
    }

    private JSONObject authenticated(Account account) throws Exception {
        Session session = newSession(account);
        return new JSONObject()
                .put("session", new JSONObject().put("access_token", session.accessToken)
                        .put("refresh_token", session.refreshToken).put("access_expires_at", session.accessExpiresAt))
                .put("user", user(account));
    }

    private static String bearer(String authorization) {
        return authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
    }

    private Account authenticate(String authorization) throws ApiError {
        Session session = sessions.get(bearer(authorization));
        if (session == null || session.accessExpiresAt < System.currentTimeMillis()) {
            throw new ApiError(401, "invalid_session", "登录状态已失效，请重新登录。");
        }
        return session.account;
    }

    private JSONObject user(Account account) throws Exception {
        return new JSONObject()
                .put("id", account.publicId)
                .put("phone", account.phone)
                .put("email", account.email)
                .put("phone_verified", true)
                .put("email_verified", !account.email.isEmpty())
                .put("mfa_enabled", true)
                .put("can_change_email", true)
                .put("can_change_phone", true)
                .put("profile_version", account.profileVersion)
                .put("profile", new JSONObject()
                        .put("display_name", account.displayName)
                        .put("avatar_url", account.avatarPreset.isEmpty() ? ""
                                : baseUrl + "/static/avatars/" + account.avatarPreset + ".png")
                        .put("version", account.profileVersion)
                        .put("can_change_nickname", true)
                        .put("display_name_updated_at", account.displayNameUpdatedAt));
    }

    private JSONObject updateProfile(Account account, JSONObject body) throws Exception {
        String name = body.optString("display_name", "").trim();
        if (name.isEmpty() || name.length() > 120) {
            throw new ApiError(400, "invalid_display_name", "姓名不能为空且不能超过 120 个字符。");
        }
        String preset = body.optString("avatar_preset", "");
        if (!preset.isEmpty() && !preset.matches("profile_avatar_(0[1-9]|10)")) {
            throw new ApiError(400, "invalid_avatar_preset", "请选择有效的头像。");
        }
        if (!name.equals(account.displayName)) account.displayNameUpdatedAt = System.currentTimeMillis();
        account.displayName = name;
        if (!preset.isEmpty()) account.avatarPreset = preset;
        account.profileVersion++;
        return new JSONObject().put("user", user(account));
    }

    private JSONObject requestBinding(Account account, String purpose, String target) throws Exception {
        boolean email = "email_bind".equals(purpose);
        if (email ? !target.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$") : target.length() < 5) {
            throw new ApiError(400, email ? "invalid_email" : "invalid_phone",
                    email ? "请输入有效的邮箱地址。" : "请输入有效的手机号。");
        }
        Account owner = findAccount(target);
        if (owner != null && owner != account) {
            throw new ApiError(409, "already_bound", email ? "该邮箱已被其他账户使用。" : "该手机号已被其他账户使用。");
        }
        return challengeData(newChallenge(purpose, target, account, ""));
    }

    private JSONObject bind(Account account, String purpose, JSONObject body) throws Exception {
        boolean email = "email_bind".equals(purpose);
        String target = email ? body.optString("email", "").trim().toLowerCase(Locale.US)
                : body.optString("phone", "").trim();
        Challenge challenge = consume(body, purpose, target);
        if (challenge.account != account) throw new ApiError(400, "invalid_verification_code", "验证码不正确或已过期。");
        if (email) account.email = target;
        else account.phone = target;
        account.profileVersion++;
        return new JSONObject().put("user", user(account));
    }

    // ---- Ledger, withdrawals and identity ----

    private JSONObject ledger(Account account) throws Exception {
        double current = account.available + account.frozen;
        return new JSONObject()
                .put("summary", new JSONObject().put("token", new JSONObject()
                        .put("estimated", 0).put("pending", 0).put("settled", account.settled)))
                .put("balance", new JSONObject()
                        .put("asset", "token").put("unit", "Token").put("contract_version", "1.0")
                        .put("current_token", current).put("available_token", account.available)
                        .put("frozen_token", account.frozen).put("unsettled_token", 0)
                        .put("total_unwithdrawn_token", current))
                .put("rules", new JSONObject()
                        .put("rule_version", "stand-in-1")
                        .put("token_economy_contract", "TOKEN_ECONOMY_CONTRACT/1.0")
                        .put("network_token_per_minute_min", 0.091)
                        .put("network_token_per_minute_max", 0.103)
                        .put("network_daily_token_cap", 140.0)
                        .put("token_usd_rate", TOKEN_USD_RATE)
                        .put("settlement_cycle", "UTC daily")
                        .put("review_period_hours", 24)
                        .put("withdrawal_threshold_token", WITHDRAWAL_THRESHOLD_TOKEN)
                        .put("withdrawal_threshold_usd", WITHDRAWAL_THRESHOLD_TOKEN * TOKEN_USD_RATE)
                        .put("withdrawal_fee_rate", WITHDRAWAL_FEE_RATE)
                        .put("withdrawal_minimum_fee_usd", WITHDRAWAL_MINIMUM_FEE_USD))
                .put("entries", account.entries)
                .put("settlement_authority", "server");
    }

    private void entry(Account account, double amount, String sourceType, String sourceId, String description) throws Exception {
        account.entries.put(new JSONObject()
                .put("transaction_id", "txn_" + (++sequence))
                .put("amount", amount).put("unit", "Token").put("status", "settled")
                .put("source_type", sourceType).put("source_id", sourceId)
                .put("description", description).put("created_at", System.currentTimeMillis()));
    }

    private JSONObject withdraw(Account account, JSONObject body) throws Exception {
        double amount = body.optDouble("token_amount", 0);
        if (amount < WITHDRAWAL_THRESHOLD_TOKEN) {
            throw new ApiError(400, "below_withdrawal_threshold", "提现数量低于最低提现门槛。");
        }
        if (amount > account.available) throw new ApiError(400, "insufficient_balance", "可提现余额不足。");
        String method = body.optString("payout_method", "");
        if (!method.matches("paypal|usdt_trc20|bank_card")) throw new ApiError(400, "invalid_payout_method", "请选择收款方式。");
        if (body.optString("payout_account", "").trim().isEmpty()) {
            throw new ApiError(400, "invalid_payout_account", "请填写收款账户。");
        }
        double gross = money(amount * TOKEN_USD_RATE);
        double fee = money(Math.max(gross * WITHDRAWAL_FEE_RATE, WITHDRAWAL_MINIMUM_FEE_USD));
        double net = money(Math.max(0, gross - fee));
        account.available -= amount;
        account.frozen += amount;
        account.withdrawals++;
        String id = "wd_" + (++sequence);
        entry(account, -amount, "withdrawal_reserved", id, "提现预留");
        return new JSONObject().put("id", id).put("gross_token", amount).put("rate_snapshot", TOKEN_USD_RATE)
                .put("gross_usd", gross).put("fee_usd", fee).put("net_usd", net)
                .put("status", "pending_review").put("payout_method", method);
    }

    private static JSONObject kyc(Account account) throws Exception {
        return new JSONObject().put("kyc", account.kyc).put("payout_accounts", new JSONArray())
                .put("withdrawal_ready", "approved".equals(account.kyc.optString("status")));
    }

    private JSONObject submitKyc(Account account, JSONObject body) throws Exception {
        String number = body.optString("document_number", "").replaceAll("\\s", "");
        for (String field : new String[] {"legal_name", "country", "document_type", "birth_date"}) {
            if (body.optString(field, "").trim().isEmpty()) {
                throw new ApiError(400, "kyc_incomplete", "请完整填写实名认证信息。");
            }
        }
        if (number.length() < 4) throw new ApiError(400, "invalid_document_number", "证件号码至少需要 4 位。");
        if (!body.optBoolean("consent", false)) throw new ApiError(400, "kyc_consent_required", "请先同意身份信息处理说明。");
        if (body.optString("document_image_base64", "").isEmpty()) {
            throw new ApiError(400, "kyc_photo_required", "请先拍摄证件照片。");
        }
        account.kyc = new JSONObject()
                .put("status", "submitted")
                .put("legal_name", body.getString("legal_name").trim())
                .put("country", body.getString("country").trim().toUpperCase(Locale.US))
                .put("document_type", body.getString("document_type"))
                .put("document_last4", number.substring(number.length() - 4))
                .put("submitted_at", System.currentTimeMillis());
        log("kyc submitted for " + account.publicId);
        return kyc(account);
    }

    // ---- Consent, devices and sharing ----

    private static JSONObject compliance(Account account) throws Exception {
        return new JSONObject().put("authorized", account.authorized).put("emergency_stop", account.emergencyStop)
                .put("scopes", account.scopes).put("data_retention_days", account.retentionDays);
    }

    private static void pauseDevices(Account account, String reason) throws Exception {
        for (JSONObject device : account.devices.values()) {
            device.put("status", "paused").put("pause_reason", reason);
        }
    }

    private Account deviceOwner(String deviceToken) throws ApiError {
        for (Account account : accounts.values()) {
            if (account.deviceTokens.containsKey(deviceToken)) return account;
        }
        throw new ApiError(401, "invalid_device_token", "设备凭证无效。");
    }

    private JSONObject registerDevice(Account account, JSONObject body) throws Exception {
        String installation = body.optString("installation_id", "");
        JSONObject device = null;
        for (JSONObject candidate : account.devices.values()) {
            if (!installation.isEmpty() && installation.equals(candidate.optString("installation_id"))) device = candidate;
        }
        if (device == null) {
            device = new JSONObject()
                    .put("id", "dev_" + (++sequence))
                    .put("installation_id", installation)
                    .put("name", body.optString("name", "Android device"))
                    .put("platform", "android")
                    .put("model", body.optString("model", "Android"))
                    .put("app_version", body.optString("app_version", ""))
                    .put("status", "registered").put("pause_reason", "")
                    .put("verified_sharing_seconds", 0L).put("bandwidth_total_gb", 0d);
            account.devices.put(device.getString("id"), device);
        }
        account.deviceTokens.values().removeIf(device.getString("id")::equals);
        String token = "dt_" + UUID.randomUUID();
        account.deviceTokens.put(token, device.getString("id"));
        return new JSONObject().put("device", new JSONObject(device.toString())).put("device_token", token);
    }

    private JSONObject device(Account account, String id, String action, JSONObject body) throws Exception {
        JSONObject device = account.devices.get(account.localIds.getOrDefault(id, id));
        if (device == null) throw new ApiError(404, "device_not_found", "设备不存在。");
        if ("heartbeat".equals(action)) {
            String network = body.optString("network_type", "offline");
            String reason;
            if (account.emergencyStop) reason = "emergency_stop";
            else if (!account.authorized) reason = "consent_revoked";
            else if (!body.optBoolean("running", false)) reason = "user_paused";
            else if (network.isEmpty() || network.matches("offline|none|unknown|unavailable")) reason = "no_network";
            else if (body.optDouble("temperature_c", 0) >= 45) reason = "temperature_limit";
            else reason = "";
            boolean shouldRun = reason.isEmpty();
            long now = System.currentTimeMillis();
            long seen = device.optLong("last_seen_at", 0L);
            if (shouldRun && "online".equals(device.optString("status")) && seen > 0) {
                long credited = Math.min(Math.max(0L, now - seen), HEARTBEAT_CREDIT_CAP_MS) / 1000L;
                device.put("verified_sharing_seconds", device.optLong("verified_sharing_seconds", 0L) + credited);
            }
            device.put("status", shouldRun ? "online" : "paused").put("pause_reason", reason)
                    .put("network_type", network)
                    .put("battery_percent", body.optDouble("battery_percent", 0))
                    .put("temperature_c", body.optDouble("temperature_c", 0))
                    .put("is_charging", body.optBoolean("is_charging", false))
                    .put("last_seen_at", now);
            return new JSONObject().put("should_run", shouldRun).put("device", device);
        }
        if ("report".equals(action)) {
            double gigabytes = Math.max(0, body.optDouble("bandwidth_bytes_delta", 0)) / (1024d * 1024d * 1024d);
            device.put("bandwidth_total_gb", device.optDouble("bandwidth_total_gb", 0) + gigabytes);
            return new JSONObject().put("device", device).put("earnings", new JSONObject()
                    .put("bandwidth_gb", gigabytes).put("token", 0).put("status", "measurement_only"));
        }
        String command = body.optString("action", "");
        if ("pause".equals(command)) {
            device.put("status", "paused").put("pause_reason", "user_paused");
        } else if ("resume".equals(command)) {
            device.put("status", "registered").put("pause_reason", "");
        } else {
            throw new ApiError(400, "invalid_command", "不支持的设备指令。");
        }
        return new JSONObject().put("device", device);
    }

    // ---- Tasks and achievements ----

    private static long sharingSeconds(Account account) {
        long seconds = 0;
        for (JSONObject device : account.devices.values()) seconds += device.optLong("verified_sharing_seconds", 0L);
        return seconds;
    }

    private static JSONArray tasks(Account account) throws Exception {
        boolean giftClaimed = account.claimedTasks.contains("welcome-gift");
        JSONArray tasks = new JSONArray().put(new JSONObject()
                .put("id", "welcome-gift").put("title", "首次见面礼").put("description", "新用户专享 50 Token 见面礼")
                .put("reward_token", 50).put("status", giftClaimed ? "claimed" : "claimable")
                .put("progress_label", giftClaimed ? "1/1" : "0/1"));
        long seconds = Math.max(0L, sharingSeconds(account) - account.sharingBaselineSeconds);
        for (Object[] reward : SHARING_REWARDS) {
            long required = (Long) reward[2];
            boolean claimed = account.claimedTasks.contains(reward[0] + "#" + account.rewardCycle);
            tasks.put(new JSONObject()
                    .put("id", reward[0]).put("title", reward[1]).put("description", "有效共享达到里程碑后手动领取")
                    .put("reward_token", reward[3]).put("wallet_reward", true)
                    .put("sharing_seconds", seconds).put("required_seconds", required)
                    .put("cycle_baseline_seconds", account.sharingBaselineSeconds).put("reward_cycle", account.rewardCycle)
                    .put("progress_label", Math.min(seconds, required) / 60 + "/" + required / 60 + " 分钟")
                    .put("status", claimed ? "claimed" : seconds >= required ? "claimable" : "in_progress"));
        }
        return tasks;
    }

    private JSONObject claimTask(Account account, String id) throws Exception {
        JSONObject task = null;
        JSONArray tasks = tasks(account);
        for (int index = 0; index < tasks.length(); index++) {
            if (id.equals(tasks.getJSONObject(index).getString("id"))) task = tasks.getJSONObject(index);
        }
        if (task == null) throw new ApiError(404, "task_not_found", "任务不存在。");
        if ("claimed".equals(task.getString("status"))) throw new ApiError(409, "task_already_claimed", "该奖励已经领取。");
        if (!"claimable".equals(task.getString("status"))) throw new ApiError(409, "task_not_claimable", "该任务暂不可领取。");
        boolean wallet = task.optBoolean("wallet_reward", false);
        account.claimedTasks.add(wallet ? id + "#" + account.rewardCycle : id);
        if ("sharing-wallet-720m".equals(id)) {
            account.sharingBaselineSeconds = sharingSeconds(account);
            account.rewardCycle++;
        }
        double reward = task.getDouble("reward_token");
        account.available += reward;
        account.settled += reward;
        String claimId = "claim_" + (++sequence);
        entry(account, reward, "task_reward", id, task.getString("title"));
        return new JSONObject().put("claim_id", claimId)
                .put("reward", new JSONObject().put("token", reward).put("asset", "token"))
                .put("task", task.put("status", "claimed"));
    }

    private static JSONArray achievements(Account account) throws Exception {
        long claimed = account.claimedTasks.size();
        Object[][] rows = {
                {"account-created", "初见熊猫云", "完成熊猫云账户注册", 1d, 1d, "次"},
                {"sharing-minutes-10", "共享起步", "累计完成 10 分钟有效网络共享", sharingSeconds(account) / 60d, 10d, "分钟"},
                {"tasks-1", "首次领奖", "完成并领取 1 项任务奖励", (double) claimed, 1d, "项"},
                {"withdrawals-1", "首次提现", "完成 1 笔收益提现", (double) account.withdrawals, 1d, "笔"}};
        JSONArray achievements = new JSONArray();
        for (Object[] row : rows) {
            double current = (Double) row[3];
            double target = (Double) row[4];
            String status = current >= target ? "unlocked" : current > 0 ? "in_progress" : "locked";
            achievements.put(new JSONObject().put("id", row[0]).put("title", row[1]).put("description", row[2])
                    .put("current", current).put("target", target).put("unit", row[5])
                    .put("progress_percent", Math.min(100, current * 100 / target)).put("status", status));
        }
        return achievements;
    }

    // ---- Marketplace ----

    private static List<JSONObject> catalog() throws Exception {
        List<JSONObject> products = new ArrayList<>();
        products.add(product("panda-edge-nano", "熊猫轻云 S", "低门槛云节点，适合轻量带宽与基础计算任务", "rental", 18)
                .put("pricing", new JSONObject().put("currency", "USD").put("daily_usd", 2.50).put("monthly_usd", 59.00)));
        products.add(product("panda-compute-pro", "熊猫算力 Pro", "多核通用计算，适合持续任务和多设备协同", "rental", 8)
                .put("pricing", new JSONObject().put("currency", "USD").put("daily_usd", 9.50).put("monthly_usd", 229.00)));
        products.add(product("panda-box-s1", "Panda Box S1", "低功耗托管节点，购买后部署在熊猫云机房", "purchase", 23)
                .put("pricing", new JSONObject().put("currency", "USD").put("purchase_usd", 249.00)));
        return products;
    }

    private static JSONObject product(String id, String name, String subtitle, String type, int stock) throws Exception {
        JSONArray regions = new JSONArray();
        String[][] table = {{"US", "美国"}, {"DE", "德国"}, {"JP", "日本"}, {"SG", "新加坡"}};
        for (String[] region : table) {
            regions.put(new JSONObject().put("code", region[0]).put("name", region[1])
                    .put("price_multiplier", 1.0).put("status", "available"));
        }
        return new JSONObject().put("id", id).put("name", name).put("subtitle", subtitle).put("type", type)
                .put("status", "available").put("stock", stock).put("regions", regions)
                .put("catalog_mode", "live").put("server_confirmed", true)
                .put("earning_policy", new JSONObject()
                        .put("configured", true).put("mode", "server_random_daily_range").put("enabled", true)
                        .put("daily_token_min", "rental".equals(type) ? 8 : 18)
                        .put("daily_token_max", "rental".equals(type) ? 14 : 28)
                        .put("timezone", "UTC").put("window_start_minute", 240).put("window_end_minute", 1320)
                        .put("daily_update_count", 3).put("server_authoritative", true));
    }

    private JSONArray products() throws Exception {
        JSONArray products = new JSONArray();
        for (JSONObject product : catalog()) {
            products.put(product.put("stock", stock.get(product.getString("id"))));
        }
        return products;
    }

    private JSONObject findProduct(String id) throws Exception {
        JSONArray products = products();
        for (int index = 0; index < products.length(); index++) {
            if (id.equals(products.getJSONObject(index).getString("id"))) return products.getJSONObject(index);
        }
        throw new ApiError(404, "product_not_found", "商品不存在或暂不可下单。");
    }

    private static double vatRate(String region) throws Exception {
        switch (region) {
            case "US": return 0.08;
            case "DE": return 0.12;
            case "JP": return 0.10;
            case "SG": return 0.09;
            default: throw new ApiError(400, "invalid_region", "请选择可用的熊猫云机房区域。");
        }
    }

    private static double money(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    private JSONObject quote(JSONObject body) throws Exception {
        JSONObject product = findProduct(body.optString("product_id", ""));
        int quantity = body.optInt("quantity", 0);
        int limit = Math.min(10, product.getInt("stock"));
        if (quantity < 1 || quantity > limit) {
            throw new ApiError(400, "invalid_quantity", "当前库存不足，请减少数量或等待补货。");
        }
        String type = product.getString("type");
        String mode = body.optString("billing_mode", "purchase".equals(type) ? "purchase" : "daily");
        String region = body.optString("region", "");
        JSONObject regionInfo = null;
        JSONArray regions = product.getJSONArray("regions");
        for (int index = 0; index < regions.length(); index++) {
            if (region.equals(regions.getJSONObject(index).getString("code"))) regionInfo = regions.getJSONObject(index);
        }
        if (regionInfo == null) throw new ApiError(400, "invalid_region", "请选择可用的熊猫云机房区域。");
        JSONObject pricing = product.getJSONObject("pricing");
        JSONObject request = new JSONObject().put("product_id", product.getString("id")).put("quantity", quantity)
                .put("billing_mode", mode).put("region", region);
        double base;
        String period;
        if ("purchase".equals(type) != "purchase".equals(mode)) {
            throw new ApiError(400, "invalid_billing_mode", "不支持的租赁计费方式。");
        } else if ("purchase".equals(mode)) {
            base = pricing.getDouble("purchase_usd");
            period = "一次性购买 · 熊猫云机房托管";
        } else if ("monthly".equals(mode)) {
            int months = body.optInt("duration_months", 0);
            if (months < 1 || months > 3) throw new ApiError(400, "invalid_duration", "租期需在 1 到 3 个月之间。");
            request.put("duration_months", months);
            base = pricing.getDouble("monthly_usd") * months;
            period = months + " 个月";
        } else if ("daily".equals(mode)) {
            int days = body.optInt("duration_days", 0);
            if (days < 1 || days > 7) throw new ApiError(400, "invalid_duration", "租期需在 1 到 7 天之间。");
            request.put("duration_days", days);
            base = pricing.getDouble("daily_usd") * days;
            period = days + " 天";
        } else {
            throw new ApiError(400, "invalid_billing_mode", "不支持的租赁计费方式。");
        }
        double subtotal = money(base * regionInfo.getDouble("price_multiplier") * quantity);
        double serviceFee = "rental".equals(type) ? money(subtotal * 0.02) : 0;
        double vatRate = vatRate(region);
        double taxable = money(subtotal + serviceFee);
        double vat = money(taxable * vatRate);
        return new JSONObject().put("id", "quote_" + (++sequence)).put("product", product).put("request", request)
                .put("period_label", period).put("currency", "USD").put("subtotal_usd", subtotal)
                .put("service_fee_usd", serviceFee).put("vat_rate", vatRate).put("vat_usd", vat)
                .put("total_usd", money(taxable + vat)).put("region", regionInfo)
                .put("expires_at", System.currentTimeMillis() + 15 * 60 * 1000L);
    }

    private JSONObject createOrder(Account account, JSONObject body) throws Exception {
        if (!body.optBoolean("accept_terms", false)) {
            throw new ApiError(400, "terms_not_accepted", "请先阅读并同意订单与资源使用条款。");
        }
        JSONObject quote = quote(body);
        JSONObject product = quote.getJSONObject("product");
        int quantity = quote.getJSONObject("request").getInt("quantity");
        stock.put(product.getString("id"), stock.get(product.getString("id")) - quantity);
        long now = System.currentTimeMillis();
        JSONObject order = new JSONObject()
                .put("id", "ord_" + (++sequence))
                .put("product_id", product.getString("id"))
                .put("product_name", product.getString("name"))
                .put("product_type", product.getString("type"))
                .put("quantity", quantity)
                .put("configuration", quote.getJSONObject("request"))
                .put("period_label", quote.getString("period_label"))
                .put("currency", "USD")
                .put("total_usd", quote.getDouble("total_usd"))
                .put("amount_minor", Math.round(quote.getDouble("total_usd") * 100))
                .put("status", "pending_payment")
                .put("payment_status", "unpaid")
                .put("provisioning_status", "not_started")
                .put("fulfillment_type", "panda_cloud_hosted")
                .put("shipping_required", false)
                .put("hosting", new JSONObject().put("model", "panda_cloud_datacenter").put("delivery_required", false)
                        .put("region", quote.getJSONObject("region").getString("code"))
                        .put("region_name", quote.getJSONObject("region").getString("name")))
                .put("customer_note", body.optString("customer_note", ""))
                .put("created_at", now).put("updated_at", now);
        account.orders.add(0, order);
        log("order " + order.getString("id") + " for " + account.publicId + ": USD " + order.getDouble("total_usd"));
        return new JSONObject().put("order", order);
    }

    private JSONObject cancelOrder(Account account, String id) throws Exception {
        String serverId = account.localIds.getOrDefault(id, id);
        for (JSONObject order : account.orders) {
            if (!serverId.equals(order.getString("id"))) continue;
            if (!"pending_payment".equals(order.getString("status"))) {
                throw new ApiError(409, "order_not_cancellable", "当前订单状态不允许直接取消，请联系服务支持。");
            }
            order.put("status", "cancelled").put("payment_status", "cancelled").put("updated_at", System.currentTimeMillis());
            stock.put(order.getString("product_id"), stock.get(order.getString("product_id")) + order.getInt("quantity"));
            return new JSONObject().put("order", order);
        }
        throw new ApiError(404, "order_not_found", "订单不存在。");
    }

    // ---- Activity, sync and updates ----

    private JSONObject activity(Account account, JSONObject body) throws Exception {
        JSONArray events = body.optJSONArray("events");
        int count = events == null ? 0 : events.length();
        for (int index = 0; index < count; index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null) continue;
            log("activity " + account.publicId + " " + event.optString("event_type") + " "
                    + event.optString("screen_code") + " " + event.optString("action_code"));
        }
        return new JSONObject().put("accepted", count);
    }

    /** Replays each queued event as its own request and reports each outcome and new id. */
    private JSONObject sync(Account account, JSONObject body) throws Exception {
        JSONArray acknowledged = new JSONArray();
        JSONArray rejected = new JSONArray();
        JSONArray deviceMappings = new JSONArray();
        JSONArray orderMappings = new JSONArray();
        JSONArray events = body.optJSONArray("events") == null ? new JSONArray() : body.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            String eventId = event.optString("event_id", "");
            JSONObject payload = event.optJSONObject("payload") == null ? new JSONObject() : event.getJSONObject("payload");
            try {
                JSONObject outcome = account.syncedEvents.get(eventId);
                if (outcome == null) {
                    String path = event.optString("path", "");
                    JSONObject data = idempotent(account, payload,
                            () -> account(account, event.optString("method", "POST"), path, payload, false));
                    outcome = new JSONObject().put("data", data);
                    account.syncedEvents.put(eventId, outcome);
                }
                JSONObject data = outcome.getJSONObject("data");
                String type = event.optString("event_type");
                if ("device.registered".equals(type)) {
                    String local = payload.optString("client_device_id");
                    account.localIds.put(local, data.getJSONObject("device").getString("id"));
                    deviceMappings.put(new JSONObject().put("local_id", local)
                            .put("server_id", data.getJSONObject("device").getString("id"))
                            .put("device_token", data.getString("device_token")));
                } else if ("marketplace.order_created".equals(type)) {
                    String local = payload.optString("client_order_id");
                    account.localIds.put(local, data.getJSONObject("order").getString("id"));
                    orderMappings.put(new JSONObject().put("local_id", local)
                            .put("server_id", data.getJSONObject("order").getString("id")));
                }
                acknowledged.put(eventId);
            } catch (ApiError error) {
                rejected.put(new JSONObject().put("event_id", eventId).put("code", error.code)
                        .put("message", error.getMessage()).put("retryable", error.retryable));
            }
        }
        log("sync " + account.publicId + ": " + acknowledged.length() + " acknowledged, "
                + rejected.length() + " rejected");
        return new JSONObject().put("acknowledged_event_ids", acknowledged).put("rejected_events", rejected)
                .put("device_id_mappings", deviceMappings).put("order_id_mappings", orderMappings)
                .put("cursor", "c" + sequence);
    }

    private JSONObject appVersion(String query) throws Exception {
        int latest = Math.max(latestVersionCode, 1);
        String name = "1.0." + (latest - 100);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("panda-cloud-" + name).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format(Locale.US, "%02x", value));
        return new JSONObject()
                .put("platform", query.contains("platform=android") ? "android" : "unknown")
                .put("latest_version_code", latest)
                .put("latest_version_name", name)
                .put("minimum_version_code", 1)
                .put("force_update", false)
                .put("download_url", "/downloads/panda-cloud-" + name + ".apk")
                .put("apk_size_bytes", 18_874_368L)
                .put("apk_sha256", hex.toString())
                .put("release_notes", new JSONArray().put("提升资源共享与收益数据同步稳定性"));
    }
}
