/*
 * Holds the same class-name string in a second object, exposed through @JvmField as a plain static
 * field that Java code reads directly.
 */
package app.flip.compose

/**
 * Key of [CreateFlipViewModel] in the activity component's map of view-model keys: the view model's binary
 * class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object FlipEntryNameAlt {
    @JvmField
    val entryClassName: String = "app.flip.compose.CreateFlipViewModel"
}
