package app.board

import app.feed.data.SocialPlatform
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * A comment on an item with the replies to it. [childCount] is the number of replies the server
 * counts; [children] holds those it sent, which may be fewer.
 */
data class ActivityComment(
    val core: ActivityInfoCore,
    val id: String,
    val text: String?,
    val childCount: Int,
    var children: List<ActivityComment>,
    val sourceURL: String?,
    val hidden: Boolean,
    val canDelete: Boolean,
) : ActivityInfo {
    val type: ActivityType get() = core.type
    val service: SocialPlatform get() = core.service
    val userId: String? get() = core.userId
    val authorUsername: String? get() = core.authorUsername
    val authorDisplayName: String? get() = core.authorDisplayName
    val authorDescription: String? get() = core.authorDescription
    val authorImage: ValidImage? get() = core.authorImage
    val sectionLinks: List<ValidSectionLink>? get() = core.sectionLinks
    val dateCreated: Long? get() = core.dateCreated

    /** This comment's id and the ids of its replies at any depth, depth first. */
    val ids: List<String>
        get() = buildList {
            add(id)
            for (child in children) {
                addAll(child.ids)
            }
        }

    /** The ids of the authors of this comment and of its replies at any depth. */
    val userIds: Set<String>
        get() = buildSet {
            userId?.let(::add)
            for (child in children) {
                addAll(child.userIds)
            }
        }
}
