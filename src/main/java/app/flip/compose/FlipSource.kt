package app.flip.compose

import android.graphics.drawable.Drawable

/**
 * Sources a flip can be created from, plus marker states for the upload flow.
 */
sealed class FlipSource {

    object EmptySource : FlipSource()

    object BlankSource : FlipSource()

    /**
     * A retry event, not a real source; it carries no URL.
     */
    object RetryEvent : AbstractSource()

    object CancelSource : FlipSource()

    abstract class AbstractSource : FlipSource()

    /**
     * Base for every source that has a URL.
     */
    abstract class UrlSource : FlipSource {
        val url: String

        constructor(url: String) {
            this.url = url
        }
    }

    /**
     * URL source that also carries attribution avatar, section id, social id and creation date.
     */
    abstract class ContentSource : UrlSource {

        val flipAttributionAvatar: String?
        private val fromSectionId: String?
        val itemSocialId: String?
        val dateCreated: Long

        constructor(
            url: String,
            flipAttributionAvatar: String?,
            fromSectionId: String?,
            itemSocialId: String?,
            dateCreated: Long
        ) : super(url = url) {
            this.flipAttributionAvatar = flipAttributionAvatar
            this.fromSectionId = fromSectionId
            this.itemSocialId = itemSocialId
            this.dateCreated = dateCreated
        }
    }

    /**
     * Marks the sources that can be shared: drawable and article sources.
     */
    interface ShareableMarker

    class DrawableSource(
        url: String, val drawable: Drawable
    ) : UrlSource(url), ShareableMarker

    /**
     * Holds only a domain, with no full URL.
     */
    class DomainSource(val urlDomain: String) : AbstractSource()

    class ArticleSource(
        url: String,
        val title: String?,
        private val description: String?,
        val author: String?,
        val image: String?,
        val publisherName: String?,
        val publisherAvatar: String?,
        val articleDate: Long
    ) : UrlSource(url), ShareableMarker

    /**
     * A flipped feed item; articleSocialId becomes the content's itemSocialId.
     */
    class ItemSource(
        url: String,
        val itemThumbnail: String?,
        val itemTitle: String?,
        val flipAttributionName: String?,
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        articleSocialId: String?,
        dateCreated: Long
    ) : ContentSource(
        url = url,
        flipAttributionAvatar = flipAttributionAvatar,
        fromSectionId = fromSectionId,
        itemSocialId = articleSocialId,
        dateCreated = dateCreated
    )

    /**
     * A flipped image or media item; isImage tells the two apart.
     */
    class ImageSource(
        url: String,
        val caption: String?,
        val isImage: Boolean,
        val flipAttributionName: String?,
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        itemSocialId: String?,
        dateCreated: Long
    ) : ContentSource(
        url = url,
        flipAttributionAvatar = flipAttributionAvatar,
        fromSectionId = fromSectionId,
        itemSocialId = itemSocialId,
        dateCreated = dateCreated
    )
}
