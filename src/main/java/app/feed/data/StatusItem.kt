package app.feed.data

import com.flipboard.data.models.ValidSectionLink

/**
 * A status item.
 */
class StatusItem<T>(
    core: FeedItemCore<T>,
    /**
     * URL that can be loaded in a browser to see the status
     */
    private val sourceUrl: String?,
    /**
     * The text content of the status
     */
    val text: String,
    /**
     * Any section links associated with this status. For examples these could be hashtags
     */
    val sectionLinks: List<ValidSectionLink>,
    /**
     * The author of this status
     */
    private val author: AuthorCore,
    val style: String?,
    /**
     * The item attached to this status
     */
    val contentItem: FeedItem2<T>?,
) : FeedItem2<T>(type = "status", core = core), Authored by author {
    /**
     * Where the status was posted: its service ("flipboard" for statuses written on Flipboard),
     * else the host of its browser URL.
     */
    val url: String?
        get() = service ?: sourceUrl?.let { android.net.Uri.parse(it).host }
}
