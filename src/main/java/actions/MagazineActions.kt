/*
 * Two section helpers: opening a section's smart magazine through the ads.reporting function, and
 * logging a section view.
 */
package actions

import android.content.Context
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Opens the smart magazine behind [section], or the user's profile when there is none. */
fun Context.openSmartMagazine(section: Section) {
    ads.reporting.openSmartMagazine(this, section)
}

/** Records that the user chose to view this magazine. */
fun Section.submitSectionViewUsage() {
    // The event carries the section's id and content type, and each call submits exactly one
    // event.
    UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
        .set(UsageEvent.CommonEventData.section_id, sectionId)
        .set(UsageEvent.CommonEventData.type, contentType)
        .submit()
}
