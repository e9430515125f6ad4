/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.ads.AdRequest;
import java.util.ArrayList;
import java.util.List;

/** An Ad Manager request: an AdRequest with custom targeting and a publisher-provided id. */
public final class AdManagerAdRequest extends AdRequest {
    private final String publisherProvidedId;

    AdManagerAdRequest(String contentUrl, List<String> neighboringContentUrls, Bundle customTargeting, String publisherProvidedId) {
        super(contentUrl, neighboringContentUrls, customTargeting);
        this.publisherProvidedId = publisherProvidedId;
    }

    @Nullable
    public String getPublisherProvidedId() {
        return publisherProvidedId;
    }

    public static final class Builder extends AdRequest.Builder {
        private String publisherProvidedId;

        @NonNull
        public Builder addCustomTargeting(@NonNull String key, @NonNull String value) {
            customTargeting.putString(key, value);
            return this;
        }

        @NonNull
        public Builder addCustomTargeting(@NonNull String key, @NonNull List<String> values) {
            customTargeting.putStringArrayList(key, new ArrayList<>(values));
            return this;
        }

        @NonNull
        public Builder setPublisherProvidedId(@NonNull String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        @NonNull
        @Override
        public Builder setContentUrl(@NonNull String contentUrl) {
            super.setContentUrl(contentUrl);
            return this;
        }

        @NonNull
        @Override
        public Builder setNeighboringContentUrls(@Nullable List<String> urls) {
            super.setNeighboringContentUrls(urls);
            return this;
        }

        @NonNull
        @Override
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(contentUrl, neighboringContentUrls, customTargeting, publisherProvidedId);
        }
    }
}
