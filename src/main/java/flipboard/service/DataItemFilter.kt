package flipboard.service

import cd.h_2

// Lets only feed load results through
private object DataItemFilter : h_2<Section.SectionEvent> {
    /**
     * Must run before ItemIdMapper, which casts without checking.
     */
    override fun test(it: Section.SectionEvent): Boolean = it is Section.SectionEvent.FeedLoadResult
}
