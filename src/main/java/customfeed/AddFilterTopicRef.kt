/*
 * Adapts the view model's filter selection to a (FilterType) -> Unit value; invoke forwards each
 * call unchanged.
 */
package customfeed

internal class AddFilterTopicRef(private val receiver: CustomFeedViewModel) : (FilterType) -> Unit {

    override fun invoke(filterType: FilterType) {
        invokeAddFilterTopic(filterType)
    }

    fun invokeAddFilterTopic(filterType: FilterType) {
        receiver.onFilterSelected(filterType)
    }
}
