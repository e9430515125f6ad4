/*
 * Packages a status item, with an optional content item, as a list row. The row's view type comes
 * from resolveItemStatus applied to the content item. When no content item is given, the status
 * item itself becomes the row's item. Text, links and the number label are copied out once for
 * binding.
 */
package app.feed.packages

import com.flipboard.data.models.ValidSectionLink
import app.feed.data.FeedItem2
import app.feed.data.FeedItem2.ItemSize
import app.feed.data.SectionItem
import app.feed.data.StatusItem
import flipboard.model.FeedItem
import flipboard.service.ConfigManager

class StatusPackage(
    val statusItem: StatusItem<FeedItem>,
    contentItem: FeedItem2<FeedItem>?,
    size: ItemSize,
    private val number: Int?,
    isInGroup: Boolean
) :
    ListItem<FeedItem2<FeedItem>>(
        size.resolveItemStatus(contentItem),
        contentItem ?: statusItem,
        isInGroup
    ) {

    val contentWrapper = contentItem?.let { FeedItemDisplayModel(it) }
    val statusText = statusItem.text
    /**
     * A number of 3 becomes "3."; a null number gives a null label.
     */
    val numberLabel: String? = number?.let { "$it." }
    val sectionLinks: List<ValidSectionLink> = statusItem.sectionLinks

    companion object {
        /**
         * Checks run in order. A compose type is returned only when the item is null or a
         * StatusItem, the config flag is on and its url equals "flipboard"; a null item always
         * fails this test. Next, SectionItem gets the section type. Last, size decides: Undefined
         * is replaced by SectionFeedAdapter.getDefaultSize(), and every size except Small maps to
         * medium. For example, Undefined with a Small default gives ITEM_STATUS_SMALL.
         */
        fun ItemSize.resolveItemStatus(item: FeedItem2<FeedItem>?): SectionFeedAdapter.Companion.ViewType {
            if (item == null || item is StatusItem) {
                if (ConfigManager.config.enableVenetiaNotes) {
                    val statusItem = item as? StatusItem
                    if (statusItem?.url == "flipboard") return SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_COMPOSE
                }
            }
            if (item is SectionItem) return SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SECTION

            val size = takeUnless { it == ItemSize.Undefined } ?: SectionFeedAdapter.getDefaultSize()

            return if (size != ItemSize.Small) SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_MEDIUM
            else SectionFeedAdapter.Companion.ViewType.ITEM_STATUS_SMALL
        }
    }
}
