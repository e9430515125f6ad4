/*
 * Writes a follower count onto the section of each child of one feed item, taking the count from a
 * batch of commentary results matched by social id. It returns the same item, so it fits as a
 * mapping step in an RxJava chain.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Function
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

/** Copies the subscriber counts from the commentary results onto the sections of the item's children. */
internal class CommentaryFollowersMerger(private val item: FeedItem) : Function<CommentaryResult<FeedItem>, FeedItem> {
    override fun apply(results: CommentaryResult<FeedItem>): FeedItem {
        val items: List<FeedItem>? = item.items

        if (items != null) {
            for (commentaryItem in items) {
                val section = commentaryItem.section
                if (section != null) {
                    var loadedItem: CommentaryResult.Item<FeedItem>? = null
                    // Linear search for each child: the first result whose id equals the section's
                    // socialId wins, and later results with the same id are ignored.
                    for (resultitem in results.items) {
                        if (commentaryItem.section?.socialId == resultitem.id) {
                            loadedItem = resultitem
                            break
                        }
                    }
                    if (loadedItem != null) {
                        section.followers = loadedItem.subscribersCount
                    } else {
                        // Without a match, the section's current count is written back, falling
                        // back to 0.
                        section.followers = commentaryItem.section?.followers ?: 0
                    }
                }
            }
        }
        // The constructor's item is changed in place and returned, not a copy.
        return item
    }
}
