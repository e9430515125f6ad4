/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads.mediation;

import androidx.annotation.NonNull;

/** Told how a mediation adapter's start-up ended. */
public interface InitializationCompleteCallback {
    void onInitializationSucceeded();

    void onInitializationFailed(@NonNull String error);
}
