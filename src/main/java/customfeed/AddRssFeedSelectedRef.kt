/*
 * Exposes the view model's addRssFeed as a (String) -> Unit; invoke passes the entered text
 * straight through.
 */
package customfeed

internal class AddRssFeedSelectedRef(private val receiver: CustomFeedViewModel) : (String) -> Unit {

    override fun invoke(text: String) {
        invokeAddRssFeedSelected(text)
    }

    fun invokeAddRssFeedSelected(text: String) {
        receiver.addRssFeed(text)
    }
}
