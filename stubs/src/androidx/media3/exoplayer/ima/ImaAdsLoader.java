/*
 * Stand-in for Media3's IMA extension (androidx.media3:media3-exoplayer-ima), which no registry here
 * serves. Only the members the app calls. It fetches no VAST ads: each ad request ends at once in a
 * "no ads" error, reported to the app's AdErrorListener and to the player as an ad load error with an
 * ad playback state without ad groups, so the player goes straight on to the content.
 */
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import java.io.IOException;

/** An {@link AdsLoader} for VAST ad tags, set up through its {@link Builder}. */
public final class ImaAdsLoader implements AdsLoader {

    /** Collects the loader's settings and listeners. */
    public static final class Builder {
        private final Context context;
        @Nullable private ImaSdkSettings imaSdkSettings;
        /**
         * The listener is kept but never receives an event in this stub; the real loader forwards
         * the IMA SDK's ad events to it.
         */
        @Nullable private AdEvent.AdEventListener adEventListener;
        @Nullable private AdErrorEvent.AdErrorListener adErrorListener;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = imaSdkSettings;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(context, imaSdkSettings, adEventListener, adErrorListener);
        }
    }

    private final Context context;
    @Nullable private final ImaSdkSettings imaSdkSettings;
    @Nullable private final AdEvent.AdEventListener adEventListener;
    @Nullable private final AdErrorEvent.AdErrorListener adErrorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable private Player player;
    private boolean released;

    private ImaAdsLoader(Context context, @Nullable ImaSdkSettings imaSdkSettings,
                         @Nullable AdEvent.AdEventListener adEventListener,
                         @Nullable AdErrorEvent.AdErrorListener adErrorListener) {
        this.context = context;
        this.imaSdkSettings = imaSdkSettings;
        this.adEventListener = adEventListener;
        this.adErrorListener = adErrorListener;
    }

    /** The player that plays the ads and the content; null detaches it. */
    @Override
    public void setPlayer(@Nullable Player player) {
        this.player = player;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    @Override
    public void release() {
        released = true;
        player = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The content types are ignored here; the real loader turns them into the ad media MIME types
     * it passes to the IMA SDK.
     */
    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    /**
     * Starts the ad request of [adTagDataSpec]: it ends in "no ads", after which the content
     * plays.
     */
    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        // Unlike the real loader, this stub does not check that setPlayer was called before start.
        if (released) {
            return;
        }
        handler.post(() -> {
            if (released) {
                return;
            }
            final AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_EMPTY_RESPONSE,
                    "No ads for " + adTagDataSpec.uri);
            if (adErrorListener != null) {
                adErrorListener.onAdError(new AdErrorEvent() {
                    @Override
                    public AdError getError() {
                        return error;
                    }

                    @Override
                    public Object getUserRequestContext() {
                        return adsId;
                    }
                });
            }
            eventListener.onAdLoadError(AdsMediaSource.AdLoadException.createForAllAds(error), adTagDataSpec);
            eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
        });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
    }
}
