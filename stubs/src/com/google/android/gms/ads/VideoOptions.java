/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads;

/** Options for the video of native ads. */
public final class VideoOptions {
    private final boolean customControlsRequested;
    private final boolean startMuted;

    VideoOptions(boolean customControlsRequested, boolean startMuted) {
        this.customControlsRequested = customControlsRequested;
        this.startMuted = startMuted;
    }

    public boolean getCustomControlsRequested() {
        return customControlsRequested;
    }

    public boolean getStartMuted() {
        return startMuted;
    }

    public static final class Builder {
        private boolean customControlsRequested;
        private boolean startMuted = true;

        public Builder setCustomControlsRequested(boolean customControlsRequested) {
            this.customControlsRequested = customControlsRequested;
            return this;
        }

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(customControlsRequested, startMuted);
        }
    }
}
