package flipboard.gui.section

import cd.h_2
import flipboard.service.Section

/**
 * Passes only LinkEvent section events, so every other event type is dropped.
 */
internal object LinkEntryFilter : h_2<Section.SectionEvent> {
    override fun test(it: Section.SectionEvent): Boolean {
        return it is Section.SectionEvent.LinkEvent
    }
}
