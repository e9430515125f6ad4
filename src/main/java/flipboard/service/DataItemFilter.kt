package flipboard.service

import io.reactivex.rxjava3.functions.Predicate

// Lets only feed load results through
private object DataItemFilter : Predicate<Section.SectionEvent> {
    /**
     * Must run before ItemIdMapper, which casts without checking.
     */
    override fun test(it: Section.SectionEvent): Boolean = it is Section.SectionEvent.FeedLoadResult
}
