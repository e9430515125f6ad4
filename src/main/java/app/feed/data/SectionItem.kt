package app.feed.data

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * A link to a different section.
 */
class SectionItem<T>(
    core: FeedItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    /**
     * Whether or not this is a section part of a storyboard (as distinguished from a feed on the
     * platform or for instance a magazine on the magazine ecosystem)
     */
    val isStoryboardSection: Boolean,
    val followers: Int?,
) : LinkItem<T>("section", core, sourceUrl, openUrl), Authored by author {
    /**
     * Read once at construction from sectionLink and not recomputed afterwards.
     */
    val sectionSlug = sectionLink.slug
    /**
     * Exposed separately because the Authored delegation only covers name and section link.
     */
    val authorImage: ValidImage?
        get() = author.authorImage
}
