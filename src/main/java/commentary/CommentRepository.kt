/*
 * Exposes one flag to Java as a static method; it always returns true, so nothing about it changes
 * at run time.
 */
package commentary

/**
 * Value of [FlipsCommentaryViewModel]'s entry in the activity component's map of view-model keys: true marks it
 * as a view model that the graph creates, so Hilt's view-model factory builds it through the
 * view-model component instead of the activity's default factory.
 */
object CommentRepository {
    @JvmStatic
    fun isEnabled(): Boolean = true
}
