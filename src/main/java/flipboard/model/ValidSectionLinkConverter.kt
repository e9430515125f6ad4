/*
 * Maps section links, sections and feed items onto ValidSectionLink through a local factory. The
 * factory renames remoteid and inReplyToAuthor to the model's remoteId and isInReplyToAuthor. The
 * link and item converters return null when remoteid is missing and fill a missing type with
 * "unknown". Any image goes through toValidImage, which may itself yield null.
 */
package flipboard.model

import com.flipboard.data.models.ValidSectionLink

import flipboard.service.Section

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    // The elvis return inside the argument list exits the whole function before any object is
    // built.
    return ValidSectionLink(
        remoteid = remoteid ?: return null,
        type = type ?: "unknown",// what else to default to?,
        feedType = feedType,
        title = title,
        description = description,
        image = image?.toValidImage(),
        imageURL = imageURL,
        userID = userID,
        username = username,
        service = service,
        isPrivate = _private,
        inReplyToAuthor = inReplyToAuthor,
        referringText = referringText,
        referringTextLoc = referringTextLoc?.toList()
    )
}

/**
 * Never returns null. Type is left at the factory default "section", and description and image
 * come from tocSection.
 */
fun Section.toValidSectionLink(): ValidSectionLink = ValidSectionLink(
    remoteid= remoteId,
    feedType= feedType,
    title = displayTitle,
    description = tocSection.description,
    image = tocSection.image?.toValidImage(),
    service = service,
    isPrivate = isPrivate
)

/**
 * Carries fewer fields than the FeedSectionLink converter. imageURL, user details and referring
 * text stay at the factory defaults.
 */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    return ValidSectionLink(
    remoteid = remoteid ?: return null,
    type = type ?: "unknown",// what else to default to?,
    service = service,
    isPrivate = _private,
    title = title,
    feedType= feedType,
    description = description,
    image = image?.toValidImage()
)
}

/**
 * A [ValidSectionLink] built from a section link's own field names (remoteid, inReplyToAuthor),
 * the names the converters above pass.
 */
fun ValidSectionLink(
    remoteid: String,
    type: String = "section",
    feedType: String? = null,
    title: String? = null,
    description: String? = null,
    image: com.flipboard.data.models.ValidImage? = null,
    imageURL: String? = null,
    userID: String? = null,
    username: String? = null,
    service: String? = null,
    isPrivate: Boolean = false,
    inReplyToAuthor: Boolean = false,
    referringText: String? = null,
    referringTextLoc: List<Int>? = null,
): ValidSectionLink = ValidSectionLink(
    remoteId = remoteid,
    type = type,
    feedType = feedType,
    title = title,
    description = description,
    image = image,
    imageURL = imageURL,
    userID = userID,
    username = username,
    service = service,
    isPrivate = isPrivate,
    isInReplyToAuthor = inReplyToAuthor,
    referringText = referringText,
    referringTextLoc = referringTextLoc,
)
