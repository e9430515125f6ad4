/*
 * Publishes one class-name constant as a Java static field, naming FlipsCommentaryViewModel by its
 * binary name.
 */
package commentary

/**
 * Key of [FlipsCommentaryViewModel] in the activity component's map of view-model keys: the view model's binary
 * class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object CommentaryShareKey {
    @JvmField
    val entryClassName: String = "commentary.FlipsCommentaryViewModel"
}
