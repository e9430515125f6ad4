/*
 * Stand-in for the IAB Open Measurement SDK (omsdk-android, built in the app's namespace
 * com.iab.omid.library.flipboard), which no registry here serves. Only the members the app calls.
 * It keeps each session's state and checks the order of calls the way the SDK does; it has no
 * verification scripts to run, so nothing is measured or sent.
 */
package com.iab.omid.library.flipboard;

import android.content.Context;

/** Activation of the SDK for the app. */
public final class Omid {
    private static boolean active;
    private static long lastActivity;

    private Omid() {
    }

    public static void activate(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static void updateLastActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * A fixed string here, where the SDK reports the version it was built as.
     */
    public static String getVersion() {
        return "1.4.12-flipboard";
    }
}
