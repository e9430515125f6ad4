package app.flip.compose

/** Method reference for the add-from-link action. */
internal class AddFromLinkRef(private val receiver: CreateFlipViewModel) : () -> Unit {
    /**
     * Forwards the click to the view model; holds no state of its own.
     */
    override fun invoke() = receiver.showUrl()
}
