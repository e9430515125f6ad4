/*
 * Turns section links and commentary into Mention values, returning null when no username or user
 * id can be found.
 */
package app.feed.data

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink

fun ValidSectionLink.toMention(): Mention? {
    val usernameValue = username ?: return null
    val userIdValue = userId ?: return null
    return Mention(
        username = usernameValue,
        userId = userIdValue,
        userDisplayName = displayName.orEmpty(),
        userAvatarUrl = image?.url,
        remoteId = remoteId,
        description = description,
        service = service
    )
}

fun Commentary.commentaryToMention(): Mention? {
    // A usable author section link wins; the commentary's own author fields are used only when
    // findAuthorSectionLink finds no link or the link lacks a username or user id.
    findAuthorSectionLink(sectionLinks.orEmpty())?.toMention()?.let { return it }

    val usernameValue = authorUsername ?: return null
    val userIdValue = userId ?: return null
    return Mention(
        username = usernameValue,
        userId = userIdValue,
        userDisplayName = authorDisplayName.orEmpty(),
        userAvatarUrl = authorImage?.url,
        description = authorDescription,
        service = service
    )
}
