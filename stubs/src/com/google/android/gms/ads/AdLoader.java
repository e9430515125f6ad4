/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the native, custom-format and banner ads that its builder asked for. No ad network is
 * reachable here, so a load reports a no-fill to the ad listener, on the main thread as the SDK does.
 */
public class AdLoader {
    private final String adUnitId;
    private final AdListener adListener;
    private boolean loading;

    AdLoader(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(@NonNull AdRequest adRequest) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (adListener != null) {
                adListener.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    public void loadAd(@NonNull AdManagerAdRequest adManagerAdRequest) {
        loadAd((AdRequest) adManagerAdRequest);
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private final List<String> customFormatIds = new ArrayList<>();
        private final List<AdSize> adManagerAdViewSizes = new ArrayList<>();
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;
        private AdManagerAdViewOptions adManagerAdViewOptions;

        public Builder(@NonNull Context context, @NonNull String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        @NonNull
        public Builder forCustomFormatAd(@NonNull String customFormatId,
                                         @NonNull NativeCustomFormatAd.OnCustomFormatAdLoadedListener loadedListener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customFormatIds.add(customFormatId);
            return this;
        }

        @NonNull
        public Builder forAdManagerAdView(@NonNull OnAdManagerAdViewLoadedListener listener, @NonNull AdSize... adSizes) {
            for (AdSize size : adSizes) {
                adManagerAdViewSizes.add(size);
            }
            return this;
        }

        @NonNull
        public Builder forNativeAd(@NonNull NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        @NonNull
        public Builder withAdListener(@NonNull AdListener listener) {
            this.adListener = listener;
            return this;
        }

        @NonNull
        public Builder withNativeAdOptions(@NonNull NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        @NonNull
        public Builder withAdManagerAdViewOptions(@NonNull AdManagerAdViewOptions options) {
            this.adManagerAdViewOptions = options;
            return this;
        }

        @NonNull
        public AdLoader build() {
            return new AdLoader(adUnitId, adListener);
        }
    }
}
