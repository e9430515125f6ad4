/*
 * Holds a colour array and the shared share entry for section menus. colors holds colour resource
 * ids, not colour values, so each must be resolved against resources before drawing.
 */
package melsarix

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.FeedActionsHandler.share as shareSection
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Shared pieces of the magazine grids: the placeholder colours that tiles cycle through while
 * their image loads, and the menu entries every section tile offers.
 */
object SectionMenuHelper {
    /** Placeholder colours of the tiles, taken in turn by position. */
    val colors = intArrayOf(R.color.gray_light, R.color.gray_medium, R.color.gray_lightest, R.color.gray)

    /** Adds the entries common to every section's menu: sharing the section, when showShare. */
    fun addSectionMenuItems(
        menu: ContextMenuPopup,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showShare: Boolean = true
    ) {
        // When showShare is false this helper adds nothing to the menu.
        if (showShare) {
            menu.addItem(R.string.share_button) {
                // shareSection is FeedActionsHandler.share imported under another name. The same
                // section serves as both the nav params' section and the nav target.
                shareSection(SectionNavParams(activity, section, navFrom), NavTarget.SectionNavTarget(section))
            }
        }
    }
}
