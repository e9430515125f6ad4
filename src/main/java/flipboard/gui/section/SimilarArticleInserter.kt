/*
 * Inserts one related story into a section a few seconds after an item is shown.
 * insertSimilarStories waits for a remotely set delay and fetches the item's related-story groups
 * on an IO thread. It picks the first story that the user has not hidden and whose URL is not
 * already in the section. On the main thread it then updates the section's ad targeting, passes
 * the story to the callback and records it. Only one request is pending at a time, and
 * setActive(true) cancels it.
 */
package flipboard.gui.section

import ads.reporting.AdHelper
import app.collections.isNotNullOrEmpty
import app.math.observeOnMain
import app.math.subscribeOnIo
import flipboard.abtest.RemoteFlags
import flipboard.json.Json
import flipboard.json.readAll
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.mapNotNull
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.rx.ApiSubscriber
import java.util.concurrent.TimeUnit

/**
 * Manages inserting similar articles
 */
class SimilarArticleInserter(
    private val section: Section,
    private val articleInsertHandler: (FeedItem) -> Unit,
) {
    /**
     * Records inserted stories. insertSimilarStories returns early for any item recorded here
     * until clearInsertedItems is called.
     */
    private val insertedItems = HashSet<FeedItem>()
    /**
     * The pending request. doFinally sets it back to null when the request completes or is
     * disposed.
     */
    private var subscription: Disposable? = null

    private val logger = FlipLog.createLog(SimilarArticleInserter::class.java.simpleName)

    private fun hasDuplicateInSection(feedItem: FeedItem): Boolean {
        // AMP items are compared by AMP URL and other items by source URL, across both the
        // section's items and its mutable items.
        return if (feedItem.isAMP) {
            section.items.any { it.sourceAMPURL == feedItem.sourceAMPURL } ||
                section.mutableItems.any { it.sourceAMPURL == feedItem.sourceAMPURL }
        } else {
            section.items.any { it.sourceURL == feedItem.sourceURL } ||
                section.mutableItems.any { it.sourceURL == feedItem.sourceURL }
        }
    }

    private fun fetchRelatedStories(remoteId: String): Observable<List<FeedItem>> {
        // Each streamed top-level item that is a group with children becomes one emitted list of
        // those children; all other items are dropped.
        return FlipboardManager.instance.contentService.client
            .getRelatedStories(remoteId)
            .subscribeOnIo()
            .flatMap { Observable.fromIterable(Json.fromJsonStreaming(it.byteStream(), FeedItem::class.java).readAll()) }
            .filter { it.isGroup && it.items.isNotNullOrEmpty() }
            .map { it.items ?: listOf() }
    }

    private fun isInserted(feedItem: FeedItem) = insertedItems.contains(feedItem)

    fun clearInsertedItems() {
        insertedItems.clear()
    }

    /** The page became active (true) or inactive; see [onActiveChanged]. */
    fun setActive(active: Boolean) {
        onActiveChanged(active)
    }

    /**
     * Only becoming active cancels; becoming inactive leaves a pending insertion running.
     */
    fun onActiveChanged(isActive: Boolean) {
        if (isActive) {
            logger.debug("Canceling similar article insertion")
            subscription?.dispose()
        }
    }

    /**
     * Inserts a similar story from the item's section link after a delay. If the user becomes
     * active, the operation is canceled.
     */
    fun insertSimilarStories(feedItem: FeedItem) {
        val remoteId = feedItem.moreStoriesUserSectionLink?.remoteid
        if (remoteId.isNullOrEmpty()) {
            logger.debug("No provided section links to retrieve similar stories.")
            return
        }

        // A negative delay turns the feature off, and zero inserts as soon as the fetch returns.
        val delaySeconds = RemoteFlags.getInsertSimilarArticleDelaySeconds()

        // invalid delay or item already inserted, nothing to do
        if (delaySeconds < 0 || isInserted(feedItem)) return

        // A new request replaces any pending one.
        subscription?.dispose()

        subscription = Observable
            .just(remoteId)
            .delay(delaySeconds, TimeUnit.SECONDS)
            .flatMap(::fetchRelatedStories)
            .mapNotNull {
                // Takes the first child of each group that passes both filters; a group with no
                // such child emits nothing.
                it.filter { !FlipboardManager.instance.user.isItemHidden(it, true) && !hasDuplicateInSection(it) }.firstOrNull()
            }
            .observeOnMain()
            .doOnNext { similarFeedItem ->
                if (similarFeedItem.sourceDomain != null) {
                    val gamAdUnit = AdHelper.findGamAdUnit(section)
                    if (gamAdUnit != null) {
                        gamAdUnit.kvs?.let { kvs ->
                            @Suppress("UNCHECKED_CAST")
                            val sourceDomains = (kvs["source_domains"] as? List<Any?>) ?: mutableListOf()
                            // The story's domain is added to the ad unit's source_domains only if
                            // it is not already listed, and a copied map is assigned back. For
                            // example, [a.com] with b.com becomes [a.com, b.com].
                            val sourceDomainForQuery = if (sourceDomains.contains(similarFeedItem.sourceDomain)) {
                                sourceDomains
                            } else {
                                sourceDomains + similarFeedItem.sourceDomain
                            }
                            val mutableKVs = kvs.toMutableMap()
                            mutableKVs["source_domains"] = sourceDomainForQuery
                            gamAdUnit.kvs = mutableKVs
                        }
                    }
                }

                logger.debug("Attempting to insert similar feed item: ${similarFeedItem.title}")
                // The story is also added to the section's mutable items, so later
                // hasDuplicateInSection checks reject it.
                articleInsertHandler.invoke(similarFeedItem)
                insertedItems += similarFeedItem
                section.mutableItems.add(similarFeedItem)
            }
            .doFinally { subscription = null }
            .subscribeWith(ApiSubscriber())
    }
}
