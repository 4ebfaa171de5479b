/*
 * Covers the Home and Devices tabs after registration: the balance from an opening balance of
 * 1234, starting, pausing and stopping sharing, and the device list. Sharing asks for consent in a
 * dialog on the first start only. The device id in MainActivity's preferences and the device token
 * in SecureTokenStore show which device the server assigned. The last test starts sharing while
 * the server address points elsewhere, then checks that Sync now delivers those changes once the
 * address is restored.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

public class HomeAndDevicesTest extends ScreenTest {

    @Override
    double openingBalance() {
        return 1234;
    }

    /**
     * Only for the first start: once consent is recorded a start shows no dialog, and
     * startSharingWithConsentAlreadyGiven is used instead.
     */
    private void startSharingWithConsent() {
        Ui.click(screen(), "Start sharing");
        Ui.waitFor(() -> Ui.dialogShows("Sharing consent"));
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> Ui.find(screen(), "Sharing is running") != null);
    }

    private String deviceId() {
        // An empty string means no device has been stored yet.
        return activity.getSharedPreferences(MainActivity.APP_STATE_PREFS, 0).getString(MainActivity.KEY_DEVICE_ID, "");
    }

    @Test
    public void theHomeTabShowsTheLedgerBalance() {
        launch();
        register("+15550201", "Mei");
        // Waits for the balance to arrive, then checks that the available line shows the same
        // amount.
        Ui.waitFor(() -> Ui.find(screen(), "1234 Token") != null);
        assertNotNull(Ui.find(screen(), "Available 1234 Token"));
    }

    @Test
    public void sharingAsksForConsentFirstThenRunsAndPauses() {
        launch();
        register("+15550202", "Mei");
        startSharingWithConsent();
        // The prefixes dev_ and dt_ are what the server hands out; a device created without
        // reaching the server gets device_ instead, as the sync test checks.
        assertTrue(deviceId().startsWith("dev_"));
        assertTrue(new SecureTokenStore(activity).deviceToken().startsWith("dt_"));
        assertNotNull(Ui.find(screen(), "Pause sharing"));

        Ui.click(screen(), "Pause sharing");
        Ui.waitFor(() -> Ui.find(screen(), "Sharing paused") != null);
        // Consent is on record now: starting again asks nothing and reuses the device.
        String firstDevice = deviceId();
        Ui.click(screen(), "Start sharing");
        Ui.waitFor(() -> Ui.find(screen(), "Sharing is running") != null);
        assertFalse(Ui.dialogShows("Sharing consent"));
        assertEquals(firstDevice, deviceId());
    }

    @Test
    public void emergencyStopAndRevokedConsentStopSharing() {
        launch();
        register("+15550203", "Mei");
        startSharingWithConsent();
        Ui.click(screen(), "Emergency stop");
        // The button toggles: this press turns the stop on, and the next press turns it off again,
        // leaving sharing not started.
        Ui.waitFor(() -> Ui.find(screen(), "Emergency stop is on; sharing has stopped") != null);
        assertNotNull(Ui.find(screen(), "Start sharing"));

        Ui.click(screen(), "Emergency stop");
        Ui.waitFor(() -> Ui.find(screen(), "Sharing has not started") != null);
        startSharingWithConsentAlreadyGiven();
        Ui.click(screen(), "Revoke sharing consent");
        Ui.waitFor(() -> Ui.find(screen(), "Sharing consent revoked; sharing has stopped") != null);
        assertNotNull(Ui.find(screen(), "Start sharing"));
    }

    private void startSharingWithConsentAlreadyGiven() {
        Ui.click(screen(), "Start sharing");
        Ui.waitFor(() -> Ui.find(screen(), "Sharing is running") != null);
    }

    @Test
    public void theDevicesTabListsThisDevice() {
        launch();
        register("+15550204", "Mei");
        startSharingWithConsent();
        Ui.click(screen(), "Devices");
        Ui.waitFor(() -> Ui.shows(screen(), "Sharing · Verified sharing 0 min"));
    }

    @Test
    public void changesMadeOfflineAreSentBySyncOnceTheServerIsSet() {
        launch();
        register("+15550205", "Mei");
        // An address other than the test server's, so sharing starts without reaching it and the
        // device gets a local device_ id.
        setServerAddress("https://api.service-host.example");
        Ui.click(screen(), "Home");
        startSharingWithConsent();
        assertTrue(deviceId().startsWith("device_"));

        setServerAddress(server.baseUrl());
        Ui.click(screen(), "Sync now");
        // Zero pending and zero failed means every queued change was sent and accepted.
        Ui.waitFor(() -> Ui.find(screen(), "Pending 0 · Failed 0") != null);
        assertTrue(deviceId().startsWith("dev_"));
        // The server log confirms a sync for this account with no rejected items.
        assertTrue(server.log().stream().anyMatch(line -> line.matches("sync PD\\d{9}: \\d+ acknowledged, 0 rejected")));
        Ui.click(screen(), "Devices");
        Ui.waitFor(() -> Ui.shows(screen(), "Sharing · Verified sharing 0 min"));
    }

    private void setServerAddress(String address) {
        Ui.click(screen(), "Me");
        Ui.click(screen(), "Server address");
        Ui.input(Ui.dialogView(), "https://").setText(address);
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle lets the address save finish before the next click.
        Ui.idle();
    }
}
