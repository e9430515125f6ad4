/*
 * Stand-in for the IAB Open Measurement SDK (omsdk-android, built in the app's namespace
 * com.iab.omid.library.flipboard), which no registry here serves. Only the members the app calls.
 * It keeps each session's state and checks the order of calls the way the SDK does; it has no
 * verification scripts to run, so nothing is measured or sent.
 */
package com.iab.omid.library.flipboard.adsession;

import android.view.View;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** One measured ad: the view it shows in, started once and finished once. */
public class AdSession {
    private static final List<AdSession> created = new ArrayList<>();
    final AdSessionConfiguration configuration;
    final AdSessionContext context;
    private WeakReference<View> adView = new WeakReference<>(null);
    boolean started;
    boolean finished;
    boolean impressionOccurred;
    boolean loaded;
    AdEvents adEvents;
    Object mediaEvents;

    AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.flipboard.Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        AdSession session = new AdSession(configuration, context);
        synchronized (created) {
            created.add(session);
        }
        return session;
    }

    /** The sessions made so far in this process, oldest first. */
    public static List<AdSession> sessions() {
        // This method is not part of the SDK's public AdSession. Every session created is kept
        // here, finished ones included, and callers get a copy of the list.
        synchronized (created) {
            return new ArrayList<>(created);
        }
    }

    public void registerAdView(View view) {
        if (finished) {
            return;
        }
        adView = new WeakReference<>(view);
    }

    public View getAdView() {
        return adView.get();
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
    }

    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        adView.clear();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    void checkActive() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    void checkStarted() {
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
    }
}
