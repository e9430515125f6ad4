package customfeed

/**
 * Adapts a two-argument callback to setFilterSelected, keeping the source and selected flag in
 * order.
 */
internal class SetFilterSelectedRef(private val receiver: CustomFeedViewModel) : (FilterSource, Boolean) -> Unit {

    override fun invoke(source: FilterSource, selected: Boolean) {
        invokeSetFilterSelected(source, selected)
    }

    fun invokeSetFilterSelected(source: FilterSource, selected: Boolean) {
        receiver.setFilterSelected(source, selected)
    }
}
