package app.feed.packages

import android.view.View
import app.ads2.ActionHandler
import app.feed.data.StatusItem
import app.feed.data.ValidItem
import app.feed.data.VideoItem
import flipboard.model.FeedItem

/**
 * Binds the text that a feed row reads out for accessibility ([View.getContentDescription] of
 * [itemView]): the text of a status ([isStatus] rows), else the title of its item. Without
 * [enableHashtags] the hashtag signs are dropped so that the tags read as words. A long press on
 * the row opens the item's menu through [actionHandler].
 */
class ItemTextBinder(
    private val itemView: View,
    private val actionHandler: ActionHandler,
    private val isStatus: Boolean = false,
    private val enableHashtags: Boolean = true
) {
    fun bind(listItem: ListItem<*>) {
        val item = listItem.item
        val text: String? = when {
            isStatus && listItem is StatusPackage -> listItem.statusText
            item is StatusItem<*> -> item.text
            item is ValidItem<*> -> item.title
            item is VideoItem<*> -> item.title
            else -> null
        }
        itemView.contentDescription = if (enableHashtags) text else text?.replace(HASHTAG_SIGN, "")
        val payload = item.legacyItem as? FeedItem
        if (payload != null) {
            itemView.setOnLongClickListener { view ->
                actionHandler.showItemMenu(payload, view)
                true
            }
        } else {
            itemView.setOnLongClickListener(null)
        }
    }

    companion object {
        /** A hash sign that starts a tag. */
        private val HASHTAG_SIGN = Regex("#(?=\\w)")
    }
}
