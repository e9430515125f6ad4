/*
 * Contract for per-section titles, flags and usage trackers keyed by Section, plus readiness and
 * the current section id.
 */
package app.ads2

import flipboard.gui.section.SectionUsageTracker
import flipboard.service.Section

interface SectionStateStore {
    val sectionTitles: MutableMap<Section, String>
    val sectionFlags: MutableMap<Section, Boolean>
    val sectionViews: MutableMap<Section, SectionUsageTracker>
    fun setFlagged(flagged: Boolean)
    val isStateReady: Boolean
    val currentSectionId: String?
}
