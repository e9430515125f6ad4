/*
 * Wraps the OM SDK for ad measurement. activate must run first, because it creates the partner
 * that both session builders use and records whether the SDK came up. createWebAdSession and
 * createNativeAdSession each build a viewable-impression session, register the ad view and return
 * the session; the native one also loads the bundled script and gathers verification resources.
 * injectOmid puts the same bundled script into ad HTML, and getDeviceVolume reports the music
 * volume as a fraction. runSafe sends SDK exceptions to the error callback that activate installs.
 */
package flipboard.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import flipboard.core.R
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.CreativeType
import com.iab.omid.library.flipboard.adsession.ImpressionType
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource

object OmidManager {
    /**
     * Because partner is lateinit, both session builders throw
     * UninitializedPropertyAccessException if activate has not run.
     */
    private lateinit var partner: Partner
    /**
     * The default handler drops errors until activate replaces it with the caller's handler.
     */
    var logToServer: ((throwable: Throwable, errorMessage: String?) -> Unit) = OmidManager::ignoreError
    private var omidActive = false
    private var isOmDemo = false

    /**
     * Volume 7 of a maximum of 15 gives about 0.467. A zero or negative volume or maximum gives 0,
     * and the result is capped at 1.
     */
    private fun volumeFraction(deviceVolume: Int, maxVolume: Int): Float {
        if (maxVolume > 0 && deviceVolume > 0) {
            return (deviceVolume.toFloat() / maxVolume).coerceAtMost(1f)
        }
        return 0f
    }

    // Reads the OM SDK script bundled as a raw resource; empty if it cannot be read.
    private fun loadOmidScript(context: Context): String {
        val javaScript = StringBuilder()
        try {
            context.resources.openRawResource(R.raw.omsdk_v1).use { inputStream ->
                val bufferedArray = ByteArray(inputStream.available())
                var ret = inputStream.read(bufferedArray)
                javaScript.append(String(bufferedArray, 0, ret))
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }
        return javaScript.toString()
    }

    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        return volumeFraction(deviceVolume, maxVolume)
    }

    @JvmStatic
    fun activate(
        application: Application,
        appVersion: String,
        isOmDemo: Boolean,
        logErrorMessage: ((throwable: Throwable, errorMessage: String?) -> Unit)
    ) {
        partner = Partner.createPartner("Flipboard", appVersion)
        com.iab.omid.library.flipboard.Omid.activate(application)
        com.iab.omid.library.flipboard.Omid.updateLastActivity()
        // The active state is read right after activation. A false result is reported through the
        // new handler, but the handler and the demo flag are still stored.
        omidActive = com.iab.omid.library.flipboard.Omid.isActive()
        logToServer = logErrorMessage
        if (!omidActive) {
            logErrorMessage(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }

        // This flag makes createNativeAdSession replace the caller's verification scripts with the
        // fixed demo entry.
        this.isOmDemo = isOmDemo
    }

    @Suppress("UNUSED_PARAMETER")
    private fun ignoreError(throwable: Throwable, errorMessage: String?) {
    }

    /**
     * Needs activate first for partner. It builds an HTML display session with natively owned
     * impressions and no media events owner, and passes null and an empty string for the optional
     * context arguments.
     */
    fun createWebAdSession(webView: WebView): AdSession {
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.HTML_DISPLAY,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            null,
            false
        )

        val adSessionContext = AdSessionContext.createHtmlAdSessionContext(
            partner,
            webView,
            null,
            ""
        )
        val adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
        adSession.registerAdView(webView)
        return adSession
    }

    @Throws(MalformedURLException::class)
    fun createNativeAdSession(
        nativeAdView: View,
        context: Context,
        scripts: List<VendorVerification>,
        isVideo: Boolean
    ): AdSession {
        // Video sessions get a native media events owner; display sessions pass null.
        val creativeType: CreativeType
        val mediaEventsOwner: Owner?
        if (isVideo) {
            creativeType = CreativeType.VIDEO
            mediaEventsOwner = Owner.NATIVE
        } else {
            creativeType = CreativeType.NATIVE_DISPLAY
            mediaEventsOwner = null
        }
        val isolateVerificationScripts: Boolean = false
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            creativeType,
            ImpressionType.VIEWABLE,
            Owner.NATIVE,
            mediaEventsOwner,
            isolateVerificationScripts
        )
        val javaScript = loadOmidScript(context)

        val verificationScriptResources = arrayListOf<VerificationScriptResource>()
        // In demo mode the scripts argument is ignored and a single fixed verification entry is
        // used instead.
        val list = if (isOmDemo) listOf(
            VendorVerification(
                null,
                "https://s3-us-west-2.amazonaws.com/updated-omsdk-files/compliance-js/omid-validation-verification-script-v1-FLIPBOARD-06222023.js",
                "iabtechlab.com-omid",
                "iabtechlab-Flipboard"
            )
        ) else scripts

        // Entries with a null url, or one that URLUtil rejects, are skipped without error. Entries
        // with no verification parameters are built without the vendor key or parameters.
        list.forEach { verificationParams ->
            val frameworkUrl = verificationParams.url
            if (frameworkUrl != null) {
                val urlString = frameworkUrl
                if (URLUtil.isValidUrl(urlString)) {
                    if (verificationParams.verificationParameters == null) {
                        val verificationScriptResource =
                            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                                URL(urlString)
                            )
                        verificationScriptResources.add(verificationScriptResource)
                    } else {
                        val verificationScriptResource =
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(
                                verificationParams.vendorKey,
                                URL(urlString),
                                verificationParams.verificationParameters
                            )
                        verificationScriptResources.add(verificationScriptResource)
                    }
                }
            }
        }

        // Uses the script text from loadOmidScript, which is empty if it could not be read, and
        // the filtered resource list, which may be empty.
        val adSessionContext: AdSessionContext = AdSessionContext.createNativeAdSessionContext(
            partner,
            javaScript,
            verificationScriptResources,
            null,
            ""
        )
        val adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
        adSession.registerAdView(nativeAdView)
        return adSession
    }

    fun injectOmid(context: Context, adHtml: String): String {
        // Uses the same bundled script as native sessions; if that script could not be read, an
        // empty string is injected.
        return com.iab.omid.library.flipboard.ScriptInjector.injectScriptContentIntoHtml(loadOmidScript(context), adHtml)
    }

    fun isActive(): Boolean {
        // Reflects the last activate call and is false until activate has run.
        return omidActive
    }

    /**
     * Runs one OM SDK call. The SDK throws on calls out of order (an impression before start, a
     * session after finish...); such an error is reported through logToServer and gives null
     * instead of reaching the ad view.
     */
    fun <T> runSafe(block: () -> T): T? {
        return try {
            block()
        } catch (e: Exception) {
            logToServer(e, e.message)
            null
        }
    }
}
