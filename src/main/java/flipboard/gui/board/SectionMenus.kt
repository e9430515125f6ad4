/*
 * Context menu extensions that add section actions to a popup. The section variant adds exactly
 * one entry. Editable sections get a formatted edit item that opens section options, and all
 * others get a personalize item that opens the customize presenter and then navigates. The owner
 * variant adds an edit item only when the current user authored the magazine behind the section.
 * Each item runs onSelect before its own action.
 */
package flipboard.gui.board

import ads.reporting.BoardCreationNavigator
import ads.reporting.showMagazineMenu
import ads.reporting.SectionActions.showSectionOptions
import app.math.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

fun ContextMenuPopup.addSectionMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    if (section.isEditableSection()) {
        val s = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format),
                section.getTitle())
        addItem(s) {
            onSelect.invoke()
            showSectionOptions(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItem(R.string.magazine_menu_personalize) {
            onSelect.invoke()
            // The callback's result is passed unchanged to the post-creation navigator.
            BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom) { created ->
                BoardCreationNavigator.navigateAfterBoardCreated(flipboardActivity, section, navFrom, created)
            }
        }
    }
}

fun ContextMenuPopup.addOwnerMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) {
    // Looks up the user's magazine whose target matches the section's. A null result means no item
    // is added.
    val magazine: Magazine? = FlipboardManager.Companion.`INSTANCE`.getUser().findMagazineByTarget(section.getMeta().getMagazineTarget())
    if (magazine != null && FlipboardManager.Companion.`INSTANCE`.getUser().uid == magazine.author.userid) {
        val s = StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format),
                section.getTitle())
        addItem(s) {
            onSelect.invoke()
            showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}
