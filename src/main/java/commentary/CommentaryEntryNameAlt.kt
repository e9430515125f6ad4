/*
 * Publishes the same class-name string as CommentaryEntryName, as a static field for Java callers.
 */
package commentary

/**
 * Key of [CommentaryViewModel] in the activity component's map of view-model keys: the view model's binary
 * class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object CommentaryEntryNameAlt {
    @JvmField
    val entryClassName: String = "commentary.CommentaryViewModel"
}
