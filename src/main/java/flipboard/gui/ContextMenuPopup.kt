/*
 * Wraps a PopupMenu anchored to a view, where each added item is registered together with its own
 * click callback. Items are looked up by their MenuItem instance when clicked. Every item gets its
 * title as its content description.
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

class ContextMenuPopup(context: Context, anchor: View) {
    private val popupMenu: PopupMenu = PopupMenu(context, anchor).apply {
        // The map is declared below, but it is only read when an item is clicked, which happens
        // after construction. Returning false for an item with no handler leaves the click
        // unhandled.
        setOnMenuItemClickListener { item ->
            val handler = clickHandlers[item]
            handler?.invoke()
            handler != null
        }
    }
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    /**
     * A disabled item is still registered, but it cannot be clicked.
     */
    fun addItem(titleId: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        popupMenu.menu.add(titleId).apply {
            isEnabled = enabled
            MenuItemCompat.setContentDescription(this, title)
        }.also {
            clickHandlers[it] = clickHandler
        }
    }

    fun addItem(title: String, clickHandler: () -> Unit) {
        popupMenu.menu.add(title).apply {
            MenuItemCompat.setContentDescription(this, this.title)
        }.also {
            clickHandlers[it] = clickHandler
        }
    }

    /** Same as [addItem] with a title. */
    fun addTextItem(title: String, clickHandler: () -> Unit) = addItem(title, clickHandler)

    fun dismiss() {
        popupMenu.dismiss()
    }

    fun show() {
        popupMenu.show()
    }
}
