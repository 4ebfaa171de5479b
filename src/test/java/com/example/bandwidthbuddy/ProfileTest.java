/*
 * Tests the Me tab's profile features: renaming with an avatar for a server account and for an
 * on-device account, refusing a blank name, linking an email with its code, the invite text and
 * tab-switch activity events. editProfile fills the edit dialog and picks an avatar by its content
 * description. The tests then read the saved name from the screen and the header avatar's resource
 * id.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends ScreenTest {

    private void editProfile(String name, int avatar) {
        Ui.click(screen(), "Me");
        Ui.click(screen(), "Edit profile");
        View form = Ui.dialogView();
        Ui.input(form, "Nickname").setText(name);
        for (ImageView choice : Ui.views(form, ImageView.class)) {
            // Avatar numbers are zero-padded to two digits, so 3 matches profile_avatar_03.
            if (String.format("profile_avatar_%02d", avatar).equals(String.valueOf(choice.getContentDescription()))) {
                choice.performClick();
            }
        }
        Ui.click(form, "Save profile");
    }

    private int headerAvatar() {
        // Takes the first ImageView on the screen as the header avatar and reads the resource it
        // was created from.
        return shadowOf(Ui.view(screen(), ImageView.class).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRemoteAccountIsRenamedWithAnAvatar() {
        launch();
        register("+15550601", "Mei");
        editProfile("Lan", 3);
        // The remote save finishes asynchronously, so the message is waited for; the local case
        // below checks it right after the click.
        Ui.waitFor(() -> Ui.find(Ui.dialogView(), "Profile saved.") != null);
        // The negative button closes the dialog so the main screen can be read.
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(Ui.find(screen(), "Lan"));
        assertEquals(R.drawable.profile_avatar_03, headerAvatar());
    }

    @Test
    public void aLocalAccountIsRenamedWithAnAvatar() {
        AppServiceConfig.saveBaseUrl(RuntimeEnvironment.getApplication(), "");
        launch();
        registerOnThisDevice("+15550602", "Mei");
        editProfile("Lan", 7);
        assertNotNull(Ui.find(Ui.dialogView(), "Profile saved."));
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(Ui.find(screen(), "Lan"));
        assertEquals(R.drawable.profile_avatar_07, headerAvatar());
    }

    @Test
    public void anEmptyNameIsRefused() {
        launch();
        register("+15550603", "Mei");
        editProfile("  ", 2);
        // A name of only spaces counts as empty, and the old name stays.
        assertNotNull(Ui.find(Ui.dialogView(), "The name cannot be empty or longer than 120 characters."));
        Ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(Ui.find(screen(), "Mei"));
    }

    @Test
    public void anEmailIsLinkedWithItsCode() {
        launch();
        register("+15550604", "Mei");
        Ui.click(screen(), "Me");
        Ui.click(screen(), "Link email");
        Ui.input(Ui.dialogView(), "Email address").setText("mei@example.com");
        ShadowToast.reset();
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.waitFor(() -> Ui.toast() != null && Ui.toast().startsWith("Code sent to"));
        // The code is read from the server's record for this email address.
        Ui.input(Ui.dialogView(), "Verification code").setText(server.lastCode("mei@example.com"));
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitForToast("Email linked.");
        assertNotNull(Ui.find(screen(), "mei@example.com"));
    }

    @Test
    public void theInvitationCarriesThePublicId() {
        launch();
        register("+15550605", "Mei");
        Ui.click(screen(), "Me");
        Ui.click(screen(), "Invite friends");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must carry the account's public id as the invitation code.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("invitation code " + publicId()));
    }

    @Test
    public void tabSwitchesReachTheActivityEvents() {
        launch();
        register("+15550606", "Mei");
        for (String tab : new String[] {"Devices", "Tasks", "Me", "Home"}) Ui.click(screen(), tab);
        // The log entries end with a space and contains matches whole entries, so the expected
        // strings keep that space; leaving Devices must also log its screen_duration.
        Ui.waitFor(() -> server.log().contains("activity " + publicId() + " screen_view tasks "));
        assertTrue(server.log().contains("activity " + publicId() + " screen_duration devices "));
    }
}
