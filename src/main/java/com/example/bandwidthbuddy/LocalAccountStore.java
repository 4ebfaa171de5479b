/*
 * Keeps one account on the device in private SharedPreferences: identifier, display name, public
 * ID, invite code, optional email and a salted PBKDF2-HMAC-SHA256 password hash. register
 * overwrites any stored account, and login, restore, resetPassword and updateProfile all act on
 * that single record. Each successful call returns an AuthResult built by session, which issues a
 * fresh "local:" token and rewrites a malformed stored public ID. Every public method is
 * synchronized on the instance, so calls on one store do not interleave.
 */
package com.example.bandwidthbuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Offline-capable account source that requires no external service or API key. */
public final class LocalAccountStore {

    private static final String PREFS = "panda_cloud_local_account_v1";
    private static final String KEY_PUBLIC_ID = "public_id";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_INVITE_CODE = "invite_code";
    private static final String KEY_PASSWORD_SALT = "password_salt";
    private static final String KEY_PASSWORD_HASH = "password_hash";
    /**
     * derive uses these values, so changing either one makes existing hashes fail login until the
     * password is reset.
     */
    private static final int ITERATIONS = 120_000;
    private static final int KEY_LENGTH_BITS = 256;

    private final SharedPreferences preferences;

    public LocalAccountStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized AccountApiClient.AuthResult register(String identifier, String password,
                                                             String displayName) throws Exception {
        // Delegates with an empty invite code.
        return register(identifier, password, displayName, "");
    }

    public synchronized AccountApiClient.AuthResult register(String identifier, String password,
                                                             String displayName,
                                                             String inviteCode) throws Exception {
        String normalizedIdentifier = normalizeIdentifier(identifier);
        validateIdentifier(normalizedIdentifier);
        validatePassword(password);
        // A new random 16-byte salt for each registration is stored as Base64 next to the hash.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = derive(password, salt);
        String publicId = createPublicId();
        String name = displayName == null ? "" : displayName.trim();
        // A blank name falls back to the same default that login and restore use.
        if (name.isEmpty()) name = "熊猫云用户";
        String invite = inviteCode == null ? "" : inviteCode.trim().toUpperCase(Locale.US);
        // The invite code is trimmed, upper-cased and cut to 40 characters; for example, " ab12 "
        // becomes "AB12".
        if (invite.length() > 40) invite = invite.substring(0, 40);
        // This replaces any earlier account and drops its email. apply writes to disk in the
        // background, but later reads through this SharedPreferences see the new values at once.
        preferences.edit()
                .putString(KEY_IDENTIFIER, normalizedIdentifier)
                .putString(KEY_DISPLAY_NAME, name)
                .putString(KEY_PUBLIC_ID, publicId)
                .putString(KEY_INVITE_CODE, invite)
                .remove(KEY_EMAIL)
                .putString(KEY_PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_PASSWORD_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                .apply();
        return session(publicId, name);
    }

    public synchronized AccountApiClient.AuthResult login(String identifier,
                                                          String password) throws Exception {
        if (!hasAccount()) throw new Exception("本机尚未创建离线账户，请先点击注册。");
        String normalizedIdentifier = normalizeIdentifier(identifier);
        String storedIdentifier = preferences.getString(KEY_IDENTIFIER, "");
        String storedEmail = preferences.getString(KEY_EMAIL, "");
        // A match on either the stored identifier or a non-empty stored email is accepted; both
        // sides are trimmed and lower-cased.
        if (!constantEquals(normalizedIdentifier, storedIdentifier)
                && (storedEmail.isEmpty() || !constantEquals(normalizedIdentifier, storedEmail))) {
            throw new Exception("账号或密码不正确。");
        }
        // The supplied password is hashed with the stored salt and compared to the stored hash
        // with MessageDigest.isEqual.
        byte[] salt = Base64.decode(preferences.getString(KEY_PASSWORD_SALT, ""), Base64.NO_WRAP);
        byte[] expected = Base64.decode(preferences.getString(KEY_PASSWORD_HASH, ""), Base64.NO_WRAP);
        if (!MessageDigest.isEqual(expected, derive(password, salt))) {
            throw new Exception("账号或密码不正确。");
        }
        return session(preferences.getString(KEY_PUBLIC_ID, ""),
                preferences.getString(KEY_DISPLAY_NAME, "熊猫云用户"));
    }

    public synchronized AccountApiClient.AuthResult restore(String token) throws Exception {
        // Any token starting with "local:" is accepted while an account exists, and the returned
        // session carries a new token.
        if (!hasAccount() || token == null || !token.startsWith("local:")) {
            throw new Exception("本地会话已失效。");
        }
        return session(preferences.getString(KEY_PUBLIC_ID, ""),
                preferences.getString(KEY_DISPLAY_NAME, "熊猫云用户"));
    }

    public synchronized void resetPassword(String identifier, String newPassword) throws Exception {
        String normalizedIdentifier = normalizeIdentifier(identifier);
        // Only the main identifier matches here, not the email, and the current password is not
        // asked for.
        if (!hasAccount() || !constantEquals(normalizedIdentifier,
                preferences.getString(KEY_IDENTIFIER, ""))) {
            throw new Exception("未找到该本地账户。");
        }
        validatePassword(newPassword);
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        preferences.edit()
                .putString(KEY_PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_PASSWORD_HASH, Base64.encodeToString(derive(newPassword, salt), Base64.NO_WRAP))
                .apply();
    }

    public synchronized boolean hasAccount() {
        // An account counts as present only when both the public ID and the password hash are
        // non-empty.
        return !preferences.getString(KEY_PUBLIC_ID, "").isEmpty()
                && !preferences.getString(KEY_PASSWORD_HASH, "").isEmpty();
    }

    public synchronized AccountApiClient.AuthResult updateProfile(String displayName,
                                                                  String email) throws Exception {
        if (!hasAccount()) throw new Exception("本地账户不存在。");
        String name = displayName == null ? "" : displayName.trim();
        if (name.isEmpty() || name.length() > 120) {
            throw new Exception("姓名不能为空且不能超过 120 个字符。");
        }
        // The email is normalized like identifiers; an empty value passes and clears the stored
        // email, which session then reports as unverified.
        String normalizedEmail = normalizeIdentifier(email);
        if (!normalizedEmail.isEmpty() && !normalizedEmail.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            throw new Exception("请输入有效的邮箱地址。");
        }
        preferences.edit()
                .putString(KEY_DISPLAY_NAME, name)
                .putString(KEY_EMAIL, normalizedEmail)
                .apply();
        return session(preferences.getString(KEY_PUBLIC_ID, ""), name);
    }

    private AccountApiClient.AuthResult session(String publicId, String displayName) {
        String normalizedPublicId = normalizePublicId(publicId);
        // The stored ID is rewritten only when normalization changed it.
        if (!normalizedPublicId.equals(publicId)) {
            preferences.edit().putString(KEY_PUBLIC_ID, normalizedPublicId).apply();
        }
        AccountApiClient.AuthResult result = new AccountApiClient.AuthResult();
        result.accessToken = "local:" + UUID.randomUUID();
        // The refresh token is the same string as the access token.
        result.refreshToken = result.accessToken;
        result.publicId = normalizedPublicId;
        result.displayName = displayName;
        result.email = preferences.getString(KEY_EMAIL, "");
        // emailVerified only reflects whether an email is stored.
        result.emailVerified = !result.email.isEmpty();
        // The account identifier is reported in the phone field.
        result.phone = preferences.getString(KEY_IDENTIFIER, "");
        return result;
    }

    private String createPublicId() {
        // Masking the sign bit keeps the value non-negative, so the modulo gives 0 to 999999999,
        // padded to nine digits; for example, 42 becomes PD000000042.
        long value = (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE) % 1_000_000_000L;
        return "PD" + String.format(Locale.US, "%09d", value);
    }

    /** Normalizes a stored ID to "PD" followed by nine digits. */
    private String normalizePublicId(String publicId) {
        String value = publicId == null ? "" : publicId.trim().toUpperCase(Locale.US);
        if (value.matches("PD\\d{9}")) return value;
        // Otherwise all digits are collected. With nine or more the last nine are kept, so
        // "PD12345678901" gives PD345678901; with fewer, the generated digits are appended and the
        // first nine kept.
        StringBuilder digits = new StringBuilder();
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isDigit(character)) digits.append(character);
        }
        // The filler comes from an unsigned hash of the value plus the identifier, so the same
        // input always repairs to the same ID.
        String generated = String.format(Locale.US, "%09d",
                Integer.toUnsignedLong((value + preferences.getString(KEY_IDENTIFIER, "")).hashCode())
                        % 1_000_000_000L);
        String body = digits.length() >= 9
                ? digits.substring(digits.length() - 9)
                : digits.append(generated).substring(0, 9);
        return "PD" + body;
    }

    private String normalizeIdentifier(String identifier) {
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.US);
    }

    private void validateIdentifier(String identifier) throws Exception {
        if (identifier.length() < 4) throw new Exception("账号至少需要 4 个字符。");
    }

    private void validatePassword(String password) throws Exception {
        // Null or fewer than 8 characters fails first; then at least one letter and one digit are
        // needed, so "abcdefgh" fails and "abcdefg1" passes.
        if (password == null || password.length() < 8) throw new Exception("密码至少需要 8 个字符。");
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (int index = 0; index < password.length(); index++) {
            char character = password.charAt(index);
            hasLetter = hasLetter || Character.isLetter(character);
            hasDigit = hasDigit || Character.isDigit(character);
        }
        if (!hasLetter || !hasDigit) throw new Exception("密码需要同时包含字母和数字。");
    }

    private byte[] derive(String password, byte[] salt) throws Exception {
        PBEKeySpec specification = new PBEKeySpec(
                password.toCharArray(), salt, ITERATIONS, KEY_LENGTH_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(specification).getEncoded();
        } finally {
            // Clears the spec's copy of the password characters even if key derivation throws.
            specification.clearPassword();
        }
    }

    private boolean constantEquals(String left, String right) {
        // Compares UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
        // where the first difference is.
        return MessageDigest.isEqual(
                left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
    }
}
