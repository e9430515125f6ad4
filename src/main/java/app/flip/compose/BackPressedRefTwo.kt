package app.flip.compose

/** Method reference for back pressed callback. */
internal class BackPressedRefTwo(private val receiver: ItemFlipPresenter) : () -> Unit {
    /**
     * Same target as the other back-pressed references; each is a distinct callback object.
     */
    override fun invoke() = receiver.finishIfDone()
}
