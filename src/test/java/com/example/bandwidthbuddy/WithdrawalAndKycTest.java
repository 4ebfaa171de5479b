/*
 * Exercises the withdrawal dialog and the identity verification form for an account that starts
 * with 20000 Token. The withdrawal tests check the computed amounts, the limits that disable
 * submission, a reservation that lowers the available balance, and a request that fails after the
 * server stops. The verification tests fill the form and supply a camera photo through
 * Robolectric's activity shadow. They then check that a submission reaches the server log only
 * when the consent option is ticked.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.OutputStream;

import org.junit.Test;

public class WithdrawalAndKycTest extends ScreenTest {

    @Override
    double openingBalance() {
        // 20000 lets a test withdraw above the 5000 Token minimum and also exceed the balance with
        // 25000.
        return 20000;
    }

    private View openWithdrawal() {
        launch();
        register("+15550401", "Mei");
        // Waiting for the exact balance text makes sure the account has loaded before Withdraw is
        // clicked.
        Ui.waitFor(() -> Ui.find(screen(), "Available 20000 Token") != null);
        Ui.click(screen(), "Withdraw");
        // The form is in the dialog's window, not in the activity's screen.
        return Ui.dialogView();
    }

    @Test
    public void aValidWithdrawalReservesTheAmount() {
        View form = openWithdrawal();
        Ui.input(form, "Amount (Token)").setText("6000");
        Ui.input(form, "PayPal email").setText("mei@example.com");
        // USD 5.91 is 6000 Token worth USD 6.00 (1000 Token is shown as USD 1.00 below) less a
        // 0.09 fee, which is 1.5%.
        assertEquals("You receive USD 5.91", Ui.<android.widget.TextView>find(form, "You receive USD 5.91").getText().toString());
        Ui.click(form, "Submit withdrawal request");
        // Only the wd_ prefix is matched, since the rest of the id is generated.
        Ui.waitFor(() -> Ui.shows(Ui.dialogView(), "Withdrawal request submitted: wd_"));
        assertTrue(Ui.shows(Ui.dialogView(), "you receive USD 5.91 · Under review"));
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 20000 minus the 6000 reserved leaves 14000 available.
        Ui.waitFor(() -> Ui.find(screen(), "Available 14000 Token") != null);
    }

    @Test
    public void anAmountBelowTheThresholdCannotBeSubmitted() {
        View form = openWithdrawal();
        Ui.input(form, "Amount (Token)").setText("1000");
        // 1000 Token is worth USD 1.00; a 1.5% fee of 0.015 is shown as 0.02, and 0.985 received
        // is shown as 0.99.
        assertNotNull(Ui.find(form, "Worth USD 1.00"));
        assertNotNull(Ui.find(form, "Fee USD 0.02"));
        assertNotNull(Ui.find(form, "You receive USD 0.99"));
        assertNotNull(Ui.find(form, "The minimum withdrawal is 5000 Token"));
        // Below the 5000 Token minimum the button stays disabled, so no request can be sent.
        assertFalse(Ui.find(form, "Submit withdrawal request").isEnabled());

        // Choosing USDT replaces the payout field, which is then found by its new hint.
        Ui.click(form, "USDT (TRC20)");
        assertEquals("USDT (TRC20) wallet address", Ui.input(form, "USDT (TRC20) wallet address").getHint().toString());
        Ui.input(form, "Amount (Token)").setText("25000");
        // 25000 exceeds the 20000 available, so a different message shows and the button stays
        // disabled.
        assertNotNull(Ui.find(form, "More than the 20000 Token available"));
        assertFalse(Ui.find(form, "Submit withdrawal request").isEnabled());
    }

    @Test
    public void withoutAReachableServerNoWithdrawalIsMade() {
        View form = openWithdrawal();
        // The server is stopped only after the form has opened, so loading succeeds and only the
        // submission fails.
        server.stop();
        Ui.input(form, "Amount (Token)").setText("6000");
        Ui.input(form, "PayPal email").setText("mei@example.com");
        Ui.click(form, "Submit withdrawal request");
        Ui.waitFor(() -> Ui.shows(Ui.dialogView(), "The withdrawal request could not be made: "));
        // The button is enabled again after the failure, so the request can be retried.
        assertTrue(Ui.find(Ui.dialogView(), "Submit withdrawal request").isEnabled());
    }

    private View openKycForm() {
        launch();
        register("+15550402", "Mei");
        Ui.click(screen(), "Me");
        Ui.waitFor(() -> Ui.find(screen(), "Identity not verified yet") != null);
        Ui.click(screen(), "Identity verification");
        View form = Ui.dialogView();
        Ui.input(form, "Legal name").setText("Mei Lin");
        // Country is not typed: the form must already hold US.
        assertEquals("US", Ui.input(form, "Country or region code").getText().toString());
        Ui.input(form, "Document number").setText("X1234 6789");
        Ui.input(form, "Date of birth (YYYY-MM-DD)").setText("1990-04-02");
        return form;
    }

    private void takeDocumentPhoto(View form) throws Exception {
        Ui.click(form, "Take a photo of the document");
        // Robolectric records the camera intent instead of starting any app, so the test supplies
        // the photo itself.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written to the Uri the app put in EXTRA_OUTPUT.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream photo = activity.getContentResolver().openOutputStream(output)) {
            photo.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        // The result carries no data intent, so the photo can only be found at that Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Ui.idle();
        assertNotNull(Ui.find(form, "Document photo taken"));
    }

    @Test
    public void identityVerificationIsSubmittedWithThePhoto() throws Exception {
        View form = openKycForm();
        takeDocumentPhoto(form);
        // Clicking the consent text ticks the option; the refusal test leaves this step out.
        Ui.click(form, "I agree that Panda Cloud processes this information to verify my identity");
        Ui.click(form, "Submit verification");
        Ui.waitFor(() -> Ui.find(Ui.dialogView(), "Identity verification submitted · document ending 6789") != null);
        // The same status must also appear on the Me screen behind the dialog.
        assertNotNull(Ui.find(screen(), "Identity verification submitted · document ending 6789"));
        // The server log line shows that the request reached the server.
        assertTrue(server.log().contains("kyc submitted for " + publicId()));
    }

    @Test
    public void identityVerificationWithoutConsentIsRefused() throws Exception {
        View form = openKycForm();
        takeDocumentPhoto(form);
        Ui.click(form, "Submit verification");
        // The refusal happens before any request: a toast appears, the button stays enabled, and
        // the log has no submission.
        assertEquals("Please agree to the identity data notice first.", Ui.toast());
        Button submit = Ui.find(Ui.dialogView(), "Submit verification");
        assertTrue(submit.isEnabled());
        assertFalse(server.log().contains("kyc submitted for " + publicId()));
    }
}
