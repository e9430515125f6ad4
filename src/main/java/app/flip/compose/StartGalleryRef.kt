package app.flip.compose

/** Method reference for the presenter's gallery action. */
internal class StartGalleryRef(private val receiver: ItemFlipPresenter) : () -> Unit {
    /**
     * Starts the gallery action on the receiver each time it is invoked.
     */
    override fun invoke() = receiver.pickImage()
}
