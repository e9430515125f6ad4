package com.flipboard.data.models

/**
 * A link to a feed (topic, magazine, profile, board ...) that has passed validation: it always
 * has a remoteId. type defaults to "section" and the rest may be absent.
 */
data class ValidSectionLink(
    val remoteId: String = "",
    val type: String = "section",
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val imageURL: String? = null,
    val userID: String? = null,
    val username: String? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val isInReplyToAuthor: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
    val linkType: String? = null,
    val authorUsername: String? = null,
    val authorDisplayName: String? = null,
) {
    val isAuthor: Boolean
        get() = type == "author"

    val isMagazine: Boolean
        get() = type == "magazine"

    /** A link to a person's profile (their "profile" or "author" section). */
    val isProfileLink: Boolean
        get() = type == "profile" || type == "author"

    /** The linked feed's id. */
    val id: String
        get() = remoteId

    val userId: String?
        get() = userID

    /** The name to show for the linked user or feed. */
    val displayName: String?
        get() = authorDisplayName ?: title

    /** Where the link's referring text stands in the item's text: start and length. */
    val textLoc: List<Int>?
        get() = referringTextLoc

    val avatarUrl: String?
        get() = imageURL

    /** [imageURL], under the name the video screens read. */
    val imageUrl: String?
        get() = imageURL

    /** The short label a tile shows for the linked feed: its author's username, else its title. */
    val slug: String?
        get() = authorUsername ?: username ?: title
}
