/*
 * Builds MainActivity without starting a server or signing in, and checks that it opens on the
 * sign-in screen with its account and password hints and both of its buttons.
 */
package com.example.bandwidthbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsTheSignInScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();

        assertEquals("Phone or email", activity.accountInput.getHint().toString());
        assertEquals("Password", activity.passwordInput.getHint().toString());
        assertNotNull(Ui.find(root, "Sign in"));
        assertNotNull(Ui.find(root, "Create account"));
    }
}
