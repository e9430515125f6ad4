/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

/**
 * A banner view of Ad Manager. A load reports a no-fill to its listener (on the main thread), since
 * no ad network is reachable here.
 */
public final class AdManagerAdView extends FrameLayout {
    private AdSize[] adSizes = new AdSize[0];
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdManagerAdView(@NonNull Context context) {
        super(context);
    }

    public AdManagerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Nullable
    public AdSize getAdSize() {
        return adSizes.length > 0 ? adSizes[0] : null;
    }

    @Nullable
    public AdSize[] getAdSizes() {
        return adSizes;
    }

    public void setAdSizes(@NonNull AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId == null ? "" : adUnitId;
    }

    public void setAdUnitId(@NonNull String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @NonNull
    public AdListener getAdListener() {
        if (adListener == null) {
            adListener = new AdListener() {
            };
        }
        return adListener;
    }

    public void setAdListener(@NonNull AdListener adListener) {
        this.adListener = adListener;
    }

    @Nullable
    public ResponseInfo getResponseInfo() {
        return null;
    }

    /**
     * The request argument is ignored and nothing goes over the network, unlike the SDK, which
     * loads and can fill. The destroyed flag and listener are read when the posted task runs, not
     * when loadAd is called.
     */
    public void loadAd(@NonNull AdManagerAdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null));
            }
        });
    }

    /**
     * Both are empty here, while in the SDK they pause and resume the banner's extra processing,
     * such as refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
