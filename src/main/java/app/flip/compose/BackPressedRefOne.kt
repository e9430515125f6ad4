package app.flip.compose

/** Method reference for back pressed callback. */
internal class BackPressedRefOne(private val receiver: ItemFlipPresenter) : () -> Unit {
    /**
     * Defers to the presenter each time it is called, so it follows the presenter's current state.
     */
    override fun invoke() = receiver.finishIfDone()
}
