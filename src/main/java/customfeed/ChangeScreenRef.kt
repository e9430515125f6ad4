package customfeed

/**
 * Forwards a requested page change to the view model's onChangeScreen.
 */
internal class ChangeScreenRef(private val receiver: CustomFeedViewModel) : (CustomFeedPage) -> Unit {

    override fun invoke(screen: CustomFeedPage) {
        invokeChangeScreen(screen)
    }

    fun invokeChangeScreen(screen: CustomFeedPage) {
        receiver.onChangeScreen(screen)
    }
}
