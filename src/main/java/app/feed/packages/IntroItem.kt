/*
 * Wraps a status item as an intro row, copying its text plus the author section link and that
 * link's title and description. All author fields are null when the status has no link.
 */
package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.feed.data.StatusItem
import flipboard.model.FeedItem

class IntroItem(item: StatusItem<FeedItem>) : ListItem<StatusItem<FeedItem>>(ViewType.ITEM_INTRO, item, false) {
    val title = item.text
    val authorName = item.authorSectionLink?.title
    val authorDescription = item.authorSectionLink?.description
    val sectionLink = item.authorSectionLink
}
