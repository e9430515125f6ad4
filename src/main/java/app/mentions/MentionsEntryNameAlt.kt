/*
 * Holds the same constant string as MentionsEntryName, also as a Java field, for a second map.
 */
package app.mentions

/**
 * Key of [MentionsViewModel] in the activity component's map of view-model keys: the view model's binary
 * class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object MentionsEntryNameAlt {
    @JvmField
    val entryClassName: String = "app.mentions.MentionsViewModel"
}
