/*
 * When a feed item's commentary changes, onCommentaryChanged posts to the main thread and there
 * asks the AttributionTablet given at construction to refresh its commentary.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class CommentaryObserver internal constructor(private val tablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.postToMain {
            refreshTablet(tablet)
        }
    }

    private fun refreshTablet(tablet: AttributionTablet) {
        tablet.refreshCommentary()
    }
}
