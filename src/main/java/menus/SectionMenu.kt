/*
 * Appends share and delete entries to a section's overflow menu. Each entry is added only when its
 * flag allows it; delete also depends on the section's kind and ownership. Each entry's action
 * runs the caller's onSelect before it shares or deletes.
 */
package menus

import ads.reporting.deleteBoardWithDialog
import ads.reporting.deleteSectionDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.NavTarget
import flipboard.gui.section.SectionNavParams
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The entries every section's overflow menu offers, after the section-kind entries. */
object SectionMenu {

    /**
     * Adds sharing the section when [showShare], and, when [showDelete], deleting it if it is a
     * board or a magazine of the user's own. A chosen entry runs [onSelect] first.
     */
    fun addSectionItems(
        menu: ContextMenuPopup,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showShare: Boolean,
        showDelete: Boolean,
        onSelect: () -> Unit
    ) {
        if (showShare) {
            menu.addItem(R.string.share_button) {
                // onSelect runs before the action, so the caller's handling of the choice happens
                // before any share sheet or delete dialog appears.
                onSelect()
                FeedActionsHandler.share(SectionNavParams(activity, section, navFrom), NavTarget.SectionNavTarget(section))
            }
        }
        val user = FlipboardManager.instance.user
        // Delete is offered for any board. Any other section gets it only when the magazine named
        // by its magazine target is found among the user's magazines and that magazine's author
        // user id equals the user's uid.
        if (showDelete && (section.isBoard() || user.findMagazine(section.getMeta().magazineTarget)?.author?.userid == user.uid)) {
            menu.addItem(R.string.action_sheet_delete_section) {
                onSelect()
                // Boards and magazines are removed through different dialogs, and only the board
                // path passes the section's board id.
                if (section.isBoard()) {
                    deleteBoardWithDialog(section, activity, section.getBoardId(), navMethod, navFrom)
                } else {
                    deleteSectionDialog(activity, section, navMethod, navFrom)
                }
            }
        }
    }
}
