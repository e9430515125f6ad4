/*
 * Thin front door over FeedUpdater: each method picks which sections to load, how many items and
 * which callback to report through, then hands everything to FeedUpdater.fetch or one of its
 * single-section calls. The filtered reloads report through an RxJava Subject once the fetch
 * callback runs, while the batch update reports through an observer attached to the first section
 * only. Nothing is kept here between calls.
 */
package flipboard.service

import app.math.Observer
import io.reactivex.rxjava3.subjects.Subject

/**
 * Updates of several sections at once (home carousel, table of contents, first launch), each
 * done through [FeedUpdater] in one request to the app's server.
 */
object SectionUpdater {

    /** Updates one section: [force] loads even when it is fresh, [loadMore] asks its next page. */
    @JvmStatic
    fun update(section: Section, force: Boolean, loadMore: Boolean) {
        // loadMore goes to updateSection and a plain update to updateFeed; both pass force through
        // unchanged.
        if (loadMore) {
            FeedUpdater.updateSection(section, force)
        } else {
            FeedUpdater.updateFeed(section, force)
        }
    }

    /**
     * Loads [sections] in one request. [coverSectionIds] name the sections that make the cover,
     * [queryParams] go into the request, and [observer] is told the first section's progress
     * (IN_PROGRESS true/false, EXCEPTION).
     */
    @JvmStatic
    fun update(
        sections: List<Section>,
        wasAutoRefresh: Boolean,
        loadMore: Boolean,
        limit: Int,
        coverSectionIds: List<String>,
        queryParams: Map<String, Any>,
        observer: Observer<Section, Section.UpdateType, Any?>?
    ) {
        // Only the first section gets the observer, so progress of the other sections in the batch
        // is never reported to it.
        if (observer != null) {
            sections.firstOrNull()?.addObserver(observer)
        }
        // A limit of zero or less is sent as 0, so -5 and 0 both reach fetch as 0.
        FeedUpdater.fetch(
            sections, loadMore, wasAutoRefresh,
            limit = if (limit > 0) limit else 0,
            coverSections = coverSectionIds,
            queryParams = queryParams
        )
    }

    /** Loads each of [sections] with at most [limit] items. */
    @JvmStatic
    fun updateSections(sections: Collection<Section>, wasAutoRefresh: Boolean, loadMore: Boolean, limit: Int) {
        FeedUpdater.fetch(sections.toList(), loadMore, wasAutoRefresh, limit = limit)
    }

    /** Reloads [sections] from their first page. */
    @JvmStatic
    fun refresh(sections: List<Section>, wasAutoRefresh: Boolean, loadMore: Boolean) {
        FeedUpdater.fetch(sections, loadMore, wasAutoRefresh)
    }

    /**
     * Reloads [sections] with at most [maxItemsPerSection] items each; boards only with
     * [includeBoard], account-backed service feeds only with [refreshServices]. [subject] gets the
     * sections once the load has ended (also when it failed).
     */
    @JvmStatic
    fun refreshSections(
        sections: List<Section>,
        includeBoard: Boolean,
        refreshServices: Boolean,
        maxItemsPerSection: Int,
        subject: Subject<List<Section>>
    ) {
        // A section is kept only if each flag allows it: with includeBoard false and
        // refreshServices true, boards drop out while account-backed feeds stay.
        val toRefresh = sections.filter { (includeBoard || !it.isBoard) && (refreshServices || !it.isAccountBacked) }
        FeedUpdater.fetch(toRefresh, loadMore = false, wasAutoRefresh = true, limit = maxItemsPerSection) {
            // The subject gets the whole list passed in, including sections the filter left out.
            subject.onNext(sections)
        }
    }

    /** Same as [refreshSection]. */
    @JvmStatic
    fun fetchSection(section: Section, fetchNewItems: Boolean, commentary: Boolean) =
        refreshSection(section, fetchNewItems, commentary)

    /**
     * Reloads [sections] as [refreshSections] does; [observer] gets the sections once the load has
     * ended (also when it failed) and then completes.
     */
    @JvmStatic
    fun fetchSections(
        sections: List<Section>,
        includeBoard: Boolean,
        refreshServices: Boolean,
        maxItemsPerSection: Int,
        observer: Subject<in List<Section>>
    ) {
        // Same filter as refreshSections.
        val toRefresh = sections.filter { (includeBoard || !it.isBoard) && (refreshServices || !it.isAccountBacked) }
        FeedUpdater.fetch(toRefresh, loadMore = false, wasAutoRefresh = true, limit = maxItemsPerSection) {
            observer.onNext(sections)
            // Completing ends the subject, so it can serve only one such load.
            observer.onComplete()
        }
    }

    /**
     * Refreshes what the section shows: with [fetchNewItems] its feed is loaded again, otherwise
     * the items kept on disk are shown again; with [commentary] the likes and comments of its
     * items are fetched too.
     */
    @JvmStatic
    fun refreshSection(section: Section, fetchNewItems: Boolean, commentary: Boolean) {
        // Without fetchNewItems nothing is requested; the section is rebuilt from what
        // restoreFromCache finds.
        if (fetchNewItems) {
            FeedUpdater.refreshSectionForced(section, false, false)
        } else {
            section.restoreFromCache()
        }
        if (commentary) {
            // The commentary request covers the items the section holds at this moment.
            FlipboardManager.instance.commentaryFetcher.fetchForItems(ActivityFetcher.buildActivityMap(section.items, true))
        }
    }
}
