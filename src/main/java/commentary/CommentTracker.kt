/*
 * Keeps a process-wide set of item ids. Every read and write locks the same object, so calls from
 * any thread see one consistent set.
 */
package commentary

/**
 * The items the user has commented on since the app started, so screens can tell whether the
 * user already took part in an item's conversation.
 */
object CommentTracker {
    /**
     * A set ignores duplicates, so tracking the same id twice leaves count unchanged.
     */
    private val commentedItemIds = LinkedHashSet<String>()

    /** Records a comment the user posted on the item [itemId]. */
    @Synchronized
    fun track(itemId: String) {
        commentedItemIds.add(itemId)
    }

    @Synchronized
    fun hasCommented(itemId: String): Boolean = itemId in commentedItemIds

    /** How many items the user has commented on. */
    val count: Int
        @Synchronized get() = commentedItemIds.size
}
