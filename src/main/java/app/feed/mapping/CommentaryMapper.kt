/*
 * Converts comments from two sources into the Commentary model: network response Items and stored
 * CommentaryRecords. Each extension maps fields one to one and recurses into child comments, so
 * one call converts a whole reply tree. CommentaryMapper exposes both extensions as plain
 * functions.
 */
package app.feed.mapping

import app.board.CommentaryRecord
import com.flipboard.data.models.Commentary
import com.flipboard.networking.flap.response.Item

/** The mappings under the name that the commentary repository uses. */
object CommentaryMapper {
    fun toCommentary(item: Item): Commentary = item.toCommentary()

    fun toCommentaryFromRecord(record: CommentaryRecord): Commentary = record.toCommentaryFromRecord()
}

/**
 * Nested referredByItems become children recursively, and a null list stays null rather than
 * empty. An author image with no usable sized URL becomes null, and section links without a remote
 * id are dropped.
 */
fun Item.toCommentary(): Commentary {
    return Commentary(
        id = id,
        type = type,
        service = service,
        text = text,
        dateCreated = dateCreated,
        authorDisplayName = authorDisplayName,
        authorUsername = authorUsername,
        authorDescription = authorDescription,
        authorImage = authorImage?.toValidImage(),
        numChildComments = commentCount,
        children = referredByItems?.map { it.toCommentary() },
        userId = userid,
        sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() },
        sourceURL = sourceURL,
        hidden = hidden,
        canDelete = canDelete
    )
}

/**
 * type and service are written out as their name strings. Here children is always a list and is
 * converted recursively.
 */
fun CommentaryRecord.toCommentaryFromRecord(): Commentary {
    return Commentary(
        id = id,
        type = type.name,
        service = service.name,
        text = text,
        dateCreated = dateCreated,
        authorDisplayName = authorDisplayName,
        authorUsername = authorUsername,
        authorDescription = authorDescription,
        authorImage = authorImage,
        numChildComments = numChildComments,
        children = children.map { it.toCommentaryFromRecord() },
        userId = userId,
        sectionLinks = sectionLinks,
        sourceURL = sourceURL,
        hidden = hidden,
        canDelete = canDelete
    )
}
