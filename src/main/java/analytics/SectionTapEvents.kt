/*
 * Builds, without submitting, a section tap event on top of the shared section event from
 * UsageEvents.
 */
package analytics

import app.usage.UsageEvents
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The usage event of a tap in [section] on the control [target] (e.g. "flip_compose"), about
 * [item] when the tap concerns one; the caller submits it.
 */
fun createSectionEvent(section: Section, item: FeedItem?, target: String): UsageEvent =
    UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap, section).apply {
        set(UsageEvent.CommonEventData.target_id, target)
        // With no item, the event has no item_id at all rather than an empty one.
        if (item != null) {
            set(UsageEvent.CommonEventData.item_id, item.id)
        }
    }
