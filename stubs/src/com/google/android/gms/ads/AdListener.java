/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/** Callbacks of an ad's life; each does nothing unless overridden. */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
