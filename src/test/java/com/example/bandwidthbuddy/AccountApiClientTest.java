/*
 * Drives AccountApiClient directly against a StandInServer, with no screen involved: request a
 * registration challenge, register with the code the server logged, then sign in with the same
 * password. Each asynchronous callback writes into one shared AtomicReference, and the test waits
 * for it to become non-null before reading it. Clearing it to null between steps keeps a previous
 * step's result from ending the next wait.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.standin.StandInServer;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountApiClientTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void accountClientRegistersAndSignsInWithTheLoggedCode() throws Exception {
        AccountApiClient client = new AccountApiClient(server.baseUrl(), "device-a");
        // Holds either a result object or an error message String, so a failed step makes the cast
        // that follows throw and the test stops at that step.
        AtomicReference<Object> outcome = new AtomicReference<>();
        client.requestRegistrationVerification("+15550100", "personal", new AccountApiClient.VerificationCallback() {
            @Override
            public void onSuccess(AccountApiClient.VerificationResult result) {
                outcome.set(result);
            }

            @Override
            public void onError(String message) {
                outcome.set(message);
            }
        });
        Ui.waitFor(() -> outcome.get() != null);
        // The challenge id from this step must be sent in the register body together with the
        // matching code.
        String challengeId = ((AccountApiClient.VerificationResult) outcome.get()).challengeId;

        outcome.set(null);
        // The code comes from the server's record for this phone, since no SMS is read here.
        client.register(new JSONObject().put("phone", "+15550100").put("password", "secret123")
                .put("display_name", "Mei").put("challenge_id", challengeId)
                .put("code", server.lastCode("+15550100")).put("account_type", "personal")
                .put("accept_terms", true), callback(outcome));
        Ui.waitFor(() -> outcome.get() != null);
        AccountApiClient.AuthResult registered = (AccountApiClient.AuthResult) outcome.get();
        assertTrue(registered.publicId.matches("PD\\d{9}"));
        assertEquals("Mei", registered.displayName);

        outcome.set(null);
        client.login("+15550100", "secret123", callback(outcome));
        Ui.waitFor(() -> outcome.get() != null);
        AccountApiClient.AuthResult signedIn = (AccountApiClient.AuthResult) outcome.get();
        // Signing in from the same device id that registered is expected to need no MFA step; the
        // new-device case is covered in AccountScreensTest.
        assertFalse(signedIn.mfaRequired);
        assertEquals(registered.publicId, signedIn.publicId);
        assertFalse(signedIn.accessToken.isEmpty());
    }

    /**
     * Same pattern as the verification callback above, for calls that end in an AuthResult.
     */
    private static AccountApiClient.Callback callback(AtomicReference<Object> outcome) {
        return new AccountApiClient.Callback() {
            @Override
            public void onSuccess(AccountApiClient.AuthResult result) {
                outcome.set(result);
            }

            @Override
            public void onError(String message) {
                outcome.set(message);
            }
        };
    }
}
