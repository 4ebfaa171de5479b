/*
 * Supplies the default FirebaseApp and creates it on first use. get returns null when isConfigured
 * reports false. Otherwise it returns the existing default instance, and only when getInstance
 * throws IllegalStateException does it initialize one from the application context with the
 * options built here.
 */
package com.example.bandwidthbuddy;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/** Lazily initializes Firebase. */
final class FirebaseBootstrap {

    private FirebaseBootstrap() {
    }

    static FirebaseApp get(Context context) {
        if (!isConfigured()) return null;
        // The application context keeps a process-wide app from holding on to an Activity.
        Context appContext = context.getApplicationContext();
        try {
            return FirebaseApp.getInstance();
        } catch (IllegalStateException missing) {
            return FirebaseApp.initializeApp(appContext, new FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_FIREBASE_GCM_SENDER_ID")
                    .build());
        }
    }

    /**
     * Each of the four option values must be non-blank for get to go ahead.
     */
    static boolean isConfigured() {
        return !"YOUR_FIREBASE_APPLICATION_ID".trim().isEmpty()
                && !"YOUR_FIREBASE_API_KEY".trim().isEmpty()
                && !"YOUR_FIREBASE_PROJECT_ID".trim().isEmpty()
                && !"YOUR_FIREBASE_GCM_SENDER_ID".trim().isEmpty();
    }
}
