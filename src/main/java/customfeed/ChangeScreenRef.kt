/*
 * Forwards screen changes to the view model's setScreen as a (CustomFeedScreen) -> Unit function
 * value.
 */
package customfeed

internal class ChangeScreenRef(private val receiver: CustomFeedViewModel) : (CustomFeedScreen) -> Unit {

    override fun invoke(screen: CustomFeedScreen) {
        invokeChangeScreen(screen)
    }

    fun invokeChangeScreen(screen: CustomFeedScreen) {
        receiver.setScreen(screen)
    }
}
