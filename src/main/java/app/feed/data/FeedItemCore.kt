/*
 * Holds the fields shared by the feed item classes built on it, wrapping the source model as
 * legacyItem of generic type T; inGroup simply reads back isInGroup.
 */
package app.feed.data

import app.feed.data.FeedItem2.ItemSize
import com.flipboard.data.models.ValidSectionLink

class FeedItemCore<T>(
    val id: String,
    val positionInFeed: Int?,
    val legacyItem: T,
    val captionItem: StatusItem<T>?,
    val isInGroup: Boolean,
    val service: String?,
    val dateCreated: Long?,
    val contentQuality: String,
    val displaySize: ItemSize?,
    val sourceDomain: String?,
    val moreStoriesSectionLink: ValidSectionLink?,
    val hasPaywall: Boolean,
) {
    val inGroup: Boolean
        get() = isInGroup
}
