/*
 * Shared event subject; each TocSection posts itself here when its title changes.
 */
@file:JvmName("TocSectionKt")

package flipboard.model

import app.rx.EventSubject

val sectionTitleBus: EventSubject<TocSection> = EventSubject()
