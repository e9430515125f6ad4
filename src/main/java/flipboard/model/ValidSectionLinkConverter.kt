package flipboard.model

import com.flipboard.data.models.ValidSectionLink

import flipboard.service.Section

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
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
 * Unlike the other converters, this one always returns a link because Section supplies remoteId
 * directly.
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
 * Only these fields carry over from the item; the rest keep the ValidSectionLink defaults.
 */
fun FeedItem.toValidSectionLink(): ValidSectionLink? = ValidSectionLink(
    remoteid = remoteid ?: return null,
    type = type ?: "unknown",// what else to default to?,
    service = service,
    isPrivate = _private,
    title = title,
    feedType= feedType,
    description = description,
    image = image?.toValidImage()
)
