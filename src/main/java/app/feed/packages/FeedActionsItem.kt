/*
 * Feed-actions row item that only records whether it belongs to an edition.
 */
package app.feed.packages

class FeedActionsItem(
    private val edition: Boolean = false
) : PackageItem(
    SectionFeedAdapter.Companion.ViewType.FEED_ACTIONS,
    false,
    true,
    false
) {
    fun isEdition(): Boolean = edition
}
