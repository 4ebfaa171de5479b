/*
 * Turns raw error text into something fit to show a user. It removes request-id and UUID
 * fragments, tidies whitespace and trailing punctuation, then falls back to a fixed message if
 * anything technical, server-related or garbled is left. fromContract maps known contract error
 * codes to fixed messages and sends every other code's message through sanitize. The class is
 * static and holds no state.
 */
package com.example.bandwidthbuddy;

import java.util.Locale;
import java.util.regex.Pattern;

final class UserMessageSanitizer {
    /**
     * Used whenever the caller's fallback is null or blank.
     */
    private static final String DEFAULT_MESSAGE = "操作暂时无法完成，请稍后重试。";
    /**
     * Matches an optional bracket, a request label with an optional colon and optional req_
     * prefix, then a token of 8 or more [A-Za-z0-9_-] characters that the lookahead requires to
     * contain a digit. For example "Save failed (request id: req_ab12cd34ef)" becomes "Save
     * failed".
     */
    private static final Pattern REQUEST_ID = Pattern.compile(
            "\\s*[（(]?\\s*(?:请求(?:编号|ID)?|request(?:[_\\s-]?id)?)\\s*[:：]?\\s*(?:req[_-])?(?=[A-Za-z_-]*\\d)[A-Za-z0-9_-]{8,}\\s*[）)]?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Only UUIDs with version digit 1-5 and variant 8, 9, a or b match, along with any brackets
     * around them.
     */
    private static final Pattern UUID = Pattern.compile(
            "\\s*[（(]?\\s*[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\s*[）)]?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Covers URLs, API paths, HTTP status codes, Java, Android and org.json qualified names,
     * exception or stack-trace words and HTML openings.
     */
    private static final Pattern TECHNICAL_CONTENT = Pattern.compile(
            "(?:https?://|/api/v\\d+/|\\bHTTP\\s*\\d{3}\\b|\\bstatus(?:\\s+code)?\\s*[:=]?\\s*\\d{3}\\b|"
                    + "\\b(?:java|javax|android|org\\.json)\\.[A-Za-z0-9_.$]+|"
                    + "\\b(?:Exception|Stacktrace|Traceback|response body|SQLSTATE)\\b|<html|<!doctype)",
            Pattern.CASE_INSENSITIVE);
    /**
     * If any one of these characters appears, the whole message is replaced by the fallback.
     */
    private static final Pattern MOJIBAKE = Pattern.compile(
            "[\u93c3\u72b3\u7876\u7459\uff46\u703d\u93c1\u7248\u5d41\u93c8\u5d85\u59df\u9366\u677f\u6f43\u951b\u5c7e\u6437\u6d63\u6ec3\u51e1\u6dc7\u6fc6\u74e8\u7ed4\ue21a\u7568\u934f\u3129\u6aba\u9352\u60f0\u7e51\u9365\u70b2\u6437\u6434\u65c7\ue1ec\u59f9\u509a\u3051\u7490\ue21b\u724e\u6960\u5c83\u7609\u6d94\ufe3e\u7d2a\u942e\u4f7a\u6d30\u8930\u66de\u6662\u935d\u4f7d\ue179\u9357\u66e0\u59f8\u93ac\u4f78\u59de\u675e\u85c9\u6093\u59dd\u30e6\ue11c\u9366\u3125\u5540\u5a06\uff04\u25bc]");

    private UserMessageSanitizer() {
    }

    static String sanitize(String rawMessage, String fallbackMessage) {
        String fallback = fallbackMessage == null || fallbackMessage.trim().isEmpty()
                ? DEFAULT_MESSAGE
                : fallbackMessage.trim();
        if (rawMessage == null || rawMessage.trim().isEmpty()) {
            return fallback;
        }
        // Request ids are removed before UUIDs, so a bracketed id is taken out together with its
        // label.
        String cleaned = REQUEST_ID.matcher(rawMessage.trim()).replaceAll("");
        cleaned = UUID.matcher(cleaned).replaceAll("");
        // Runs of ASCII whitespace and the full-width space U+3000 collapse to one space.
        cleaned = cleaned.replaceAll("[\\s\u3000]+", " ").trim();
        // Strips brackets, colons, commas, semicolons and hyphens left dangling by the removals,
        // e.g. "Failed (" becomes "Failed".
        cleaned = cleaned.replaceAll("[（(\\s:：,，;；-]+$", "").trim();
        // Locale.US keeps the lowercase keyword checks independent of the device locale.
        String normalized = cleaned.toLowerCase(Locale.US);
        // Any hit discards the whole message, so for example any text containing "server" is shown
        // as the fallback.
        if (cleaned.isEmpty()
                || (TECHNICAL_CONTENT.matcher(cleaned).find())
                || MOJIBAKE.matcher(cleaned).find()
                || normalized.contains("request_id")
                || normalized.contains("request id")
                || normalized.contains("debug")
                || normalized.contains("localhost")
                || normalized.contains("server")
                || cleaned.contains("调试")
                || cleaned.contains("服务器")
                || cleaned.contains("服务端")
                || cleaned.contains("请求编号")
                || cleaned.contains("请求 ID")) {
            return fallback;
        }
        return cleaned;
    }

    static String fromContract(AppApiContract.ApiContractException error, String fallbackMessage) {
        if (error == null) {
            return sanitize(null, fallbackMessage);
        }
        // Trimmed and lowercased so that " Unauthorized " still matches, and never null, which the
        // string switch needs.
        String code = error.code == null ? "" : error.code.trim().toLowerCase(Locale.US);
        if ("account_active_on_another_device".equals(code)) {
            return "该账户已在另一台设备登录，请先在原设备安全退出后再试。";
        }
        switch (code) {
            case "invalid_credentials":
            case "authentication_failed":
            case "account_or_password_invalid":
                return "账号或密码错误。";
            case "invalid_session":
            case "unauthorized":
            case "session_expired":
                return "登录状态已失效，请重新登录。";
            case "rate_limited":
            case "login_locked":
            case "too_many_login_attempts":
                return "登录尝试次数过多，请稍后再试。";
            case "service_unavailable":
            case "temporarily_unavailable":
                return "服务暂时不可用，请稍后重试。";
            case "task_already_claimed":
            case "checkin_already_claimed_today":
            case "checkin_already_claimed":
            case "vip_reward_claimed":
            case "achievement_reward_claimed":
                return "该奖励已经领取，请刷新页面查看最新状态。";
            case "forbidden":
                return "当前账户无权执行此操作。";
            default:
                // Unknown codes fall back to the exception message, filtered like any raw text.
                return sanitize(error.getMessage(), fallbackMessage);
        }
    }
}
