package app.feed.data

/**
 * Items that have a link to open as well as a source.
 */
sealed class LinkItem<T>(
    displayType: String,
    core: FeedItemCore<T>,
    /**
     * The url on the web where the content can be seen in its source environment
     */
    val sourceUrl: String,
    /**
     * The url to open when this item is clicked
     */
    val openUrl: String,
    /**
     * The id of the link, where the server gave one
     */
    val linkId: String? = null,
) : FeedItem2<T>(displayType, core)
