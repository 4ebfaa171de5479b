/*
 * Stand-in for Firebase's FirebaseApp (Firebase's Android SDK is not served by the registries
 * these machines reach). It keeps the one default app in this process; nothing is sent anywhere.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    /** Throws IllegalStateException while no default app has been initialized. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    /** Creates the default app once; later calls return the existing one. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // Repeat calls return the existing app; Firebase throws instead.
        if (defaultApp == null) {
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
