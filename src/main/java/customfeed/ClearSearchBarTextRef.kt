/*
 * Does the same forwarding as ClearSearchBarTextCallback, but through a named
 * invokeClearSearchBarText method.
 */
package customfeed

internal class ClearSearchBarTextRef(private val receiver: CustomFeedViewModel) : () -> Unit {

    override fun invoke() {
        invokeClearSearchBarText()
    }

    fun invokeClearSearchBarText() {
        receiver.clearSearch()
    }
}
