/*
 * Turns a feed item into an "author" section link, keyed by the author's username or user id
 * together with the item's service.
 */
package app.ads2

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.service.Section

object FeedItemLinkFactory {

    fun createAuthorSectionLink(item: FeedItem): ValidSectionLink? {
        // Title, description and privacy are copied from the item itself, and a null key makes the
        // whole result null.
        return buildAuthorSectionKey(item)?.let { authorKey ->
            ValidSectionLink(
                remoteId = authorKey,
                type = "author",
                feedType = item.feedType,
                title = item.title,
                description = item.description,
                image = item.authorImage?.toValidImage(),
                service = item.service,
                isPrivate = item._private,
                authorDisplayName = item.authorDisplayName,
            )
        }
    }

    /**
     * A username is preferred over a user id; with no service the result is null even when a
     * username exists.
     */
    private fun buildAuthorSectionKey(item: FeedItem): String? {
        val authorUsername = item.authorUsername
        val ownerId = item.userid
        val service = item.service ?: return null
        return when {
            authorUsername != null -> {
                Section.buildKeyForUsername(authorUsername, service)
            }

            ownerId != null -> {
                Section.buildKeyForUserId(ownerId, service)
            }

            else -> null
        }
    }
}
