/*
 * Models each state the flip composer can hold for the thing being flipped: empty and in-progress
 * placeholders, a domain-only fallback, a fetched article, a local drawable, or existing content.
 * Marker interfaces group the transient fetching and uploading states and their errors. UrlSource
 * holds the link shared by sources that carry one. ContentSource adds attribution avatar, section,
 * social id and date, and its subclasses supply the preview image, title and source name.
 */
package app.flip.compose

import android.graphics.drawable.Drawable

sealed class FlipSource {

    /**
     * EmptySource is the fetching placeholder, while BlankSource below carries no marker at all.
     */
    object EmptySource : FlipSource(), FetchingMarker

    object BlankSource : FlipSource()

    /**
     * RetryEvent extends AbstractSource, so it matches AbstractSource checks as well as
     * UploadingErrorMarker.
     */
    object RetryEvent : AbstractSource(), UploadingErrorMarker

    object CancelSource : FlipSource(), UploadingMarker

    /**
     * Field-less base shared by RetryEvent and DomainSource.
     */
    abstract class AbstractSource : FlipSource()

    /** An image is being read or uploaded (CancelSource). */
    interface UploadingMarker

    /** A link's metadata is being fetched (EmptySource). */
    interface FetchingMarker

    /** An image could not be read or uploaded (RetryEvent). */
    interface UploadingErrorMarker

    /** A link gave no usable metadata; only its domain is known (DomainSource). */
    interface FetchingErrorMarker

    /**
     * Base for every source that carries a link, which is fixed at construction.
     */
    abstract class UrlSource : FlipSource {
        val url: String

        constructor(url: String) {
            this.url = url
        }
    }

    /**
     * Base for existing content; its itemSocialId is what SubmitContentContinuation sends as
     * itemId.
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

        /** Preview fields shown for the flipped content. */
        abstract val imageUrl: String?
        abstract val title: String?
        val description: String? get() = null
        /**
         * False for a null, empty or whitespace-only imageUrl; for example, an ImageSource with
         * isImage false has a null imageUrl, so hasImage is false.
         */
        val hasImage: Boolean get() = !imageUrl.isNullOrBlank()
        val sourceIconUrl: String? get() = flipAttributionAvatar
        abstract val sourceName: String?
        val timestamp: Long get() = dateCreated
    }

    /**
     * Implemented here by DrawableSource and ArticleSource.
     */
    interface ShareableMarker

    /**
     * Holds a local drawable with its URL. It is not a ContentSource, so submitting it sends no
     * item id.
     */
    class DrawableSource(
        url: String, val drawable: Drawable
    ) : UrlSource(url), ShareableMarker {
        /** The local drawable is shown, so the preview does not wait for the uploaded copy. */
        val imageUri: Drawable get() = drawable
    }

    /**
     * Has a domain but no URL, so it is not a UrlSource, and submitting it sends an empty source
     * string.
     */
    class DomainSource(val urlDomain: String) : AbstractSource(), FetchingErrorMarker

    class ArticleSource(
        url: String,
        val title: String?,
        val description: String?,
        val author: String?,
        val image: String?,
        val publisherName: String?,
        val publisherAvatar: String?,
        val articleDate: Long
    ) : UrlSource(url), ShareableMarker {
        /**
         * These getters mirror ContentSource's preview names, but ArticleSource is only a
         * UrlSource and has no social id.
         */
        val imageUrl: String? get() = image
        val sourceIconUrl: String? get() = publisherAvatar
        val sourceName: String? get() = publisherName
        val timestamp: Long get() = articleDate
    }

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
    ) {
        override val imageUrl: String? get() = itemThumbnail
        override val title: String? get() = itemTitle
        /**
         * The item's attribution wins; for example, item null and flip "News" gives "News", and
         * both null gives null.
         */
        override val sourceName: String? get() = itemAttributionName ?: flipAttributionName
    }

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
    ) {
        /**
         * The URL is the preview image only when isImage is set.
         */
        override val imageUrl: String? get() = if (isImage) url else null
        override val title: String? get() = caption
        override val sourceName: String? get() = itemAttributionName ?: flipAttributionName
    }
}
