/*
 * When the title is entered, only the save-enabled state is recomputed, through updateSaveEnabled.
 */
package customfeed

internal class TitleEnteredRef(private val receiver: CustomFeedViewModel) : () -> Unit {

    override fun invoke() {
        invokeTitleEntered()
    }

    fun invokeTitleEntered() {
        receiver.updateSaveEnabled()
    }
}
