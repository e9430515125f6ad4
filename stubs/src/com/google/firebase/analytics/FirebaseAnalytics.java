/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here
 * serves. Only the members the app calls. There is no Firebase backend to upload to: each event is
 * checked against the SDK's naming rules and written to the log, as the SDK does in its debug
 * logging; events with names that the SDK would refuse are dropped, as the SDK drops them.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** The app's analytics events: one instance per process, from {@link #getInstance(Context)}. */
public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    /** The SDK's longest event name. */
    private static final int MAX_EVENT_NAME_LENGTH = 40;

    private static volatile FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalytics();
                }
            }
        }
        return instance;
    }

    /**
     * Logs the event {@code name} with its {@code params}, which may be null. Names must be 1 to 40
     * letters, digits or underscores, starting with a letter; others are dropped.
     */
    public void logEvent(String name, Bundle params) {
        if (!isValidEventName(name)) {
            Log.w(TAG, "Event name is invalid, event dropped: " + name);
            return;
        }
        Log.d(TAG, "Logging event: " + name + (params == null ? "" : ", params: " + params));
    }

    /**
     * Unlike the SDK, this check lets through names with reserved prefixes such as firebase_,
     * google_ or ga_, and reserved event names. Parameters are not checked at all.
     */
    private static boolean isValidEventName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_EVENT_NAME_LENGTH) {
            return false;
        }
        if (!Character.isLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_')) {
                return false;
            }
        }
        return true;
    }
}
