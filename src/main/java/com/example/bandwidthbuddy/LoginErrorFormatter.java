/*
 * Turns a raw sign-in error message into a short localized explanation. format classifies the
 * message by keyword in a fixed order: rate limit, then bad credentials, then connection trouble,
 * with a generic text as the fallback. For rate limits it also pulls the first
 * number-with-seconds-unit out of the message and renders it as hours and minutes. Each message
 * builder checks the normalized language code and returns English text for any code it does not
 * list.
 */
package com.example.bandwidthbuddy;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LoginErrorFormatter {
    /**
     * Case-insensitive; captures the digits before a seconds unit written as 秒, second(s), sec(s),
     * s or seconds. Only the digits are kept, so "90 seconds" and "90s" both yield 90.
     */
    private static final Pattern RETRY_SECONDS = Pattern.compile("(?i)(\\d+)\\s*(?:秒|seconds?|secs?|s(?:ec(?:onds?)?)?)");

    private LoginErrorFormatter() {
    }

    static String format(String language, String rawMessage) {
        // Null becomes empty, so every keyword check below fails and the generic text is returned.
        String message = rawMessage == null ? "" : rawMessage.trim();
        // Locale.ROOT keeps lowercasing independent of the device locale, so the English keywords
        // still match.
        String lower = message.toLowerCase(Locale.ROOT);
        language = AppLanguage.normalize(language);
        // Order matters: a message such as "Login failed: too many attempts, try again in 90
        // seconds" matches both this check and the credential check. It is reported as a rate
        // limit because this check runs first.
        if (isRateLimited(lower)) {
            // Searched in the original-case message, which works because the pattern is
            // case-insensitive. A result of 0 means no usable number and selects the wording
            // without a duration.
            long seconds = retrySeconds(message);
            return rateLimitMessage(language, seconds > 0L ? duration(language, seconds) : null);
        }
        if (isInvalidCredentials(lower)) {
            return invalidCredentialsMessage(language);
        }
        if (isConnectionError(lower)) {
            return connectionMessage(language);
        }
        return genericMessage(language);
    }

    /**
     * Substring checks on the lowercased text, so a keyword anywhere in the message counts, e.g.
     * "locked for" inside a longer sentence.
     */
    private static boolean isRateLimited(String lower) {
        return lower.contains("次数过多")
                || lower.contains("尝试过多")
                || lower.contains("too many")
                || lower.contains("rate limit")
                || lower.contains("locked for")
                || lower.contains("try again in")
                || lower.contains("稍后重试");
    }

    private static boolean isInvalidCredentials(String lower) {
        return lower.contains("账号或密码错误")
                || lower.contains("账户或密码错误")
                || lower.contains("invalid credential")
                || lower.contains("incorrect password")
                || lower.contains("wrong password")
                || lower.contains("login failed");
    }

    private static boolean isConnectionError(String lower) {
        return lower.contains("无法连接")
                || lower.contains("连接失败")
                || lower.contains("network")
                || lower.contains("timeout")
                || lower.contains("timed out")
                || lower.contains("unavailable");
    }

    private static long retrySeconds(String message) {
        Matcher match = RETRY_SECONDS.matcher(message);
        // No number followed by a seconds unit anywhere in the message, e.g. "try again later".
        if (!match.find()) {
            return 0L;
        }
        // A digit run too long for a long throws NumberFormatException. It is treated like no
        // number, so the caller falls back to the wording without a time.
        try {
            return Long.parseLong(match.group(1));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    // Whole minutes, at least one, split into hours and minutes.
    private static String duration(String language, long seconds) {
        // Worked values: 45 s gives max(1, 0) = 1 minute; 90 s floors to 1 minute; 5400 s gives 90
        // minutes, shown as "1 hr 30 min" in English.
        long totalMinutes = Math.max(1L, seconds / 60L);
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes % 60L;
        if (hours == 0L) {
            return numberWithUnit(language, minutes, "minute");
        }
        // Exact hours drop the minute part: 3600 s becomes "1 hr".
        if (minutes == 0L) {
            return numberWithUnit(language, hours, "hour");
        }
        // Chinese units are joined with no space, giving "1小时30分钟" for 5400 s.
        String separator = "zh-CN".equals(language) ? "" : " ";
        return numberWithUnit(language, hours, "hour")
                + separator
                + numberWithUnit(language, minutes, "minute");
    }

    /**
     * Any unit other than "hour" is written as minutes.
     */
    private static String numberWithUnit(String language, long value, String unit) {
        if ("zh-CN".equals(language)) {
            return value + ("hour".equals(unit) ? "小时" : "分钟");
        }
        if ("pt-BR".equals(language)) {
            return value + ("hour".equals(unit) ? " h" : " min");
        }
        if ("es".equals(language)) {
            return value + ("hour".equals(unit) ? " h" : " min");
        }
        if ("ru".equals(language)) {
            return value + ("hour".equals(unit) ? " ч" : " мин");
        }
        if ("fr".equals(language)) {
            return value + ("hour".equals(unit) ? " h" : " min");
        }
        if ("hi".equals(language)) {
            return value + ("hour".equals(unit) ? " घंटे" : " मिनट");
        }
        // Fallback for English and any language code not listed above.
        return value + ("hour".equals(unit) ? " hr" : " min");
    }

    private static String rateLimitMessage(String language, String duration) {
        // format passes null when no positive retry time was found, which selects the "try later"
        // variant here.
        boolean hasDuration = duration != null && !duration.isEmpty();
        if ("zh-CN".equals(language)) {
            return hasDuration
                    ? "登录失败次数过多，请在 " + duration + " 后重试。"
                    : "登录失败次数过多，请稍后重试。";
        }
        if ("pt-BR".equals(language)) {
            return hasDuration
                    ? "Muitas tentativas de login sem sucesso. Tente novamente em " + duration + "."
                    : "Muitas tentativas de login sem sucesso. Tente novamente mais tarde.";
        }
        if ("es".equals(language)) {
            return hasDuration
                    ? "Demasiados intentos de inicio de sesion fallidos. Intentalo de nuevo en " + duration + "."
                    : "Demasiados intentos de inicio de sesion fallidos. Intentalo mas tarde.";
        }
        if ("ru".equals(language)) {
            return hasDuration
                    ? "Слишком много неудачных попыток входа. Повторите попытку через " + duration + "."
                    : "Слишком много неудачных попыток входа. Повторите попытку позже.";
        }
        if ("fr".equals(language)) {
            return hasDuration
                    ? "Trop de tentatives de connexion echouees. Reessayez dans " + duration + "."
                    : "Trop de tentatives de connexion echouees. Reessayez plus tard.";
        }
        if ("hi".equals(language)) {
            return hasDuration
                    ? "बहुत अधिक असफल साइन-इन प्रयास। " + duration + " बाद फिर प्रयास करें।"
                    : "बहुत अधिक असफल साइन-इन प्रयास। कृपया बाद में फिर प्रयास करें।";
        }
        return hasDuration
                ? "Too many unsuccessful sign-in attempts. Try again in " + duration + "."
                : "Too many unsuccessful sign-in attempts. Try again later.";
    }

    /**
     * Returns one fixed sentence for each of the six listed codes, and English for any other code.
     */
    private static String invalidCredentialsMessage(String language) {
        if ("zh-CN".equals(language)) {
            return "账号或密码错误，请重新输入。";
        }
        if ("pt-BR".equals(language)) {
            return "Conta ou senha incorreta. Verifique e tente novamente.";
        }
        if ("es".equals(language)) {
            return "La cuenta o la contrasena son incorrectas. Revisalas e intentalo de nuevo.";
        }
        if ("ru".equals(language)) {
            return "Неверная учетная запись или пароль. Проверьте данные и повторите попытку.";
        }
        if ("fr".equals(language)) {
            return "Compte ou mot de passe incorrect. Verifiez vos informations et reessayez.";
        }
        if ("hi".equals(language)) {
            return "खाता या पासवर्ड गलत है। जानकारी जांचें और फिर प्रयास करें।";
        }
        return "Incorrect account or password. Check your details and try again.";
    }

    private static String connectionMessage(String language) {
        if ("zh-CN".equals(language)) {
            return "暂时无法连接，请检查网络后重试。";
        }
        if ("pt-BR".equals(language)) {
            return "Nao foi possivel conectar. Verifique sua rede e tente novamente.";
        }
        if ("es".equals(language)) {
            return "No se pudo conectar. Comprueba la red e intentalo de nuevo.";
        }
        if ("ru".equals(language)) {
            return "Не удалось подключиться. Проверьте сеть и повторите попытку.";
        }
        if ("fr".equals(language)) {
            return "Connexion impossible. Verifiez votre reseau et reessayez.";
        }
        if ("hi".equals(language)) {
            return "कनेक्ट नहीं हो सका। अपना नेटवर्क जांचें और फिर प्रयास करें।";
        }
        return "Unable to connect. Check your network and try again.";
    }

    /**
     * Reached when no keyword group matched, including for null or empty input.
     */
    private static String genericMessage(String language) {
        if ("zh-CN".equals(language)) {
            return "登录未完成，请检查信息后重试。";
        }
        if ("pt-BR".equals(language)) {
            return "Nao foi possivel entrar. Verifique seus dados e tente novamente.";
        }
        if ("es".equals(language)) {
            return "No se pudo iniciar sesion. Comprueba tus datos e intentalo de nuevo.";
        }
        if ("ru".equals(language)) {
            return "Не удалось войти. Проверьте данные и повторите попытку.";
        }
        if ("fr".equals(language)) {
            return "Connexion impossible. Verifiez vos informations et reessayez.";
        }
        if ("hi".equals(language)) {
            return "साइन इन पूरा नहीं हुआ। जानकारी जांचें और फिर प्रयास करें।";
        }
        return "Sign-in was not completed. Check your details and try again.";
    }
}
