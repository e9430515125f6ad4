/*
 * Builds a measurement session around a WebView through OmidManager. Only Factory.create can
 * construct it, and it returns null while OmidManager is inactive.
 */
package ads.view

import android.webkit.WebView
import flipboard.ads.OmidManager
import com.iab.omid.library.flipboard.adsession.AdSession

class WebAdSession private constructor(
        adWebView: WebView
) : AdSessionBase() {
    override val adSession: AdSession = OmidManager.createWebAdSession(adWebView)

    companion object Factory {
        fun create(adWebView: WebView): WebAdSession? {
            return OmidManager.runSafe {
                if (OmidManager.isActive()) WebAdSession(adWebView) else null
            }
        }
    }
}
