/*
 * Describes one stored view-history row and builds it from a feed item. fromFeedItem keeps the
 * item only when conversion yields a ValidItem, SectionItem or VideoItem, returns null otherwise,
 * and stamps the current time in seconds. DIFF_CALLBACK lets the paging adapter match rows by id
 * and redraw them only when some field differs.
 */
package flipboard.history

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import app.feed.data.FeedItem2
import app.feed.data.SectionItem
import app.feed.data.ValidItem
import app.feed.data.VideoItem

data class ViewHistoryEntity(
    val id: String,
    val timeViewedSeconds: Long,
    val validItem: FeedItem2<FeedItem>,
    val title: String?,
    val publisherName: String?,
    val domainName: String?,
    val type: String
) {
    companion object {
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            val validItem = feedItem.toValidItem(false)?.let { item ->
                when (item) {
                    is ValidItem, is SectionItem, is VideoItem -> item
                    else -> null
                }
            }
            
            // title takes getItemSource's result (the item's own title) and publisherName takes
            // getItemUrl's (author link title, else source domain, else empty). The time is whole
            // seconds, so 1_234_567 ms becomes 1_234.
            return validItem?.let { item ->
                ViewHistoryEntity(
                    id = item.core.id,
                    timeViewedSeconds = System.currentTimeMillis() / 1000,
                    validItem = item,
                    title = ViewHistoryHelper.getItemSource(item),
                    publisherName = ViewHistoryHelper.getItemUrl(item),
                    domainName = item.sourceDomain,
                    type = item.type
                )
            }
        }
        
        val DIFF_CALLBACK: DiffUtil.ItemCallback<ViewHistoryEntity> = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {
            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                // Id comparison: entities with the same id loaded by separate queries count as
                // the same item.
                return oldItem.id == newItem.id
            }
            
            override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                // Data-class equality compares all seven fields, including validItem by its own
                // equals.
                return oldItem == newItem
            }
        }
    }
}
