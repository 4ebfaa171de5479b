/*
 * Gives each subclass a server that starts before every test and stops after it, with the app's
 * base URL saved to point at it. Also provides launch and restart helpers and steps that walk
 * through registration, sign-in and sign-out. Subclasses override openingBalance and latestVersion
 * to change what the server starts with. The helpers read the activity field, so launch must run
 * first; publicId reads the value MainActivity stored.
 */
package com.example.bandwidthbuddy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.example.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity against a fresh stand-in server; helpers walk the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Used both for registration and by tests that sign in again.
     */
    static final String PASSWORD = "secret123";

    StandInServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** The opening Token balance the server gives each new account. */
    double openingBalance() {
        return 0;
    }

    /** The newest app version the server offers. */
    int latestVersion() {
        return 206;
    }

    @Before
    public void startServer() throws Exception {
        // The base URL is saved before any launch, so the activity reads it on start; tests that
        // want an on-device account overwrite it with an empty string first.
        server = StandInServer.start(0, openingBalance(), latestVersion());
        AppServiceConfig.saveBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idle runs pending main-thread work, so the first screen is drawn before a test looks at
        // it.
        Ui.idle();
        return activity;
    }

    /** Ends this activity and starts a new one, as a restart of the app does. */
    MainActivity restart() {
        // The old activity is taken down fully before a new one is built, so only stored state
        // carries over.
        controller.pause().stop().destroy();
        return launch();
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    boolean onMainScreen() {
        // Both tab labels must be present; the sign-in screen shows neither.
        return Ui.find(screen(), "Home") != null && Ui.find(screen(), "Me") != null;
    }

    /** Registers through the sign-in screen's dialog; the code comes from the server's log. */
    void register(String phone, String name) {
        fillRegistration(phone, name);
        AlertDialog dialog = Ui.dialog();
        // Cleared before asking for the code, so the wait sees this request's toast and not one
        // left from earlier.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.waitFor(() -> Ui.toast() != null && Ui.toast().startsWith("Code sent to"));
        // The dialog stays open after the code request, so the same dialog's positive button then
        // submits the form.
        Ui.input(Ui.dialogView(), "SMS code").setText(server.lastCode(phone));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(this::onMainScreen);
    }

    /** Registers with the server address left unreachable, so the account lives on this device. */
    void registerOnThisDevice(String phone, String name) {
        fillRegistration(phone, name);
        Ui.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // No code is asked for on this path; after this notice, the positive button creates the
        // account on the device.
        Ui.waitForToast("The account service is unreachable; an offline account will be created on this device.");
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(this::onMainScreen);
    }

    void fillRegistration(String phone, String name) {
        Ui.click(screen(), "Create account");
        View form = Ui.dialogView();
        Ui.input(form, "Phone number").setText(phone);
        Ui.input(form, "Password (8+ characters, letters and digits)").setText(PASSWORD);
        Ui.input(form, "Repeat password").setText(PASSWORD);
        Ui.input(form, "Nickname").setText(name);
        Ui.click(form, "I have read and agree to the Terms of Service and Privacy Policy");
    }

    void signIn(String account, String password) {
        activity.accountInput.setText(account);
        activity.passwordInput.setText(password);
        Ui.click(screen(), "Sign in");
    }

    void signOut() {
        Ui.click(screen(), "Me");
        Ui.click(screen(), "Sign out");
    }

    String publicId() {
        // Empty when nothing is stored, such as after a registration the server refused.
        return activity.getSharedPreferences(MainActivity.APP_STATE_PREFS, 0).getString(MainActivity.KEY_PUBLIC_ID, "");
    }
}
