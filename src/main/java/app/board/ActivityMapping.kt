/*
 * Turns the server's commentary response into board activity objects. activityItems maps each
 * result item through toActivityItem, which splits the item's commentary entries by type name into
 * likes, comments and shares. Comments recurse through toActivityComment for their replies, and
 * every entry takes its shared fields from toActivityInfoCore.
 */
package app.board

import app.feed.data.SocialPlatform
import app.feed.mapping.toValidImage
import app.feed.mapping.toValidSectionLink
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.response.Item

/** The result's items as activity items; items without an id are left out. */
val CommentaryResult.activityItems: List<ActivityItem>
    get() = items.orEmpty().mapNotNull { it.toActivityItem() }

/**
 * Sorts the item's commentary into likes, comments and shares by its type; counts the server left
 * out are taken from what it sent.
 */
fun CommentaryResultItem.toActivityItem(): ActivityItem? {
    // An item without an id yields null, which activityItems drops.
    val id = id ?: return null
    val commentary = commentary.orEmpty()
    // Entries whose type matches none of the three names are left out of all three lists.
    val likes = commentary.filter { it.type == ActivityType.like.name }.map { ActivityLike(it.toActivityInfoCore(ActivityType.like)) }
    val comments = commentary.filter { it.type == ActivityType.comment.name }.mapNotNull { it.toActivityComment() }
    val shares = commentary.filter { it.type == ActivityType.share.name }.map { ActivityShare(it.toActivityInfoCore(ActivityType.share)) }
    // Server counts win, and a missing one falls back to the entries sent, e.g. no likeCount with
    // 4 like entries gives 4.
    return ActivityItem(
        id = id,
        subscribersCount = subscribersCount,
        authorFollowerCount = authorFollowerCount,
        authorFediverseFollowerCount = authorFediverseFollowerCount,
        likeCount = likeCount ?: likes.size,
        commentCount = commentCount ?: comments.size,
        shareCount = shareCount ?: shares.size,
        likes = likes.toMutableList(),
        comments = comments,
        shares = shares,
        commentsPageKey = commentsPageKey,
    )
}

/** A comment and its replies (the items that refer to it); a comment without an id is left out. */
fun Item.toActivityComment(): ActivityComment? {
    val id = id ?: return null
    // Replies come from referredByItems and pass through this same function, so a reply without an
    // id is dropped together with its whole subtree.
    return ActivityComment(
        core = toActivityInfoCore(ActivityType.comment),
        id = id,
        text = text,
        childCount = commentCount,
        children = referredByItems.orEmpty().mapNotNull { it.toActivityComment() },
        sourceURL = sourceURL,
        hidden = hidden,
        canDelete = canDelete,
    )
}

/**
 * The platform is matched by exact enum name, and an unknown or missing service falls back to the
 * default given below. A dateCreated of 0 or less becomes null.
 */
private fun Item.toActivityInfoCore(type: ActivityType) = ActivityInfoCore(
    type = type,
    service = SocialPlatform.entries.firstOrNull { it.name == service } ?: SocialPlatform.flipboard,
    userId = userid,
    authorUsername = authorUsername,
    authorDisplayName = authorDisplayName,
    authorDescription = authorDescription,
    authorImage = authorImage?.toValidImage(),
    apEnabled = apEnabled,
    sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() },
    dateCreated = dateCreated.takeIf { it > 0 },
)
