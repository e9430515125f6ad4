/*
 * Keeps the toolbar's like icon in step with a feed item's liked state each time that item's
 * commentary changes.
 */
package flipboard.gui.actionbar

import flipboard.model.ConfigService
import flipboard.model.FeedItem

class CommentaryChangedListener internal constructor(
    private val toolbar: FLToolbar,
    private val service: ConfigService
) : FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(item: FeedItem) {
        val likeItem = toolbar.menu.findItem(FLToolbar.likeMenuId)
        // Nothing is updated when the menu has no like item.
        if (likeItem != null) {
            likeItem.icon = toolbar.getLikeIcon(service, item.isLiked)
        }
    }
}
