/*
 * Maps each profile page to its flipper index, metric key and usage action. index must match the
 * child order in the flipper.
 */
package ads.reporting

import flipboard.toolbox.usage.UsageEvent

/**
 * The content pages of the profile: the magazine grid and the storyboards. index is the page's
 * child position in the profile's view flipper, metricType the metric of the bar that opens it,
 * usageType the event logged when the user switches to it.
 */
enum class UsageTab(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    STORYBOARDS(1, "packageCount", UsageEvent.EventAction.tap_storyboards)
}
