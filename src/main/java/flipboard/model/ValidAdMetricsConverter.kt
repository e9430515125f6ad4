/*
 * Copies the tap_to_expand value of ad metrics into a TapToExpand.
 */
package flipboard.model

import app.feed.data.TapToExpand

fun AdMetricValues.toValidAdMetrics(): TapToExpand = TapToExpand(
    tap_to_expand
)
