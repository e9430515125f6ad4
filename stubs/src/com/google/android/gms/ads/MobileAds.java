/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import androidx.annotation.NonNull;

/** The SDK's entry point: start-up and the ad-unit debug menu. */
public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(@NonNull Context context) {
        // This stub only sets the flag and ignores the context, while the SDK starts its ad
        // networks and adapters here.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The real SDK opens its debug menu for the ad unit; with no ad network there is nothing to show. */
    public static void openDebugMenu(@NonNull Context context, @NonNull String adUnitId) {
        Log.i("MobileAds", "No ad network here; debug menu for ad unit " + adUnitId + " not shown");
    }

    @NonNull
    public static VersionInfo getVersion() {
        // This stub always gives 0.0.0, while the Mobile Ads SDK reports its own version.
        return new VersionInfo(0, 0, 0);
    }
}
