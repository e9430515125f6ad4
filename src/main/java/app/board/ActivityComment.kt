package app.board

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
) : ActivityInfo by core {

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
