/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads.nativead;

import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.ads.MediaContent;
import java.util.List;

/** A native ad of a custom format: named text and image assets. */
public interface NativeCustomFormatAd {
    @Nullable
    CharSequence getText(@NonNull String assetName);

    @Nullable
    NativeAd.Image getImage(@NonNull String assetName);

    @Nullable
    List<String> getAvailableAssetNames();

    @Nullable
    String getCustomFormatId();

    @Nullable
    MediaContent getMediaContent();

    @NonNull
    DisplayOpenMeasurement getDisplayOpenMeasurement();

    void performClick(@NonNull String assetName);

    void recordImpression();

    void destroy();

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(@NonNull NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(@NonNull NativeCustomFormatAd ad, @NonNull String assetName);
    }

    /** Open Measurement of a display custom-format ad: the view to measure, then start. */
    interface DisplayOpenMeasurement {
        void setView(@NonNull View view);

        boolean start();
    }
}
