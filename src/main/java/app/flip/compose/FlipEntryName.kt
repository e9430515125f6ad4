/*
 * Exposes one constant class-name string as a static Java field through @JvmField, so Java callers
 * read it without a getter or the INSTANCE field.
 */
package app.flip.compose

/**
 * Key of [CreateFlipViewModel] in the view-model component's map of view-model providers: the view model's
 * binary class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object FlipEntryName {
    @JvmField
    val entryClassName: String = "app.flip.compose.CreateFlipViewModel"
}
