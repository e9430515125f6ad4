package flipboard.model.utils

import flipboard.json.Json
import flipboard.model.Author
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.DatabaseHandler
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section

object ConversionHelper {
    /**
     * Extracts serialized data from [DatabaseHandler] as [Magazine].
     *
     * @param handler The database handler.
     * @return The [Magazine] instance, or null if there is no stored data.
     */
    @JvmStatic
    fun databaseHandlerToMagazine(handler: DatabaseHandler): Magazine? {
        // The blob is stored under the "descriptor" key; when it is absent, null is returned
        // without parsing.
        val data = handler.getBlob("descriptor")
        return data?.let { Json.fromBytesAs(it, Magazine::class.java) }
    }

    /**
     * Translates a [List] of [FeedItem] to Magazine
     */
    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>): List<Magazine> {
        return feedItemList.map {
            Magazine().apply {
                title = it.title
                // Only the exact string "public" maps to public; null or any other value becomes
                // private.
                magazineVisibility = if ("public" == it.magazineVisibility) {
                    MagazineVisibility.publicMagazine
                } else {
                    MagazineVisibility.privateMagazine
                }
                remoteid = it.remoteid
                // Author fields are copied from the same item rather than a nested object.
                author = feedItemToAuthor(it)
                feedType = it.feedType
                image = it.image
            }
        }
    }

    /**
     * Translates [FeedItem] to [Author]
     */
    @JvmStatic
    private fun feedItemToAuthor(it: FeedItem): Author =
            Author().apply {
                authorUsername = it.authorUsername
                authorDisplayName = it.authorDisplayName
                authorImage = it.authorImage
                userid = it.userid
            }

    /**
     * Translates a [FeedItem] to a [FeedSectionLink] object.
     *
     * @param feedItem Model representing items within JSON pulled from server
     * @return The new [FeedSectionLink] object.
     */
    @JvmStatic
    fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink {
        val sectionLink = FeedSectionLink()
        sectionLink.remoteid = feedItem.remoteid
        sectionLink.title = feedItem.title
        // Only the URL is kept; the other Image fields are null, and the image stays null when no
        // image is available.
        sectionLink.image = feedItem.availableImage?.image?.let { url ->
            Image(null, null, url, null, null, null)
        }

        sectionLink._private = feedItem._private

        // Follow state comes from the current user's sections, not from the item itself.
        val section = FlipboardManager.instance.user.getSection(sectionLink.remoteid)
        // When the user has no matching section, isFollowingAuthor keeps its default.
        if (section != null) {
            sectionLink.isFollowingAuthor = section.isFollowed
        }
        sectionLink.userID = feedItem.userid
        sectionLink.description = feedItem.description
        sectionLink.type = feedItem.feedType
        sectionLink.service = feedItem.service
        return sectionLink
    }

    /**
     * Translates a [Section] to a [FeedSectionLink] object with the given
     * feedType set as its type.
     *
     * @param section The [Section] instance.
     * @param feedType The type to set on the link.
     * @return The new [FeedSectionLink] object.
     */
    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, feedType: String?): FeedSectionLink {
        val result = FeedSectionLink()
        result.remoteid = section.remoteid
        result.title = section.displayTitle
        // An Image is always built here, even when imageUrl is null.
        result.image = Image(null, null, section.imageUrl, null, null, null)
        result._private = section.isPrivate()
        result.isFollowingAuthor = section.isFollowed()
        result.userID = section.getUserid()
        // The caller's feedType becomes the type; it is not read from the section.
        result.type = feedType
        result.service = section.service
        return result
    }
}
