package api

import android.content.Context
import app.math.DisplayUtils

/**
 * The User-Agent of the app's requests: the web view's agent followed by "Flipboard/<version>"
 * (and ", Android" when the agent does not say so).
 */
class ApiInterceptor(private val context: Context, private val apiConfig: ApiConfig) {
    val userAgent: String?
        get() = DisplayUtils.getUserAgentPair(context).first?.let {
            val agent = "$it Flipboard/${apiConfig.ver}"
            if (agent.contains("Android")) agent else "$agent, Android"
        }
}
