package ads.view

import flipboard.ads.OmidManager
import z9.a_2
import z9.b_2

sealed class AdSessionBase {
    protected var started = false
    /**
     * Created on first use, so a session that never plays never builds a_2 from adSession.
     */
    protected val mediaSession: a_2 by lazy { a_2.a(adSession) }

    abstract val adSession: b_2

    /**
     * Every call goes through OmidManager.runSafe, whose result is returned as Unit?.
     */
    open fun startTracking(): Unit? {
        return OmidManager.runSafe {
            adSession.b()
        }
    }

    fun startPlayback(): Unit? {
        return OmidManager.runSafe {
            // Sent only on the first playback of the session
            if (!started) {
                mediaSession.c()
                started = true
            }
            mediaSession.b()
        }
    }

    fun finishTracking(): Unit? {
        return OmidManager.runSafe {
            adSession.d()
        }
    }
}
