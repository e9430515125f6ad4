/*
 * Wraps a native ad view in a measurement session. The adSession property is built by OmidManager
 * when the object is constructed. The Factory create method builds a session only while
 * OmidManager reports itself active.
 */
package ads.view

import android.content.Context
import android.view.View
import flipboard.ads.OmidManager
import flipboard.model.VendorVerification
import java.net.MalformedURLException
import com.iab.omid.library.flipboard.adsession.AdSession

open class NativeAdSession @Throws(MalformedURLException::class) constructor(
    nativeAdView: View,
    adContext: Context,
    scripts: List<VendorVerification>,
    isVideo: Boolean
) : AdSessionBase() {
    override val adSession: AdSession = OmidManager.createNativeAdSession(
        nativeAdView,
        adContext,
        scripts,
        isVideo
    )

    companion object Factory {
        fun create(
            nativeAdView: View,
            adContext: Context,
            scripts: List<VendorVerification>,
            isVideo: Boolean = false
        ): NativeAdSession? {
            return OmidManager.runSafe {
                // Yields null instead of constructing when OmidManager is inactive. isVideo
                // defaults to false; VideoAdSession passes true through its own constructor.
                if (OmidManager.isActive()) NativeAdSession(
                    nativeAdView,
                    adContext,
                    scripts,
                    isVideo
                ) else null
            }
        }
    }
}
