package flipboard.service

import io.reactivex.rxjava3.functions.Function

// Maps a feed load result to whether it belongs to the given id
private class ItemIdMapper(private val id: String) : Function<Section.SectionEvent, Boolean> {
    /**
     * The unchecked cast throws for any other event type, so DataItemFilter must come first.
     */
    override fun apply(it: Section.SectionEvent) = (it as Section.SectionEvent.FeedLoadResult).id == id
}
