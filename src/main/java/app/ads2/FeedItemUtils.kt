/*
 * Extension helpers that step from an activity item to the item it refers to and that resolve an
 * item's embedded section to a user Section.
 */
package app.ads2

import flipboard.model.FeedItem
import flipboard.service.AppManager
import flipboard.service.Section

object FeedItemUtils {

    fun FeedItem.unwrapActivityItem(): FeedItem {
        if (isActivityItem()) {
            // Only one level is unwrapped, and an activity item with a null refersTo is returned
            // unchanged.
            refersTo?.let { return it }
        }
        return this
    }

    /**
     * Returns null when the item has no section; otherwise the user looks up or creates a section
     * from the section's id, feed type, title, service and original image URL.
     */
    fun FeedItem.toSection(): Section? {
        return section?.let { sourceSection ->
            AppManager.instance.user.getOrCreateSectionByTitle(
                sourceSection.remoteid,
                sourceSection.feedType,
                sourceSection.title,
                sourceSection.service,
                sourceSection.image?.originalURL,
                false
            )
        }
    }

    /** [toSection] for callers that pass the item as an argument. */
    @JvmName("sectionOf")
    fun toSection(item: FeedItem): Section? = item.toSection()
}
