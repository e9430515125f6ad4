package ads.view

import flipboard.ads.OmidManager
import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

sealed class AdSessionBase {
    protected var started = false
    /**
     * Created on first use, so a session that never plays never builds AdEvents from adSession.
     */
    protected val mediaSession: AdEvents by lazy { AdEvents.createAdEvents(adSession) }

    abstract val adSession: AdSession

    /**
     * Every call goes through OmidManager.runSafe, whose result is returned as Unit?.
     */
    open fun startTracking(): Unit? {
        return OmidManager.runSafe {
            adSession.start()
        }
    }

    fun startPlayback(): Unit? {
        return OmidManager.runSafe {
            // Sent only on the first playback of the session
            if (!started) {
                mediaSession.loaded()
                started = true
            }
            mediaSession.impressionOccurred()
        }
    }

    fun finishTracking(): Unit? {
        return OmidManager.runSafe {
            adSession.finish()
        }
    }
}
