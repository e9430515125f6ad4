/*
 * Keeps comment threads as immutable values. Every change to CommentsState returns a new state
 * with the touched thread copied, leaving the other threads as the same instances.
 * CommentTreeUtils flattens a tree of comments into reading order and tells whether any comment
 * still has replies to load.
 */
package commentary

import com.flipboard.data.models.Commentary

/**
 * One thread of comments on an item: its comments in reading order (each reply right after the
 * comment it answers, see [CommentTreeUtils.build]), the number of comments the server counts for
 * it, and whether the server holds more than were loaded; [commentSortOrder] is the page key with
 * which the next page is asked for.
 */
data class CommentNode(
    val id: String,
    val commentSortOrder: String?,
    val list: List<Commentary>,
    val count: Int,
    val hasMoreItems: Boolean,
) {
    /**
     * Another name for hasMoreItems; the two always agree.
     */
    val hasMoreReplies: Boolean
        get() = hasMoreItems

    /** The page key of the next page of this thread. */
    val cursor: String?
        get() = commentSortOrder

    val commentCount: Int
        get() = count
}

/**
 * The loaded comment threads of the item on screen.
 */
data class CommentsState(val comments: List<CommentNode>) {

    /** Adds [comment] to the end of thread [threadId]; a new thread is started when there is none. */
    fun addComment(threadId: String, comment: Commentary): CommentsState {
        // A missing thread is started with count 1, no page key and nothing more to load, and goes
        // after the existing threads.
        val thread = comments.find { it.id == threadId }
            ?: return CommentsState(comments + CommentNode(threadId, null, listOf(comment), 1, false))
        return replace(thread, thread.copy(list = thread.list + comment, count = thread.count + 1))
    }

    /** Takes the loaded page [loaded] of thread [threadId] in place of what was there. */
    fun withReplies(threadId: String, loaded: CommentNode): CommentsState {
        val thread = comments.find { it.id == threadId } ?: return CommentsState(comments + loaded)
        // Comments without an id are never treated as already loaded, so they are always appended.
        val known = thread.list.mapNotNull { it.id }.toSet()
        // The old order is kept and new comments go after it. Thread [a, b, c] with count 5 and a
        // page [c, d] with count 6 merge to [a, b, c, d] with count max(6, 4) = 6. hasMoreItems
        // and the page key come from the page.
        val merged = thread.list + loaded.list.filter { it.id == null || it.id !in known }
        return replace(
            thread,
            thread.copy(
                list = merged,
                count = maxOf(loaded.count, merged.size),
                hasMoreItems = loaded.hasMoreItems,
                commentSortOrder = loaded.commentSortOrder,
            )
        )
    }

    /** Drops comment [commentId] from thread [threadId]. */
    fun removeComment(threadId: String, commentId: String): CommentsState {
        // An unknown thread leaves the state unchanged and returns the same instance.
        val thread = comments.find { it.id == threadId } ?: return this
        val remaining = thread.list.filter { it.id != commentId }
        // When nothing was removed, the same instance is returned, so callers comparing states see
        // no change.
        if (remaining.size == thread.list.size) return this
        // The count drops by one but never below what is still loaded. Count 5 with 3 left becomes
        // 4; count 2 with 3 loaded stays at the 2 that remain.
        return replace(thread, thread.copy(list = remaining, count = (thread.count - 1).coerceAtLeast(remaining.size)))
    }

    /**
     * Matches by identity, so only the exact thread found is swapped, even if another node is
     * equal to it.
     */
    private fun replace(old: CommentNode, new: CommentNode): CommentsState =
        CommentsState(comments.map { if (it === old) new else it })
}

fun emptyCommentsState(): CommentsState = CommentsState(emptyList())

/**
 * Lays comments out for reading: each followed by the replies it holds, depth first.
 */
object CommentTreeUtils {
    // A pre-order walk: each comment, then its replies. If A has replies B and D, and B has reply
    // C, the output is A, B, C, D and C's ancestors are [A, B]. ancestors is written on the given
    // comments themselves.
    fun build(comments: List<Commentary>, threadId: String): List<Commentary> {
        val out = ArrayList<Commentary>()
        // Each comment learns the chain of comments it answers, nearest last.
        fun add(comment: Commentary, ancestors: List<Commentary>) {
            comment.ancestors = ancestors
            out.add(comment)
            // ancestors + comment builds a new list, so siblings never share a list that grows.
            comment.children?.forEach { add(it, ancestors + comment) }
        }
        // Top-level comments get an empty ancestor chain.
        comments.forEach { add(it, emptyList()) }
        return out
    }

    /** True when some comment has more replies on the server than were loaded with it. */
    fun hasMoreComments(list: List<Commentary>): Boolean =
        list.any { it.numChildComments > (it.children?.size ?: 0) }
}
