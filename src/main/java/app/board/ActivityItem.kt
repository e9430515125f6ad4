/*
 * Holds the counts and activity lists for one item and keeps the like list and like count in step
 * when a user likes or unlikes it. userIds gathers the item's id and each comment's ids once, on
 * first read.
 */
package app.board

import app.feed.data.SocialPlatform
import app.math.firstOrNull
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

data class ActivityItem(
    val id: String,
    val subscribersCount: Int,
    val authorFollowerCount: Int,
    val authorFediverseFollowerCount: Int?,
    var likeCount: Int,
    val commentCount: Int,
    val shareCount: Int,
    val likes: MutableList<ActivityLike>,
    val comments: List<ActivityComment>,
    val shares: List<ActivityShare>,
    val commentsPageKey: String?
) {
    /**
     * Computed once on first access and then reused for the life of this object.
     */
    val userIds: Set<String> by lazy {
        collectUserIds(this)
    }

    /** The id of the item this activity belongs to. */
    val itemId: String
        get() = id

    /**
     * True only when a single like matches both service and userId; a match on just one of them is
     * not enough.
     */
    fun hasLike(service: SocialPlatform, userId: String): Boolean = likes.any { it.service == service && it.userId == userId }

    fun updateLike(
        newIsLiked: Boolean,
        service: SocialPlatform,
        userId: String,
        authorUsername: String?,
        authorDisplayName: String?,
        authorImageUrl: String?,
        apEnabled: Boolean,
    ) {
        val already = likes.firstOrNull(!newIsLiked) { it.isLikeBy(service, userId) }
        // Adds only when liking with no existing match, and removes only when unliking with a
        // match; any other combination leaves likes and likeCount unchanged.
        if (newIsLiked && already == null) {
            // The new like stores its creation time in whole seconds, so 5,999 ms gives 5. It also
            // stores a profile link whose sectionId is the fixed prefix followed by userId.
            likes.add(
                ActivityLike(
                    ActivityInfoCore(
                        type = ActivityType.like,
                        service = service,
                        userId = userId,
                        authorUsername = authorUsername,
                        authorDisplayName = authorDisplayName,
                        authorImage = ValidImage.create(imageUrl = authorImageUrl),
                        apEnabled = apEnabled,
                        sectionLinks = listOf(
                            ValidSectionLink(
                                sectionId = "flipboard/user%2F" + userId,
                                linkType = "author",
                                type = "profile",
                                title = authorDisplayName,
                                image = ValidImage.create(imageUrl = authorImageUrl),
                                remoteId = userId,
                                authorUsername = authorUsername,
                                service = service.name,
                            )
                        ),
                        dateCreated = System.currentTimeMillis() / 1000,
                    )
                )
            )
            // The counter moves by one and is not recounted from likes.
            ++likeCount
        } else if (!newIsLiked && already != null) {
            likes.remove(already)
            --likeCount
        }
    }

    private fun ActivityLike.isLikeBy(service: SocialPlatform, userId: String) =
        this.service == service && this.userId == userId

    private fun collectUserIds(item: ActivityItem): LinkedHashSet<String> {
        // Insertion-ordered set that starts with the item id and then adds each comment's ids in
        // order; a duplicate keeps its first position.
        val userIds = linkedSetOf(item.id)
        for (comment in item.comments) {
            userIds.addAll(comment.userIds)
        }
        return userIds
    }
}
