package com.example.bandwidthbuddy;

import android.content.Context;

/**
 * One per process: keeps the signed-in session with SecureTokenStore and refreshes it with the
 * stored refresh token when a client's access token is rejected.
 */
final class SessionManager {
    private static SessionManager instance;

    private final Context context;
    private final SecureTokenStore tokenStore;
    private String baseUrl = "";
    private String loginDeviceId = "";

    static final class SessionException extends Exception {
        SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private SessionManager(Context context) {
        this.context = context;
        tokenStore = new SecureTokenStore(context);
    }

    /**
     * Rebuilds the instance when the caller's application context differs from the held one, so
     * the held context is always an application context.
     */
    static synchronized SessionManager get(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Values are read only when refreshBlocking builds a client; null becomes empty.
     */
    synchronized SessionManager configure(String baseUrl, String loginDeviceId) {
        this.baseUrl = baseUrl == null ? "" : baseUrl;
        this.loginDeviceId = loginDeviceId == null ? "" : loginDeviceId;
        return this;
    }

    synchronized void save(AccountApiClient.AuthResult result) {
        tokenStore.saveSession(result.accessToken, result.refreshToken);
    }

    synchronized void clear() {
        tokenStore.clearSession();
    }

    synchronized String accessToken() {
        return tokenStore.accessToken();
    }

    synchronized String refreshToken() {
        return tokenStore.refreshToken();
    }

    /**
     * Returns the stored session when another caller already rotated the rejected token;
     * otherwise refreshes with the stored refresh token and stores the rotated pair.
     */
    synchronized AccountApiClient.AuthResult refreshBlocking(String accessToken) throws SessionException {
        String refreshToken = tokenStore.refreshToken();
        // An empty refresh token means there is no session; a "local:" prefix marks a session that
        // cannot be refreshed online, so no request is made.
        if (refreshToken.isEmpty() || refreshToken.startsWith("local:")) {
            throw new SessionException("本地会话无法在线刷新。", null);
        }
        String current = tokenStore.accessToken();
        // If the stored access token differs from the rejected one, another caller already
        // refreshed under this lock. Return that pair rather than rotating the refresh token
        // again.
        if (!current.isEmpty() && !current.equals(accessToken)) {
            AccountApiClient.AuthResult result = new AccountApiClient.AuthResult();
            result.accessToken = current;
            result.refreshToken = refreshToken;
            return result;
        }
        // Each refresh gets its own client, closed in finally on both success and failure.
        AccountApiClient client = new AccountApiClient(baseUrl, loginDeviceId);
        try {
            AccountApiClient.AuthResult result = client.restoreBlocking(refreshToken);
            tokenStore.saveSession(result.accessToken, result.refreshToken);
            return result;
        } catch (Exception exception) {
            // A refresh that rotated the token before the profile fetch failed leaves only the
            // new refresh token valid; the rejected access token is kept beside it.
            tokenStore.saveSession(current, client.issuedRefreshToken);
            throw new SessionException("会话刷新失败。", exception);
        } finally {
            client.close();
        }
    }
}
