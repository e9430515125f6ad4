/*
 * Builds a section usage event for the given action, with type "board" and method home_carousel,
 * and leaves submitting it to the caller.
 */
package app.ads2

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of boards (topic boards made from the home carousel's board creator).
 */
object BoardUsageEvents {
    fun create(action: UsageEvent.EventAction): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, "board")
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.home_carousel)
}
