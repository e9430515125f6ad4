/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose public API
 * no registry here serves. Only the members the app calls. It never fills from an ad network: every
 * request ends in a no-fill, so the app serves the ads that its own ad server (flint) answered.
 */
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

/** Controls the video of an ad and reports its playback to the lifecycle callbacks. */
public final class VideoController {
    private VideoLifecycleCallbacks callbacks;
    private boolean customControlsEnabled;
    private boolean muted = true;
    private boolean playing;

    public VideoController(boolean customControlsEnabled) {
        this.customControlsEnabled = customControlsEnabled;
    }

    public boolean isCustomControlsEnabled() {
        return customControlsEnabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute(boolean mute) {
        if (muted != mute) {
            muted = mute;
            if (callbacks != null) {
                callbacks.onVideoMute(mute);
            }
        }
    }

    /**
     * No video plays in this stub. play, pause, stop and mute only flip these flags and call the
     * callbacks at once, and onVideoStart is never called. The SDK instead drives the ad's player
     * and reports the player's own events.
     */
    public void play() {
        if (!playing) {
            playing = true;
            if (callbacks != null) {
                callbacks.onVideoPlay();
            }
        }
    }

    public void pause() {
        if (playing) {
            playing = false;
            if (callbacks != null) {
                callbacks.onVideoPause();
            }
        }
    }

    public void stop() {
        if (playing) {
            playing = false;
            if (callbacks != null) {
                callbacks.onVideoEnd();
            }
        }
    }

    @Nullable
    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() {
        return callbacks;
    }

    public void setVideoLifecycleCallbacks(@Nullable VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {
        }

        public void onVideoPlay() {
        }

        public void onVideoPause() {
        }

        public void onVideoEnd() {
        }

        public void onVideoMute(boolean muted) {
        }
    }
}
