/*
 * Exposes one fixed class-name string, naming the flips view model, as a static Java field through
 * JvmField.
 */
package commentary

/**
 * Key of [FlipsCommentaryViewModel] in the view-model component's map of view-model providers: the view model's
 * binary class name, matched against the class that Hilt's view-model factory is asked to create.
 */
object ProfileRepository {
    @JvmField
    val entryClassName: String = "commentary.FlipsCommentaryViewModel"
}
