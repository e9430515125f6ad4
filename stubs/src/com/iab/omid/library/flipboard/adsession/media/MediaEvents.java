/*
 * Stand-in for the IAB Open Measurement SDK (omsdk-android, built in the app's namespace
 * com.iab.omid.library.flipboard), which no registry here serves. Only the members the app calls.
 * It keeps each session's state and checks the order of calls the way the SDK does; it has no
 * verification scripts to run, so nothing is measured or sent.
 */
package com.iab.omid.library.flipboard.adsession.media;

import com.iab.omid.library.flipboard.adsession.AdSession;

/** The playback events of a video ad's session; the app owns them. */
public final class MediaEvents {
    private final AdSession adSession;
    private float duration;
    private float volume;
    private PlayerState playerState = PlayerState.NORMAL;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        // Unlike the SDK, which throws when the session's configuration does not make NATIVE the
        // media events owner, this stub creates media events for any session that has not started
        // or finished.
        if (adSession.isStarted()) {
            throw new IllegalStateException("MediaEvents can not be created after the AdSession has started");
        }
        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
        return new MediaEvents(adSession);
    }

    private void check() {
        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
    }

    public void start(float duration, float mediaPlayerVolume) {
        if (duration <= 0f) {
            throw new IllegalArgumentException("Invalid Media duration");
        }
        checkVolume(mediaPlayerVolume);
        check();
        this.duration = duration;
        this.volume = mediaPlayerVolume;
    }

    public void firstQuartile() {
        check();
    }

    public void midpoint() {
        check();
    }

    public void thirdQuartile() {
        check();
    }

    public void complete() {
        check();
    }

    public void pause() {
        check();
    }

    public void resume() {
        check();
    }

    public void bufferStart() {
        check();
    }

    public void bufferFinish() {
        check();
    }

    public void skipped() {
        check();
    }

    public void volumeChange(float mediaPlayerVolume) {
        checkVolume(mediaPlayerVolume);
        check();
        this.volume = mediaPlayerVolume;
    }

    public void playerStateChange(PlayerState playerState) {
        if (playerState == null) {
            throw new IllegalArgumentException("PlayerState is null");
        }
        check();
        this.playerState = playerState;
    }
}
