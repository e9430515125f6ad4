package flipboard.service

import cd.f_2

// Maps a feed load result to whether it belongs to the given id
private class ItemIdMapper(private val id: String) : f_2<Section.SectionEvent, Boolean> {
    /**
     * The unchecked cast throws for any other event type, so DataItemFilter must come first.
     */
    override fun apply(it: Section.SectionEvent) = (it as Section.SectionEvent.FeedLoadResult).id == id
}
