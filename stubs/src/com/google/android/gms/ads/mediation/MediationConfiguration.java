/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import androidx.annotation.NonNull;

/** The server parameters of one mediation configuration. */
public class MediationConfiguration {
    private final Bundle serverParameters;

    public MediationConfiguration(@NonNull Bundle serverParameters) {
        this.serverParameters = serverParameters;
    }

    @NonNull
    public Bundle getServerParameters() {
        return serverParameters;
    }
}
