package app.flip.compose

/** Method reference for the presenter's camera action. */
internal class StartCameraRef(private val receiver: ItemFlipPresenter) : () -> Unit {
    /**
     * Starts the camera action on the receiver each time it is invoked.
     */
    override fun invoke() = receiver.sharePendingImage()
}
