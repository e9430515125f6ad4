/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads.mediation.rtb;

import android.content.Context;
import androidx.annotation.NonNull;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import java.util.List;

/** A bidding mediation adapter: starts up, tells its versions and collects signals. */
public abstract class RtbAdapter {
    public abstract void initialize(@NonNull Context context, @NonNull InitializationCompleteCallback callback, @NonNull List<MediationConfiguration> configurations);

    @NonNull
    public abstract VersionInfo getVersionInfo();

    @NonNull
    public abstract VersionInfo getSDKVersionInfo();

    public abstract void collectSignals(@NonNull RtbSignalData signalData, @NonNull SignalCallbacks callbacks);
}
