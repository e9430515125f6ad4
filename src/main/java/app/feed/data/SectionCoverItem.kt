/*
 * A "sectionCover" feed item. As a data class, its equality and copy cover every constructor
 * property, including core and author.
 */
package app.feed.data

import com.flipboard.data.models.ValidImage

/**
 * A section cover item.
 */
data class SectionCoverItem<T>(
    override val core: FeedItemCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    val author: AuthorCore,
) : FeedItem2<T>(type = "sectionCover", core = core), Authored by author {
    /**
     * Passes through the author's image, which Authored itself does not expose.
     */
    val authorImage: ValidImage?
        get() = author.authorImage
}
