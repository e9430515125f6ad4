/*
 * Defines the read-only view that board code uses for any commentary entry, whatever concrete
 * class holds it.
 */
package app.board

import app.feed.data.SocialPlatform
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * A like, comment or share on an item as the board keeps it: its kind and platform as typed
 * values, its author, and the replies to it ([ActivityComment] is one).
 */
interface CommentaryRecord {
    val id: String?
    val type: ActivityType
    val service: SocialPlatform
    val text: String?
    val dateCreated: Long?
    val authorDisplayName: String?
    val authorUsername: String?
    val authorDescription: String?
    val authorImage: ValidImage?
    val numChildComments: Int
    /**
     * Replies can nest to any depth, and numChildComments can be larger than children.size, as it
     * is in ActivityComment when the server sent only some replies.
     */
    val children: List<CommentaryRecord>
    val userId: String?
    val sectionLinks: List<ValidSectionLink>?
    val sourceURL: String?
    val hidden: Boolean
    val canDelete: Boolean
}
