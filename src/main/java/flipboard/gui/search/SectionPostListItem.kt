package flipboard.gui.search

import flipboard.model.FeedItem
import flipboard.service.Section
import app.feed.data.ValidItem

/**
 * This item is given view type 9.
 */
class SectionPostListItem(val section: Section, val postItem: ValidItem<FeedItem>) : SearchListItem(9)
