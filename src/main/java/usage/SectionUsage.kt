/*
 * Builds the section's usage events through UsageEvents.createSectionEvent: a tap event returned
 * to the caller to finish and submit, and an ad placement event filled and submitted here.
 */
package usage

import app.usage.UsageEvents
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * A tap on [target] in [section] (on [item] when the tap was on one); the caller submits it.
 */
fun createTapEvent(section: Section, item: FeedItem?, target: String): UsageEvent =
    UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap, section).apply {
        set(UsageEvent.CommonEventData.target_id, target)
        // A tap on the section itself, with no item, leaves item_id unset.
        if (item != null) {
            set(UsageEvent.CommonEventData.item_id, item.id)
        }
    }

/**
 * Reports where a scrolling feed placed [ad]: the feed index it landed at
 * ([placementPageIndex]), the index the ad server asked for ([startPageIndex]) and how many
 * items past the required spacing it went ([placementPageDrift]).
 */
fun submitAdPlacementEvent(
    section: Section,
    placementPageIndex: Int,
    startPageIndex: Int,
    placementPageDrift: Int,
    ad: Ad
) {
    // The requested index and the drift have no CommonEventData keys, so they are set under plain
    // string names; unlike createTapEvent, this event is submitted here.
    UsageEvents.createSectionEvent(UsageEvent.EventCategory.ad, UsageEvent.EventAction.ad_placement, section).apply {
        set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
        set(UsageEvent.CommonEventData.type, ad.ad_type)
        set(UsageEvent.CommonEventData.page_num, placementPageIndex)
        set("start_page_num", startPageIndex)
        set("page_drift", placementPageDrift)
    }.submit()
}
