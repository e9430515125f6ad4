/*
 * Keeps screen-level section state in a ViewModel: the current section id, a ready flag and three
 * maps keyed by Section. The maps and the flag are exposed through SectionStateStore and change
 * only through that interface.
 */
package sections

import androidx.lifecycle.ViewModel
import app.ads2.SectionStateStore
import flipboard.gui.section.SectionUsageTracker
import flipboard.service.Section

/**
 * The state of a screen that shows sections (the reading history, for one): the usage tracker of
 * each section shown, and which section is current. It outlives configuration changes.
 */
class SectionsViewModel : ViewModel(), SectionStateStore {
    /**
     * Reads "unknown" until a section is set.
     */
    override var currentSectionId: String = "unknown"
    override var isStateReady = false
    override val sectionTitles = mutableMapOf<Section, String>()
    override val sectionFlags = mutableMapOf<Section, Boolean>()
    override val sectionViews = mutableMapOf<Section, SectionUsageTracker>()

    /**
     * The flag passed here is stored as isStateReady.
     */
    override fun setFlagged(flagged: Boolean) {
        isStateReady = flagged
    }
}
