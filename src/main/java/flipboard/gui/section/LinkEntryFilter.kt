/*
 * Stateless predicate that keeps only link events from a stream of section events and drops every
 * other event subtype.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Predicate
import flipboard.service.Section

internal object LinkEntryFilter : Predicate<Section.SectionEvent> {
    override fun test(event: Section.SectionEvent): Boolean {
        return event is Section.SectionEvent.LinkEvent
    }
}
