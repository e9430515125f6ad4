package app.ads2

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Whether the item's "item_why" marks it as coming from a followed person's flip or like.
 */
fun FeedItem.isFromSocialFollow(): Boolean = additionalUsage?.get("item_why").let {
  // A missing additionalUsage or item_why gives null, which matches neither value.
  it == "person_follow" || it == "person_follow_like"
}

fun FeedItem.isFromSocialFollowFlip(): Boolean = additionalUsage?.get("item_why") == "person_follow"

fun FeedItem.isFromSocialFollowLike(): Boolean = additionalUsage?.get("item_why") == "person_follow_like"

/** [isFromSocialFollow] for callers that pass the item as an argument. */
@JvmName("isItemFromSocialFollow")
fun isFromSocialFollow(item: FeedItem): Boolean = item.isFromSocialFollow()

/** [isFromSocialFollowFlip] read as a property. */
val FeedItem.isFromSocialFollowFlip: Boolean
    @JvmName("getIsFromSocialFollowFlip") get() = isFromSocialFollowFlip()

/** [isFromSocialFollowLike] read as a property. */
val FeedItem.isFromSocialFollowLike: Boolean
    @JvmName("getIsFromSocialFollowLike") get() = isFromSocialFollowLike()

/**
 * An item is Phantom Follow if its user-behavior metadata was flagged with "follow" but
 * is from a source not in the user profile.
 */
fun FeedItem.isPhantomFollow(): Boolean {
    val itemWhy = additionalUsage?.get("item_why")
    // Any item_why containing "follow" in any case counts, broader than the two exact values
    // above.
    val wasFollow = itemWhy is String && itemWhy.contains("follow", ignoreCase = true)
    val franchiseSource = additionalUsage?.get("franchise_source")
    // Phantom only when the franchise source matches none of the user's sections; a non-string
    // source is never phantom.
    return wasFollow && franchiseSource is String && FlipboardManager.instance.user.sections.firstOrNull {
        Section.isSameSectionId(it.sectionId, franchiseSource)
    } == null
}
