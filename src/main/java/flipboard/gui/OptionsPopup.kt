/*
 * Wraps a PopupMenu and keeps a parallel list of actions, matched to menu items by item id.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu

/**
 * A menu of plain options dropping down from [anchor]; each option runs its action when tapped.
 * Options show in the order they were added.
 */
class OptionsPopup(context: Context, anchor: View) {

    private val popupMenu = PopupMenu(context, anchor)
    private val actions = mutableListOf<() -> Unit>()

    fun addOption(titleResId: Int, action: () -> Unit) {
        // Item id and order are both the current list size, taken before appending. So the first
        // option gets id 0, and ids equal indexes into actions.
        popupMenu.menu.add(0, actions.size, actions.size, titleResId)
        actions += action
    }

    fun show() {
        // The listener is installed on every show and returns true to consume the click; an id
        // with no action does nothing.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            actions.getOrNull(menuItem.itemId)?.invoke()
            true
        }
        popupMenu.show()
    }
}
