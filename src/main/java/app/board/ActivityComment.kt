/*
 * Holds one comment with its tree of replies and exposes the shared fields of its ActivityInfoCore
 * through the CommentaryRecord properties, so board code can treat it like any other commentary.
 * ids and userIds walk the whole tree on every read, and nothing is cached.
 */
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
    override val id: String,
    override val text: String?,
    val childCount: Int,
    override var children: List<ActivityComment>,
    override val sourceURL: String?,
    override val hidden: Boolean,
    override val canDelete: Boolean,
) : ActivityInfo, CommentaryRecord {
    /**
     * Author, platform and date all read through to core, so this record and its core never
     * disagree.
     */
    override val type: ActivityType get() = core.type
    override val service: SocialPlatform get() = core.service
    override val userId: String? get() = core.userId
    override val authorUsername: String? get() = core.authorUsername
    override val authorDisplayName: String? get() = core.authorDisplayName
    override val authorDescription: String? get() = core.authorDescription
    override val authorImage: ValidImage? get() = core.authorImage
    override val sectionLinks: List<ValidSectionLink>? get() = core.sectionLinks
    override val dateCreated: Long? get() = core.dateCreated
    /**
     * Gives the server's count, not children.size, e.g. 12 replies counted with 3 sent gives 12.
     */
    override val numChildComments: Int get() = childCount

    /** This comment's id and the ids of its replies at any depth, depth first. */
    val ids: List<String>
        get() = buildList {
            // Example: comment A with replies B (which has reply C) and D gives A, B, C, D.
            add(id)
            for (child in children) {
                addAll(child.ids)
            }
        }

    /** The ids of the authors of this comment and of its replies at any depth. */
    val userIds: Set<String>
        get() = buildSet {
            // Authors without an id are skipped, and the set drops repeats when one person replies
            // twice.
            userId?.let(::add)
            for (child in children) {
                addAll(child.userIds)
            }
        }
}
