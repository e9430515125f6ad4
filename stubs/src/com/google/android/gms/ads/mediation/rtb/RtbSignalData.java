/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads.mediation.rtb;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;

/** What a bidding adapter is asked for signals with. */
public class RtbSignalData {
    private final Context context;
    private final Bundle networkExtras;

    public RtbSignalData(@NonNull Context context, @NonNull Bundle networkExtras) {
        this.context = context;
        this.networkExtras = networkExtras;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public Bundle getNetworkExtras() {
        return networkExtras;
    }
}
