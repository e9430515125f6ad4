/*
 * Exposes a constant class-name string as a static field through @JvmField, readable from Java as
 * TabletDialog.entryClassName.
 */
package app.flip.compose

/**
 * Key of [MagazinePickerViewModel] in the activity component's map of view-model keys: the view model's binary
 * class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object TabletDialog {
    @JvmField
    val entryClassName: String = "app.flip.compose.MagazinePickerViewModel"
}
