package app.flip.compose

/** Method reference for the presenter's completion callback. */
internal class OnCompleteRef(private val receiver: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    /**
     * Both arguments may be null; they are passed through unchanged, so the presenter decides
     * success or failure.
     */
    override fun invoke(itemId: String?, error: Throwable?) =
        receiver.onFlipCallback(itemId, error)
}
