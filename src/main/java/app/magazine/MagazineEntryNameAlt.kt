/*
 * Holds the same class-name string in a second object, exposed through @JvmField so Java reads it
 * as a plain static field.
 */
package app.magazine

/**
 * Key of [MagazineEditViewModel] in the activity component's map of view-model keys: the view model's binary
 * class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object MagazineEntryNameAlt {
    @JvmField
    val entryClassName: String = "app.magazine.MagazineEditViewModel"
}
