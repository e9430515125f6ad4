/*
 * Converts history items to and from JSON text by serializing the wrapped legacy FeedItem and
 * validating it again on the way back.
 */
package viewhistory

import app.feed.data.FeedItem2
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * Stores a history item as the JSON of the feed item it was made from, and makes it again from
 * that JSON when the row is read.
 */
class HistoryConverters {
    fun fromValidItem(validItem: FeedItem2<FeedItem>): String = Json.toJson(validItem.legacyItem)

    /** Throws when the stored JSON no longer makes an item this app shows. */
    fun toValidItem(json: String): FeedItem2<FeedItem> {
        val feedItem: FeedItem = Json.fromStringAs(json, FeedItem::class.java)
        // A null from toValidItem(false) makes requireNotNull throw IllegalArgumentException with
        // this message.
        return requireNotNull(feedItem.toValidItem(false)) { "view history item is no longer valid" }
    }
}
