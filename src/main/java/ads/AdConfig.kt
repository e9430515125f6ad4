/*
 * Per-feed ad settings. The query config is handed on as given, while the ad prep distance is
 * worked out on each call.
 */
package ads

import ads.reporting.AdHelper
import app.ads.AdQueryConfig

/**
 * How a feed asks for ads: the sizes and formats an ad query may fill ([queryConfig]), and how many
 * items ahead of the last one seen the next ad is requested ([adPrep], by default the server's
 * "ad prep" for scrolling feeds, which the internal settings may override).
 */
class AdConfig(
    val queryConfig: AdQueryConfig = AdQueryConfig(),
    private val adPrepOverride: Int? = null
) {
    /**
     * A non-null override wins, even 0. Otherwise AdHelper is asked on every call, and the result
     * is not stored.
     */
    fun adPrep(): Int = adPrepOverride ?: AdHelper.getAdPrepNgl()
}
