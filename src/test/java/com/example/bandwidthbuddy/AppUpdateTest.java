/*
 * Runs with the server offering version 207 instead of ScreenTest's 206, so an update is offered
 * at launch. Checks the prompt and its notification, and that accepting opens a download link
 * under the server's base URL. A manual check from the Me tab must prompt again. A second test
 * shows that one AppUpdateChecker reports the offer on each call.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AppUpdateTest extends ScreenTest {

    @Override
    int latestVersion() {
        return 207;
    }

    @Test
    public void anOfferedUpdateShowsThePromptAndOpensTheDownloadPage() {
        launch();
        Ui.waitFor(() -> Ui.dialogShows("Update securely now"));
        assertTrue(Ui.shows(Ui.dialogView(), "1.0.107"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification accompanies the prompt.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        Ui.click(Ui.dialogView(), "Update securely now");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/downloads/panda-cloud-1.0.107.apk", browser.getDataString());
        assertTrue(Ui.dialogShows("Official download page opened"));

        Ui.click(Ui.dialogView(), "Remind me later");
        register("+15550701", "Mei");
        Ui.click(screen(), "Me");
        Ui.click(screen(), "Check for updates");
        Ui.waitFor(() -> Ui.dialogShows("Update securely now"));
    }

    @Test
    public void oneCheckerChecksAgain() {
        AppUpdateChecker checker = new AppUpdateChecker(server.baseUrl());
        AtomicInteger offers = new AtomicInteger();
        // Each call passes 206 as the current version, below the 207 offered; both calls must
        // report, so a checker does not drop a repeated offer.
        checker.check(206, info -> offers.incrementAndGet());
        Ui.waitFor(() -> offers.get() == 1);
        checker.check(206, info -> offers.incrementAndGet());
        Ui.waitFor(() -> offers.get() == 2);
    }
}
