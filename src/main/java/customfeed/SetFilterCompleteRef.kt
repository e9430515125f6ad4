/*
 * Signals that the filter step is complete by calling the view model's onBackPressed on every
 * invoke.
 */
package customfeed

internal class SetFilterCompleteRef(private val receiver: CustomFeedViewModel) : () -> Unit {

    override fun invoke() {
        invokeSetFilterComplete()
    }

    fun invokeSetFilterComplete() {
        receiver.onBackPressed()
    }
}
