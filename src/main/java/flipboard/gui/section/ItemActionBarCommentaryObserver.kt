/*
 * Forwards commentary changes on a feed item to an ItemActionBar. The refresh is handed to
 * FlipboardManager.runOnMainThread, which then calls onItemChanged on the bar.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class ItemActionBarCommentaryObserver internal constructor(val itemActionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runOnMainThread { refreshItemActionBar(itemActionBar, item) }
    }

    companion object {
        private fun refreshItemActionBar(itemActionBar: ItemActionBar, item: FeedItem) {
            itemActionBar.onItemChanged(item)
        }
    }
}
