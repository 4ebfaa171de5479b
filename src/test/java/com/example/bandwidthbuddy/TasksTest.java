/*
 * Drives the app's screens to check its Tasks features: a welcome gift that can be claimed once, a
 * reward for sharing time that is claimed while the saved base URL is empty, and the achievements
 * list. Each test launches the app and registers its own phone number. It then clicks views by
 * their shown text and polls through Ui until the expected text appears.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TasksTest extends ScreenTest {

    @Test
    public void theWelcomeGiftIsClaimedOnce() {
        launch();
        register("+15550301", "Mei");
        // The gift view may not exist yet when register returns, so the test polls for it before
        // reading its description.
        Ui.waitFor(() -> Ui.view(screen(), WelcomeGiftView.class) != null);
        WelcomeGiftView gift = Ui.view(screen(), WelcomeGiftView.class);
        assertEquals("Welcome gift, 50 Token to claim", gift.getContentDescription().toString());

        gift.performClick();
        // The balance reading 50 Token marks the claim as done, so the description check below
        // runs only after that.
        Ui.waitFor(() -> Ui.find(screen(), "50 Token") != null);
        assertEquals("Welcome gift, claimed", gift.getContentDescription().toString());
        // A second click on the same view must not claim again; the toast is the only feedback
        // asserted.
        gift.performClick();
        assertEquals("The welcome gift has already been claimed.", Ui.toast());
        Ui.click(screen(), "Tasks");
        Ui.waitFor(() -> Ui.shows(screen(), "1/1 · Claimed"));
        // Once the task reads 1/1 · Claimed, no Claim button may remain anywhere on the Tasks
        // screen.
        assertEquals(0, Ui.count(screen(), "Claim"));
    }

    @Test
    public void aWalletRewardEarnedBySharingTimeIsClaimedOffline() throws Exception {
        // With the base URL saved as empty, the claim below is expected to be queued ("Waiting to
        // sync") instead of credited.
        AppServiceConfig.saveBaseUrl(RuntimeEnvironment.getApplication(), "");
        launch();
        registerOnThisDevice("+15550302", "Mei");
        Ui.click(screen(), "Start sharing");
        Ui.waitFor(() -> Ui.dialogShows("Sharing consent"));
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> Ui.find(screen(), "Sharing is running") != null);
        creditSharingMinutes(10);

        Ui.click(screen(), "Tasks");
        Ui.click(screen(), "Home");
        // The wallet icon's description must come to contain a 1 before the icon is opened; the
        // Tasks and Home clicks above come before this wait.
        Ui.waitFor(() -> Ui.view(screen(), WalletIconView.class).getContentDescription().toString().contains("1"));
        Ui.view(screen(), WalletIconView.class).performClick();
        // 10 minutes credited against a 10-minute milestone gives 10/10 min and exactly one Claim
        // button.
        Ui.waitFor(() -> Ui.shows(screen(), "10/10 min · Ready to claim"));
        assertEquals(1, Ui.count(screen(), "Claim"));
        Ui.click(screen(), "Claim");
        Ui.waitFor(() -> Ui.shows(screen(), "10/10 min · Waiting to sync"));
        assertEquals("Reward claimed; it will be credited after sync.", Ui.toast());
        assertEquals(0, Ui.count(screen(), "Claim"));
    }

    /** Ten minutes of verified sharing on this device, as the device's heartbeats credit them. */
    private void creditSharingMinutes(int minutes) throws Exception {
        // nameUUIDFromBytes is deterministic, so the same public id always gives the same scope
        // and the same preferences file.
        String scope = UUID.nameUUIDFromBytes(publicId().getBytes(StandardCharsets.UTF_8)).toString();
        SharedPreferences data = activity.getSharedPreferences("panda_cloud_app_data_v1_" + scope, Context.MODE_PRIVATE);
        JSONArray devices = new JSONArray(data.getString("devices_snapshot", "[]"));
        // Only the first device of the snapshot is changed, and getJSONObject(0) throws on an
        // empty array, so this must run after sharing has started on this device; 10 minutes
        // becomes 600 seconds.
        devices.getJSONObject(0).put("verified_sharing_seconds", minutes * 60);
        // commit writes synchronously, so the new snapshot is stored before the next clicks read
        // it.
        data.edit().putString("devices_snapshot", devices.toString()).commit();
    }

    @Test
    public void theTasksTabListsAchievements() {
        launch();
        register("+15550303", "Mei");
        Ui.click(screen(), "Tasks");
        Ui.waitFor(() -> Ui.find(screen(), "Hello, Panda Cloud") != null);
        // Only registration has happened, so the checks look for the account-creation item and a
        // full progress line.
        assertNotNull(Ui.find(screen(), "Create your Panda Cloud account"));
        assertNotNull(Ui.find(screen(), "Progress 100%"));
    }
}
