@file:JvmName("TocSectionKt")

package flipboard.model

import events.EventSubject

/**
 * Shared bus for every TocSection; each title change posts the section itself.
 */
val sectionTitleBus: EventSubject<TocSection> = EventSubject()
