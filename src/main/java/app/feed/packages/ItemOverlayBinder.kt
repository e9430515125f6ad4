package app.feed.packages

import android.view.View
import app.ads2.ActionHandler
import flipboard.model.FeedItem

/**
 * Binds the actions that lie over an item's view: a long press on [itemView] opens the item's
 * action sheet. A [tileLayout] (a tile that shows the item whole) opens the overflow sheet of the
 * item, with flip and like too when the tile sits in a package ([packageLayout]); other layouts
 * open the item menu.
 */
class ItemOverlayBinder(
    private val itemView: View,
    private val actionHandler: ActionHandler,
    private val tileLayout: Boolean = false,
    private val packageLayout: Boolean = false
) {
    /** The item of the latest bind, which the long press acts on. */
    private var item: FeedItem? = null

    init {
        itemView.setOnLongClickListener { view ->
            val boundItem = item ?: return@setOnLongClickListener false
            if (tileLayout) {
                actionHandler.showOverflowMenu(boundItem, view, packageLayout, packageLayout, true)
            } else {
                actionHandler.showItemMenu(boundItem, view)
            }
            true
        }
    }

    fun bind(item: FeedItem) {
        this.item = item
    }
}
