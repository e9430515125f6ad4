/*
 * Converts a network SectionLink into a ValidSectionLink, copying most fields as they are.
 * SectionLinkMapper exposes the extension as a plain function.
 */
package app.feed.mapping

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.response.SectionLink

/** The mapping under the name that callers outside this package use. */
object SectionLinkMapper {
    fun toValidSectionLink(link: SectionLink): ValidSectionLink? = link.toValidSectionLink()
}

fun SectionLink.toValidSectionLink(): ValidSectionLink? {
    // A link without a remote id becomes null, which is what lets the mapNotNull in the commentary
    // mapping drop it.
    val remoteId = this.remoteid ?: return null
    // A missing type becomes "unknown". The image goes through toValidImage, and referringTextLoc
    // is copied into a list.
    val type: String = this.type ?: "unknown"
    return ValidSectionLink(
        remoteId = remoteId,
        type = type,
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        imageURL = imageURL,
        userID = userID,
        username = username,
        service = service,
        isPrivate = isPrivate,
        isInReplyToAuthor = inReplyToAuthor,
        referringText = referringText,
        referringTextLoc = referringTextLoc?.toList(),
    )
}
