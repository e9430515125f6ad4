/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ad request: its content URL, the neighboring content URLs and its custom targeting. */
public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String contentUrl;
    private final List<String> neighboringContentUrls;
    protected final Bundle customTargeting;

    protected AdRequest(@Nullable String contentUrl, @NonNull List<String> neighboringContentUrls, @NonNull Bundle customTargeting) {
        this.contentUrl = contentUrl;
        this.neighboringContentUrls = Collections.unmodifiableList(new ArrayList<>(neighboringContentUrls));
        this.customTargeting = customTargeting;
    }

    @Nullable
    public String getContentUrl() {
        return contentUrl;
    }

    @NonNull
    public List<String> getNeighboringContentUrls() {
        return neighboringContentUrls;
    }

    @NonNull
    public Bundle getCustomTargeting() {
        return customTargeting;
    }

    public static class Builder {
        protected String contentUrl;
        protected final List<String> neighboringContentUrls = new ArrayList<>();
        protected final Bundle customTargeting = new Bundle();

        @NonNull
        public Builder setContentUrl(@NonNull String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        @NonNull
        public Builder setNeighboringContentUrls(@Nullable List<String> urls) {
            neighboringContentUrls.clear();
            if (urls != null) {
                neighboringContentUrls.addAll(urls);
            }
            return this;
        }

        @NonNull
        public AdRequest build() {
            return new AdRequest(contentUrl, neighboringContentUrls, customTargeting);
        }
    }
}
