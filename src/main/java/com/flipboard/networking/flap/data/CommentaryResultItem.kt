/*
 * Holds one commentary entry from a serialized result and flattens its nested commentary tree into
 * a lazily built list of ids. Equality, hashing and the string form use only the four constructor
 * fields.
 */
package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Item
import kotlinx.serialization.Serializable

@Serializable
class CommentaryResultItem(
    val id: String? = null,
    val commentsPageKey: String? = null,
    val commentCount: Int? = null,
    val commentary: List<Item>? = null
) {
    /**
     * Built on first read, not at construction, in depth-first order: an item with id a whose
     * replies are b then c gives [a, b, c].
     */
    val ids: List<String> by lazy { collectIds() }

    /** The counts the server gives beside the commentary it sends (null when it leaves one out). */
    val likeCount: Int? = null
    val shareCount: Int? = null
    val subscribersCount: Int = 0
    val authorFollowerCount: Int = 0
    val authorFediverseFollowerCount: Int? = null

    // Gathers the ids of all commentary items, including nested ones.
    private fun collectIds(): List<String> {
        return buildList {
            commentary.collectIdsRecursive(::add)
        }
    }

    private fun List<Item>?.collectIdsRecursive(
        addId: (String) -> Unit
    ) {
        // A null list adds nothing, which also ends the recursion where an item has no replies.
        if (this == null) return

        // An item with a null id is skipped, but its replies are still visited.
        forEach { comment ->
            comment.id?.let(addId)
            comment.referredByItems.collectIdsRecursive(addId)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires exactly the same class, so an instance of a subclass never equals this one.
        if (other == null || this::class != other::class) return false

        other as CommentaryResultItem

        if (id != other.id) return false
        if (commentsPageKey != other.commentsPageKey) return false
        if (commentCount != other.commentCount) return false
        if (commentary != other.commentary) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (commentsPageKey?.hashCode() ?: 0)
        // A null count hashes the same as 0, although equals still tells the two apart.
        result = 31 * result + (commentCount ?: 0)
        result = 31 * result + (commentary?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CommentaryResultItem(id=$id, commentsPageKey=$commentsPageKey, commentCount=$commentCount, commentary=$commentary)"
    }
}
