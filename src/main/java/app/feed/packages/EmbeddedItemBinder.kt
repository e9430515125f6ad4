/*
 * Gives the embedded box of a status row its long-press menu, or removes it when the row has none.
 */
package app.feed.packages

import android.view.View
import app.ads2.ActionHandler
import app.feed.data.FeedItem2
import flipboard.core.R
import flipboard.model.FeedItem

/**
 * Binds the actions of the item embedded in a status row (the box below the status text): a long
 * press on the box opens the embedded item's menu. Rows without an embedded item get no action.
 */
class EmbeddedItemBinder(itemView: View, private val actionHandler: ActionHandler) {
    private val embeddedContainer: View? = itemView.findViewById(R.id.package_item_status_embedded_container)

    fun bind(item: FeedItem2<FeedItem>?) {
        // Layouts without the embedded container are left untouched.
        val container = embeddedContainer ?: return
        if (item == null) {
            // Clearing both the listener and the long-clickable flag keeps a recycled row from
            // opening the previous item's menu.
            container.setOnLongClickListener(null)
            container.isLongClickable = false
            return
        }
        container.setOnLongClickListener { view ->
            actionHandler.showItemMenu(item.payload, view)
            true
        }
    }
}
