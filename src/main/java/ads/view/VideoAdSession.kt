/*
 * Extends the native session with video events. A MediaEvents object is made from the session at
 * construction, and each method forwards one playback event to it or to the base AdEvents through
 * OmidManager.runSafe. load shares the started flag with the base startPlayback, so whichever runs
 * first sends the loaded event and the other sends none. Instances come only from Factory.create,
 * which returns null when OmidManager is inactive.
 */
package ads.view

import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import com.iab.omid.library.flipboard.adsession.media.PlayerState
import com.iab.omid.library.flipboard.adsession.media.Position
import com.iab.omid.library.flipboard.adsession.media.VastProperties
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
     * adSession is already set here because the superclass initializer runs before this one. Each
     * event call uses ?., so it does nothing while this is null.
     */
    private var videoEvents: MediaEvents? = MediaEvents.createMediaEvents(adSession)

    override fun startTracking(): Unit? {
        return OmidManager.runSafe {
            super.startTracking()
        }
    }

    /**
     * Sends the same resume event as resume().
     */
    fun play(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.resume()
        }
    }

    fun resume(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.resume()
        }
    }

    fun load(autoPlay: Boolean): Unit? {
        return OmidManager.runSafe {
            // Reported only once per session
            if (!started) {
                // autoPlay goes into non-skippable VAST properties with a standalone position.
                val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, Position.STANDALONE)
                mediaSession.loaded(vastProperties)
                started = true
            }
        }
    }

    fun impressionOccurred(): Unit? {
        return OmidManager.runSafe {
            mediaSession.impressionOccurred()
        }
    }

    fun firstQuartile(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.firstQuartile()
        }
    }

    fun collapse(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.playerStateChange(PlayerState.COLLAPSED)
        }
    }

    fun expand(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.playerStateChange(PlayerState.EXPANDED)
        }
    }

    /**
     * Reports a skip, the same event that skip() sends.
     */
    fun close(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.skipped()
        }
    }

    fun setDurationAndVolume(duration: Float, volume: Float): Unit? {
        return OmidManager.runSafe {
            // Sends the media start event with the given duration and player volume.
            videoEvents?.start(duration, volume)
        }
    }

    fun complete(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.complete()
        }
    }

    fun midpoint(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.midpoint()
        }
    }

    fun thirdQuartile(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.thirdQuartile()
        }
    }

    fun pause(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.pause()
        }
    }

    /** The viewer skipped the ad. */
    fun skip(): Unit? {
        return OmidManager.runSafe {
            videoEvents?.skipped()
        }
    }

    companion object Factory {
        fun create(
                nativeAdView: View,
                adContext: Context,
                scripts: List<VendorVerification>
        ): VideoAdSession? {
            return OmidManager.runSafe {
                // The private constructor leaves this as the only way to build a session, and it
                // gives null when OmidManager is inactive.
                if (OmidManager.isActive()) VideoAdSession(nativeAdView, adContext, scripts) else null
            }
        }
    }

}
