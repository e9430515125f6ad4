package app.feed.packages

import android.view.View
import android.widget.TextView
import app.ads2.ActionHandler
import app.feed.data.FeedItem2
import flipboard.core.R
import flipboard.model.FeedItem

/**
 * Binds the header of a video row, its title ([R.id.package_item_video_title]): a tap on the title
 * opens the item and a long press opens its overflow sheet (flip, like, share).
 */
class HeaderPresenter(itemView: View, private val actionHandler: ActionHandler) {
    private val titleView: TextView? = itemView.findViewById(R.id.package_item_video_title)

    fun bind(item: FeedItem2<FeedItem>) {
        val title = titleView ?: return
        title.setOnClickListener { view -> actionHandler.onItemClicked(item, view, "layout") }
        title.setOnLongClickListener { view ->
            actionHandler.showOverflowMenu(item.payload, view, true, true, true)
            true
        }
    }
}
