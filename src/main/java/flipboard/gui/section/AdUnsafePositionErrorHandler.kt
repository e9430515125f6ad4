/*
 * Error consumer that, when the held ad has an ad_unsafe_position metric, reports it through
 * AdManager.trackAdMetric; otherwise it does nothing.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer

import flipboard.service.AdManager

internal class AdUnsafePositionErrorHandler(private val adHolder: AdManager.AdHolder) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        val metricValues = adHolder.ad.metricValues
        metricValues?.ad_unsafe_position?.let {
            AdManager.trackAdMetric(it, adHolder.ad, false, false)
        }
    }
}
