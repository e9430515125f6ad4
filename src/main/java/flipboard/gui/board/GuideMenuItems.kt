package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.ContextMenuPopup
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The board and topic entries of [menu]: editing or personalizing [section]; see [addSectionMenuItems]. */
fun addBoardMenuItems(menu: ContextMenuPopup, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
    menu.addSectionMenuItems(activity, section, navMethod, navFrom, onSelect)

/** The magazine entries of [menu]: editing [section] when it is the user's own; see [addOwnerMenuItems]. */
fun addMagazineMenuItems(menu: ContextMenuPopup, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) =
    menu.addOwnerMenuItems(activity, section, navMethod, navFrom, onSelect)
