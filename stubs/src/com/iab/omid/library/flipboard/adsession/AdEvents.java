/*
 * Stand-in for the IAB Open Measurement SDK (omsdk-android, built in the app's namespace
 * com.iab.omid.library.flipboard), which no registry here serves. Only the members the app calls.
 * It keeps each session's state and checks the order of calls the way the SDK does; it has no
 * verification scripts to run, so nothing is measured or sent.
 */
package com.iab.omid.library.flipboard.adsession;

import com.iab.omid.library.flipboard.adsession.media.VastProperties;

/** The impression and loaded events of a session; the app owns the impression. */
public final class AdEvents {
    private final AdSession adSession;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (adSession.adEvents != null) {
            throw new IllegalStateException("AdEvents already exists for AdSession");
        }
        adSession.checkActive();
        AdEvents events = new AdEvents(adSession);
        adSession.adEvents = events;
        return events;
    }

    public void impressionOccurred() {
        adSession.checkActive();
        if (!adSession.configuration.isNativeImpressionOwner()) {
            throw new IllegalStateException("Impression event is not owned by this AdSession");
        }
        adSession.checkStarted();
        if (adSession.impressionOccurred) {
            throw new IllegalStateException("Impression event can only be sent once");
        }
        adSession.impressionOccurred = true;
    }

    public void loaded() {
        adSession.checkActive();
        adSession.checkStarted();
        if (adSession.loaded) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }
        adSession.loaded = true;
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        loaded();
    }
}
