package app.feed.packages

import app.feed.data.FeedItem2
import flipboard.model.FeedItem

/**
 * One recommended magazine of a recommendation card; [item] is the magazine's entry of the
 * recommendation group (a link to the magazine's section).
 */
class RecommendedSectionItem(override val item: FeedItem2<FeedItem>) : SectionItem
