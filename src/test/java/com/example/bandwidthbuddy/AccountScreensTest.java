/*
 * Exercises sign-in, registration and session handling through MainActivity's screens, using the
 * ScreenTest helpers and the server started for each test. Several tests end the activity with
 * restart(), so the next launch reads stored state (tokens, installation id, public id) again;
 * this is how restore on start, token rotation and revocation are checked. Server-side effects are
 * confirmed through server.log() entries and codes from server.lastCode. Some tests save an empty
 * base URL first, so the app falls back to an account kept on the device.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends ScreenTest {

    @Test
    public void registersAgainstTheServerAndSignsInAgain() {
        launch();
        register("+15550101", "Mei");
        String publicId = publicId();
        assertTrue(publicId.matches("PD\\d{9}"));
        // log() is a collection here, so contains needs an entry equal to this whole line.
        assertTrue(server.log().contains("registered " + publicId + " for +15550101"));

        signOut();
        signIn("+15550101", PASSWORD);
        Ui.waitFor(this::onMainScreen);
        assertEquals(publicId, publicId());
    }

    @Test
    public void registrationMistakesKeepTheDialogOpen() {
        launch();
        fillRegistration("+15550110", "Mei");
        View form = Ui.dialogView();
        // A mismatch is checked first; the form is not cleared, so restoring the field lets the
        // next click reach the missing-code check.
        Ui.input(form, "Repeat password").setText("other1234");
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The passwords do not match.", Ui.toast());
        Ui.input(form, "Repeat password").setText(PASSWORD);
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Request and enter the SMS code first.", Ui.toast());

        // Cleared so the wait below sees only the toast from this click, not the earlier
        // validation toasts.
        ShadowToast.reset();
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.waitFor(() -> Ui.toast() != null && Ui.toast().startsWith("Code sent to"));
        // Picks a code certain to differ from the one issued: if the server's last code is 000000
        // the test types 111111, otherwise 000000.
        Ui.input(form, "SMS code").setText("000000".equals(server.lastCode("+15550110")) ? "111111" : "000000");
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitForToast("The verification code is wrong or has expired.");
        // A rejection from the server leaves the dialog open and stores no public id.
        assertTrue(Ui.dialog().isShowing());
        assertEquals("", publicId());
    }

    @Test
    public void aNewDeviceMustEnterTheMfaCode() {
        launch();
        register("+15550102", "Mei");
        signOut();
        // A new installation id makes this install a device the account has not used.
        activity.getSharedPreferences("panda_cloud_installation_v1", Context.MODE_PRIVATE).edit().clear().commit();
        restart();

        signIn("+15550102", PASSWORD);
        Ui.waitFor(() -> Ui.dialog() != null && Ui.shows(Ui.dialogView(), "New device verification"));
        Ui.input(Ui.dialogView(), "Verification code").setText(server.lastCode("+15550102"));
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(this::onMainScreen);
    }

    @Test
    public void aWrongPasswordIsReported() {
        launch();
        register("+15550103", "Mei");
        signOut();
        signIn("+15550103", "wrong-password1");
        Ui.waitForToast("Incorrect account or password. Check your details and try again.");
        // The Sign in button still being found means the app stayed on the sign-in screen.
        assertNotNull(Ui.find(screen(), "Sign in"));
    }

    @Test
    public void aStoredSessionOpensTheMainScreenAfterARestart() {
        launch();
        register("+15550104", "Mei");
        String refreshToken = SessionManager.get(activity).refreshToken();

        restart();
        Ui.waitFor(this::onMainScreen);
        // A successful restore on start hands back a new refresh token, so the stored one no
        // longer equals the token saved at registration.
        assertFalse(refreshToken.equals(SessionManager.get(activity).refreshToken()));
    }

    @Test
    public void aRevokedStoredSessionReturnsToSignIn() {
        launch();
        register("+15550108", "Mei");
        // A refresh token the server no longer knows, as after a sign-out elsewhere.
        new SecureTokenStore(activity).saveSession("at_revoked", "rt_revoked");
        restart();
        Ui.waitFor(() -> Ui.find(screen(), "Sign in") != null);
        // The revoked refresh token is wiped from the store and the expiry message is shown.
        assertEquals("", SessionManager.get(activity).refreshToken());
        assertEquals("Your session has expired. Please sign in again.", Ui.toast());
    }

    @Test
    public void anUnreachableServiceKeepsTheStoredSession() {
        launch();
        register("+15550109", "Mei");
        String refreshToken = SessionManager.get(activity).refreshToken();
        // With the server down, the restore fails in a way the app treats as retryable: it opens
        // the main screen from the stored session and leaves the refresh token as it was.
        server.stop();
        restart();
        Ui.waitFor(this::onMainScreen);
        assertEquals(refreshToken, SessionManager.get(activity).refreshToken());
        assertEquals("Unable to connect right now. Please try again later.", Ui.toast());
    }

    @Test
    public void aProfileFetchFailingAfterTheRefreshKeepsTheRotatedToken() {
        launch();
        register("+15550111", "Mei");
        // Only the next profile request fails; the refresh before it succeeds and rotates the
        // token.
        server.failNext("/api/v1/account/me");
        restart();
        Ui.waitFor(this::onMainScreen);
        assertEquals("The service is temporarily unavailable. Please try again later.", Ui.toast());

        restart();
        // Accepting either screen lets the wait end on the sign-in screen too, so the assertion
        // reports a lost token instead of the wait running out.
        Ui.waitFor(() -> onMainScreen() || Ui.find(screen(), "Sign in") != null);
        assertTrue(onMainScreen());
    }

    @Test
    public void aForgottenPasswordIsResetWithTheCode() {
        launch();
        register("+15550105", "Mei");
        signOut();
        activity.accountInput.setText("+15550105");
        Ui.click(screen(), "Forgot password");
        ShadowToast.reset();
        // The neutral button requests the reset code; the toast reset just before keeps a stale
        // "Code sent to" from ending the wait.
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.waitFor(() -> Ui.toast() != null && Ui.toast().startsWith("Code sent to"));
        Ui.input(Ui.dialogView(), "Verification code").setText(server.lastCode("+15550105"));
        Ui.input(Ui.dialogView(), "New password (8+ characters, letters and digits)").setText("newpass456");
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitForToast("Password reset. Please sign in again.");

        signIn("+15550105", "newpass456");
        Ui.waitFor(this::onMainScreen);
    }

    @Test
    public void signingOutEndsTheSessionOnTheServer() {
        launch();
        register("+15550106", "Mei");
        String refreshToken = SessionManager.get(activity).refreshToken();
        signOut();
        assertNotNull(Ui.find(screen(), "Sign in"));
        assertEquals("", SessionManager.get(activity).refreshToken());

        AtomicReference<String> outcome = new AtomicReference<>();
        // A client built with only the base URL replays the refresh token captured before
        // sign-out; the server must answer that the session is invalid, rather than restoring it
        // or asking for a retry.
        new AccountApiClient(server.baseUrl()).restore(refreshToken, new AccountApiClient.RestoreCallback() {
            @Override
            public void onSuccess(AccountApiClient.AuthResult result) {
                outcome.set("restored");
            }

            @Override
            public void onInvalidSession(String message) {
                outcome.set("invalid");
            }

            @Override
            public void onRetryableError(String message, String nextRefreshToken) {
                outcome.set("retry");
            }
        });
        Ui.waitFor(() -> outcome.get() != null);
        assertEquals("invalid", outcome.get());
        // After a restart nothing stored should reopen the session.
        restart();
        assertNotNull(Ui.find(screen(), "Sign in"));
    }

    @Test
    public void withoutAReachableServiceTheAccountLivesOnThisDevice() {
        // An empty base URL leaves no server to reach, so registration takes the on-device path
        // and the session token carries the local: prefix.
        AppServiceConfig.saveBaseUrl(RuntimeEnvironment.getApplication(), "");
        launch();
        registerOnThisDevice("+15550107", "Mei");
        assertTrue(SessionManager.get(activity).refreshToken().startsWith("local:"));

        signOut();
        signIn("+15550107", PASSWORD);
        Ui.waitFor(this::onMainScreen);
        assertTrue(new LocalAccountStore(activity).hasAccount());
    }

    @Test
    public void aNewOfflineAccountDoesNotTakeOverTheOldEmail() {
        AppServiceConfig.saveBaseUrl(RuntimeEnvironment.getApplication(), "");
        launch();
        registerOnThisDevice("+15550112", "Mei");
        Ui.click(screen(), "Me");
        Ui.click(screen(), "Link email");
        Ui.input(Ui.dialogView(), "Email address").setText("mei@example.com");
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitForToast("Email linked.");
        signOut();
        // A second offline account is registered on the same device after the first one linked an
        // email.
        registerOnThisDevice("+15550113", "Lin");
        signOut();

        // Signing in with that email must reach neither account.
        signIn("mei@example.com", PASSWORD);
        Ui.waitForToast("Sign-in was not completed. Check your details and try again.");
        assertNotNull(Ui.find(screen(), "Sign in"));
    }

    @Test
    public void aPlainHttpServerAddressIsRefused() {
        launch();
        Ui.click(screen(), "Server address");
        View form = Ui.dialogView();
        Ui.input(form, "https://").setText("http://example.test");
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("Only HTTPS server addresses are allowed.", Ui.toast());
        // The saved base URL is still the one written in ScreenTest's setup, so the refused
        // address was not stored.
        assertEquals(server.baseUrl(), AppServiceConfig.getBaseUrl(activity));
    }

    @Test
    public void choosingALanguageShowsTheScreenInIt() {
        launch();
        Ui.click(screen(), "Language");
        ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(Ui.dialog());
        // The item is picked by CHINESE's position in AppLanguage.SUPPORTED, so reordering that
        // list does not break the test.
        shadow.clickOnItem(AppLanguage.SUPPORTED.indexOf(AppLanguage.CHINESE));
        Ui.idle();
        assertEquals(AppLanguage.CHINESE, AppLanguage.current(activity));
        // Read from the controller, because the activity field was captured before the language
        // change.
        MainActivity recreated = controller.get();
        assertNotNull(Ui.find(recreated.getWindow().getDecorView(), "登录"));
    }
}
