package ads.view

import A9.a_2
import A9.b_2
import A9.c_2
import A9.d_2
import android.content.Context
import android.view.View
import flipboard.ads.OmidManager
import flipboard.model.VendorVerification
import java.net.MalformedURLException

class VideoAdSession @Throws(MalformedURLException::class) private constructor(
        nativeAdView: View,
        adContext: Context,
        scripts: List<VendorVerification>
) : NativeAdSession(nativeAdView, adContext, scripts, true) {
    /**
     * Created during construction, after the parent has built adSession, so the parent's
     * initializer must run first.
     */
    private var videoEvents: a_2? = a_2.d(adSession)

    override fun startTracking(): Unit? {
        return OmidManager.runSafe {
            // Once tracking starts, videoEvents is cleared, so every video event method after this
            // call does nothing.
            videoEvents = null
            super.startTracking()
        }
    }

    fun play(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.a()
        }
    }

    fun resume(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.e()
        }
    }

    fun load(autoPlay: Boolean): Unit? {
        return OmidManager.runSafe {
            // Reported only once per session
            if (!started) {
                // The position is always STANDALONE; only autoPlay varies.
                val vastProperties = d_2.b(autoPlay, c_2.STANDALONE)
                mediaSession.d(vastProperties)
                started = true
            }
        }
    }

    fun impressionOccurred(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.f()
        }
    }

    fun firstQuartile(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.g()
        }
    }

    fun collapse(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.h(b_2.COLLAPSED)
        }
    }

    fun expand(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.h(b_2.EXPANDED)
        }
    }

    fun close(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.i()
        }
    }

    fun setDurationAndVolume(duration: Float, volume: Float): Unit? {
        return OmidManager.runSafe {
            videoEvents?.j(duration, volume)
        }
    }

    fun complete(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.k()
        }
    }

    companion object Factory {
        fun create(
                nativeAdView: View,
                adContext: Context,
                scripts: List<VendorVerification>
        ): VideoAdSession? {
            return OmidManager.runSafe {
                // The private constructor is reached only through this factory, which yields null
                // while OmidManager is inactive.
                if (OmidManager.isActive()) VideoAdSession(nativeAdView, adContext, scripts) else null
            }
        }
    }

}
