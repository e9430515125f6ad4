/*
 * Builds the User-Agent value from the system agent, looked up once, plus ApiConfig's name and
 * version, read on each request.
 */
package api

import android.content.Context
import android.webkit.WebSettings
import okhttp3.Request

/**
 * Names the app to the server in the User-Agent header of FLAP requests: the system's web user
 * agent followed by the app's name and id, for example "Mozilla/5.0 (...) flipboard/5.1.2.4210".
 */
class ApiInterceptor(context: Context, private val apiConfig: ApiConfig) {

    /**
     * Keeps the application context, so holding this object does not hold on to the activity that
     * was passed in.
     */
    private val appContext: Context = context.applicationContext ?: context

    private val systemUserAgent: String? by lazy {
        try {
            WebSettings.getDefaultUserAgent(appContext)
        } catch (e: RuntimeException) {
            // No WebView on this device: the http agent of the runtime stands in.
            System.getProperty("http.agent")
        }
    }

    val userAgent: String
        get() {
            val appPart = "${apiConfig.appName}/${apiConfig.appVersion}"
            val system = systemUserAgent
            // With a null or empty system agent, the header is just "name/version" with no leading
            // space.
            return if (system.isNullOrEmpty()) appPart else "$system $appPart"
        }

    fun addUserAgent(request: Request.Builder): Request.Builder = request.header("User-Agent", userAgent)
}
