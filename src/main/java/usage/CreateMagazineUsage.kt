/*
 * Reports the entry into the magazine-making screen as one enter event in the magazine category.
 */
package usage

import flipboard.toolbox.usage.UsageEvent

/** Usage events of the screen that makes a magazine or board. */
object CreateMagazineUsage {

    /**
     * The screen was opened from [navFrom], for the section [sectionId] and the topic
     * [rootTopicId] when it was opened from one.
     */
    @JvmStatic
    fun trackEnter(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        // The topic id travels as target_id; each argument is passed to set as given, and the
        // event is submitted at once.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.target_id, rootTopicId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
