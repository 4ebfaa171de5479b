package com.example.bandwidthbuddy;

import android.content.Context;

/** Identifies this install to the services; the id is the one AppDataStore keeps. */
final class PushRegistrationManager {

    private PushRegistrationManager() {
    }

    /**
     * Goes through the application context, so no caller's activity reaches AppDataStore.
     */
    static String installationId(Context context) {
        return new AppDataStore(context.getApplicationContext()).installationId();
    }
}
