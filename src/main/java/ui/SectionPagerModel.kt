/*
 * Gives section pages a shared model by mapping its questions onto the inherited
 * SectionStateStore: the nav origin from currentSectionId ("unknown" when unset), the trackers
 * from sectionViews, and the preselected flag from isStateReady and setFlagged; only the saved
 * positions must be supplied by the implementer.
 */
package ui

import app.ads2.SectionStateStore
import flipboard.gui.section.SectionUsageTracker
import flipboard.service.Section

/**
 * What the pages of a section screen keep across their views: the section state (usage trackers by
 * section), where the screen was opened from, the item each section's list was scrolled to, and
 * whether the preselected item (a package's cover story) was already opened.
 */
interface SectionPagerModel : SectionStateStore {

    /** Where the screen was opened from. */
    fun navFrom(): String = currentSectionId ?: "unknown"

    /** The usage tracker of each section shown. */
    fun viewTrackers(): MutableMap<Section, SectionUsageTracker> = sectionViews

    /** The id of the first visible item of each section's list, to restore the position from. */
    fun savedPositions(): MutableMap<Section, String?>

    fun hasOpenedPreselectedItem(): Boolean = isStateReady

    fun setOpenedPreselectedItem(opened: Boolean) = setFlagged(opened)
}
