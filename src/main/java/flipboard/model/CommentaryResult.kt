/*
 * Holds engagement data for a list of items, each with like, comment and share counters,
 * commentary entries and optional global stats. The count getters can prefer the global stats, and
 * hasChanged compares counters and stats to detect updates. mergeInto carries older commentary
 * into a fresh item by id, and setLiked toggles one user's like while keeping the local and global
 * like counters in step. The result's profile metrics come from its first item.
 */
package flipboard.model

import flipboard.json.JsonObject2
import flipboard.model.flapresponse.CommentaryStats
import util.findAndMaybeRemove

class CommentaryResult<T>(val items: List<CommentaryResult.Item<T>> = emptyList()) : FlapObjectResult<Any>() {
    /**
     * Null when there are no items; only the first item's metrics are used.
     */
    val profileMetrics: List<Metric>?
        get() = items.firstOrNull()?.profileMetrics

    class Item<T>(
        val id: String? = null,
        private var likeCount: Int = 0,
        private var commentCount: Int = 0,
        private var shareCount: Int = 0,
        val commentary: MutableList<Commentary> = ArrayList(),
        val profileMetrics: List<Metric>? = null,
        var ttl: Long = 0,
        val subscribersCount: Int = 0,
        val authorFollowerCount: Int = 0,
        val authorFediverseFollowerCount: Int? = null,
        @JvmField var item: T? = null,
        val global: CommentaryStats? = null
    ) : JsonObject2() {

        /**
         * With preferGlobal, the global value wins and the local count is used only when global is
         * null; e.g. global 12 and local 3 gives 12.
         */
        @JvmOverloads
        fun commentCount(preferGlobal: Boolean = false) = if (preferGlobal) this.global?.commentCount ?: commentCount else commentCount
        @JvmOverloads
        fun likeCount(preferGlobal: Boolean = false) = if (preferGlobal) this.global?.likeCount ?: likeCount else likeCount
        @JvmOverloads
        fun shareCount(preferGlobal: Boolean = false) = if (preferGlobal) this.global?.shareCount ?: shareCount else shareCount

        fun hasChanged(other: Item<T>): Boolean {
            // profileMetrics is compared by reference, so an equal but newly built list still
            // counts as a change.
            return (commentCount != other.commentCount
                    || likeCount != other.likeCount
                    || shareCount != other.shareCount
                    || profileMetrics !== other.profileMetrics
                    || !CommentaryStats.areEqual(global, other.global))
        }

        fun isLiked(service: String, userId: String) = commentary.any {
            it.isLike() && it.service == service && it.userid == userId
        }

        fun mergeInto(newResultItem: Item<T>): Item<T> {
            // Seeding the set with the new item's ids makes each older comment with an already
            // seen id skip; older comments with null ids are dropped.
            val newTransientCommentaryIds = newResultItem.commentary.mapNotNull { it.id }.toMutableSet()
            commentary.forEach { comment -> comment.id?.let { if (newTransientCommentaryIds.add(it)) newResultItem.commentary.add(comment) } }
            // The new item is mutated and returned; this item's list is left as it was.
            return newResultItem
        }

        fun setLiked(
            newLiked: Boolean,
            service: String,
            userId: String,
            authorUsername: String?,
            authorDisplayName: String?,
            imageUrl: String?,
        ): Boolean {
            // When unliking, the matching like is also removed from the list
            val existingLike = commentary.findAndMaybeRemove(!newLiked) { it.isLike() && it.service == service && it.userid == userId }
            // Returns true only when the like state actually changes. Liking an unliked item
            // inserts a like at the front and raises both counters. Unliking a liked item lowers
            // them, its entry already removed above. Any other case changes nothing.
            return when {
                newLiked && existingLike == null -> {
                    commentary.add(0, Commentary.create("like", service, userId, authorUsername, authorDisplayName, imageUrl))
                    likeCount++
                    this.global?.let { it.likeCount++ }
                    true
                }
                !newLiked && existingLike != null -> {
                    likeCount--
                    this.global?.let { it.likeCount-- }
                    true
                }
                else -> {
                    false
                }
            }
        }
    }
}
