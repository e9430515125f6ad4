/*
 * Holds the view an action bar anchors to and whether it shows the like, flip and share actions;
 * the feed item variant also carries the item and hides every action unless asked.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ActionBarConfig(
    val anchorView: View,
    private val likeEnabled: Boolean,
    private val flipEnabled: Boolean,
    private val shareEnabled: Boolean,
) {
    val showLike: Boolean get() = likeEnabled
    val showFlip: Boolean get() = flipEnabled
    val showShare: Boolean get() = shareEnabled

    class FeedItemActionBarConfig(
        val item: FeedItem,
        anchorView: View,
        showLike: Boolean = false,
        showFlip: Boolean = false,
        showShare: Boolean = false,
    ) : ActionBarConfig(anchorView, showLike, showFlip, showShare)
}
