package app.flip.compose

/** Method reference for back pressed callback. */
internal class BackPressedRefFour(private val receiver: ItemFlipPresenter) : () -> Unit {
    /**
     * Calls the presenter's back handler with no arguments and returns Unit.
     */
    override fun invoke() = receiver.finishIfDone()
}
