/*
 * A two-argument callback that passes a topic source and its selected flag unchanged to the view
 * model's toggleFilterSource.
 */
package customfeed

internal class SetFilterSelectedRef(private val receiver: CustomFeedViewModel) : (TopicFeedSource, Boolean) -> Unit {

    override fun invoke(source: TopicFeedSource, selected: Boolean) {
        invokeSetFilterSelected(source, selected)
    }

    fun invokeSetFilterSelected(source: TopicFeedSource, selected: Boolean) {
        receiver.toggleFilterSource(source, selected)
    }
}
