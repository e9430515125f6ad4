/*
 * Sends each edit of the feed title text to the view model's setFeedTitle.
 */
package customfeed

internal class TitleChangedRef(private val receiver: CustomFeedViewModel) : (String) -> Unit {

    override fun invoke(title: String) {
        invokeTitleChanged(title)
    }

    fun invokeTitleChanged(title: String) {
        receiver.setFeedTitle(title)
    }
}
