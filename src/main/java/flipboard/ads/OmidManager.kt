package flipboard.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import z9.b_2
import z9.c_2
import z9.d_2
import z9.f_2
import z9.i_2
import z9.k_2
import z9.l_2
import z9.m_2

/**
 * Holds the single OM partner and activation state used for every ad session.
 */
object OmidManager {
    /**
     * Set only in activate(); creating a session before then throws an uninitialized property
     * error.
     */
    private lateinit var partner: l_2
    /**
     * Errors are dropped until activate() supplies a real logger.
     */
    var logToServer: ((throwable: Throwable, errorMessage: String?) -> Unit) = OmidManager::ignoreError
    private var omidActive = false
    private var isOmDemo = false

    /**
     * Returns the volume as a fraction from 0 to 1, e.g. 7 of 15 gives about 0.47; zero or a
     * negative max gives 0 rather than dividing by zero.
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
                // read() may return fewer bytes than available(); only the bytes read are turned
                // into text.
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
        partner = l_2.a("Flipboard", appVersion)
        y9.a_2.a(application)
        y9.a_2.c()
        // Sessions still get created when this is false; the flag is only reported through
        // isActive() and the logger.
        omidActive = y9.a_2.b()
        logToServer = logErrorMessage
        // Incompatible versions are reported without a message, only the exception.
        if (!omidActive) {
            logErrorMessage(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }

        this.isOmDemo = isOmDemo
    }

    @Suppress("UNUSED_PARAMETER")
    private fun ignoreError(throwable: Throwable, errorMessage: String?) {
    }

    fun createWebAdSession(webView: WebView): b_2 {
        val adSessionConfiguration = c_2.a(
            f_2.HTML_DISPLAY,
            i_2.VIEWABLE,
            k_2.NATIVE,
            null,
            false
        )

        val adSessionContext = d_2.a(
            partner,
            webView,
            null,
            ""
        )
        val adSession = b_2.a(adSessionConfiguration, adSessionContext)
        adSession.c(webView)
        return adSession
    }

    @Throws(MalformedURLException::class)
    fun createNativeAdSession(
        nativeAdView: View,
        context: Context,
        scripts: List<VendorVerification>,
        isVideo: Boolean
    ): b_2 {
        val creativeType: f_2
        val mediaEventsOwner: k_2?
        if (isVideo) {
            creativeType = f_2.VIDEO
            mediaEventsOwner = k_2.NATIVE
        } else {
            creativeType = f_2.NATIVE_DISPLAY
            mediaEventsOwner = null
        }
        val isolateVerificationScripts: Boolean = false
        val adSessionConfiguration = c_2.a(
            creativeType,
            i_2.VIEWABLE,
            k_2.NATIVE,
            mediaEventsOwner,
            isolateVerificationScripts
        )
        val javaScript = loadOmidScript(context)

        val verificationScriptResources = arrayListOf<m_2>()
        // In demo mode the given vendor scripts are replaced by one fixed validation script.
        val list = if (isOmDemo) listOf(
            VendorVerification(
                null,
                "https://s3-us-west-2.amazonaws.com/updated-omsdk-files/compliance-js/omid-validation-verification-script-v1-FLIPBOARD-06222023.js",
                "iabtechlab.com-omid",
                "iabtechlab-Flipboard"
            )
        ) else scripts

        list.forEach { verificationParams ->
            val frameworkUrl = verificationParams.url
            // Entries with no URL or an invalid URL are skipped silently rather than failing the
            // session.
            if (frameworkUrl != null) {
                val urlString = frameworkUrl
                if (URLUtil.isValidUrl(urlString)) {
                    // Without verification parameters the resource is made from the URL alone,
                    // without the vendor key.
                    if (verificationParams.verificationParameters == null) {
                        val verificationScriptResource =
                            m_2.b(
                                URL(urlString)
                            )
                        verificationScriptResources.add(verificationScriptResource)
                    } else {
                        val verificationScriptResource =
                            m_2.a(
                                verificationParams.vendorKey,
                                URL(urlString),
                                verificationParams.verificationParameters
                            )
                        verificationScriptResources.add(verificationScriptResource)
                    }
                }
            }
        }

        val adSessionContext: d_2 = d_2.b(
            partner,
            javaScript,
            verificationScriptResources,
            null,
            ""
        )
        val adSession = b_2.a(adSessionConfiguration, adSessionContext)
        // Registers the view to be measured.
        adSession.c(nativeAdView)
        return adSession
    }

    fun injectOmid(context: Context, adHtml: String): String {
        // Returns the ad HTML with the OM script added; an unreadable script resource gives an
        // empty string.
        return y9.b_2.a(loadOmidScript(context), adHtml)
    }

    fun isActive(): Boolean {
        return omidActive
    }
}
