/*
 * Fetches social activity for feed items by id, caches each response as JSON, and passes the
 * results to a callback. fetchActivity drops synthetic ids and ids that already have a request
 * outstanding. It then either answers from the cache, when there is no connection or cellular use
 * is restricted, or calls the API, caches each returned item and delivers the result.
 * fetchForItems writes the results back onto FeedItems with an expiry time. The companion builds
 * the id-to-item maps and prefetches activity for the groups around a scroll position.
 */
package flipboard.service

import app.math.RxUtils
import app.rx.ApiSubscriber
import com.google.gson.reflect.TypeToken
import flipboard.gui.section.Group
import flipboard.json.Json
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.util.FlipLog
import android.util.ArrayMap
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import flipboard.util.TimeUtil

class ActivityFetcher {
    /**
     * Works as a concurrent set of ids whose request is still outstanding; putIfAbsent lets only
     * the first caller claim an id.
     */
    private val requestedIds = ConcurrentHashMap<String, String>()
    /**
     * Maps an id to its item's serialized JSON, behind a synchronized wrapper so reads and writes
     * from different callbacks share one lock.
     */
    private val cache: MutableMap<String, String> = Collections.synchronizedMap(LruItemMap())

    internal class ItemTypeToken : TypeToken<CommentaryResult.Item<FeedItem>>()

    /**
     * The third argument makes the map access-ordered, so each read refreshes an entry and the
     * least recently used entry is dropped once the size passes 1000.
     */
    internal class LruItemMap : LinkedHashMap<String, String>(100, 1f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            return size > 1000
        }
    }

    /**
     * Answers every needed id without the network: a cached id gets its stored item with ttl 60,
     * and an uncached id gets an empty item with ttl 10, so it is retried sooner.
     */
    private fun deliverCached(needed: List<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        if (needed.isEmpty()) {
            return
        }

        var countFound = 0
        val resultItems = needed.mapNotNull { id ->
            // look for cached response
            var serviceItem: CommentaryResult.Item<FeedItem>? = null
            val itemJson = cache[id]
            if (itemJson != null) {
                // If the stored JSON does not parse, the item stays null and mapNotNull drops that
                // id from the result.
                serviceItem = Json.fromJson(itemJson, ItemTypeToken())
                if (serviceItem != null) {
                    serviceItem.ttl = 60
                    countFound++
                }
            } else {
                // nothing cached, emulates NO activity
                serviceItem = CommentaryResult.Item<FeedItem>(id, ttl = 10)
            }
            serviceItem
        }

        if (countFound > 0) {
            log.d { "found $countFound cached entries of ${needed.size}" }
        }

        onFetchSuccess(CommentaryResult<FeedItem>(resultItems))
    }

    private fun cacheItems(result: CommentaryResult<FeedItem>) {
        for (item in result.items) {
            val responseJson = Json.toJson(item)
            // An item without an id is serialized but not stored.
            item.id?.let { cache.put(it, responseJson) }
        }
    }

    /**
     * For example, ids [a, b, synthetic1] with b still in flight give fetchIds [a].
     */
    fun fetchActivity(ids: Collection<String>, onFetchSuccess: (CommentaryResult<FeedItem>) -> Unit) {
        // the ids that still need to be fetched
        val fetchIds = ids.filter { id ->
            !id.contains("synthetic") && this.requestedIds.putIfAbsent(id, id) == null
        }

        log.d { "${fetchIds.size} of ${ids.size} ids need fetching" }

        if (fetchIds.isEmpty()) {
            // An empty result is still delivered, so the caller gets a callback even when nothing
            // is fetched.
            onFetchSuccess.invoke(CommentaryResult())
            return
        }

        val manager = FlipboardManager.instance
        // When not fetching, the claimed ids are released at once so a later call can retry, and
        // cached data is served instead.
        if (!manager.networkManager.isConnected()) {
            // no connection
            requestedIds.keys -= fetchIds
            log.d { "not fetching activity for ${fetchIds.size} items, no connection" }
            deliverCached(fetchIds, onFetchSuccess)
        } else if (manager.networkManager.isCellularRestricted()) {
            // no wifi
            requestedIds.keys -= fetchIds
            log.d { "not fetching activity for ${fetchIds.size} items, no wifi" }
            deliverCached(fetchIds, onFetchSuccess)
        } else {
            log.d { "fetching activity for ${fetchIds.size} items" }

            // Items are cached before the callback runs; doFinally keeps the ids claimed for
            // another 1000 ms after success or error, so repeat calls in that window skip them.
            RxUtils.applySchedulers(manager.contentService.api.getActivity(fetchIds))
                .doOnNext { result: CommentaryResult<FeedItem> ->
                    cacheItems(result)
                    onFetchSuccess.invoke(result)
                }
                .doFinally {
                    // release the requested ids after a short delay
                    FlipboardManager.instance.scheduleDelayed(1000) { requestedIds.keys -= fetchIds }
                }
                .subscribe(ApiSubscriber())
        }
    }

    /**
     * Each returned item's ttl becomes an absolute expiry of now plus its length in milliseconds;
     * ids with no matching FeedItem are logged and skipped.
     */
    fun fetchForItems(itemMap: Map<String, FeedItem>) {
        fetchActivity(itemMap.keys) { result ->
            log.d { "result ${result.items}" }

            val now = System.currentTimeMillis()
            for (item in result.items) {
                val fl = itemMap[item.id]
                if (fl == null) {
                    log.d { "null item for ${item.id}" }
                    continue
                }
                fl.setActivity(item, now + TimeUtil.toMillis(item.ttl))
            }
        }
    }

    companion object {
        private val log = FlipLog.getOrCreateLog("activity")

        /**
         * Pre-fetches activity for the entries near the given position.
         */
        fun prefetchActivity(position: Int, groups: List<Group>) {
            // prefetch and cache activity for subset of items near given position
            val visibleFirst = (position - 2).coerceAtLeast(0)
            // Two groups on each side, clamped to the list; for example, position 1 of 10 groups
            // gives 0..3.
            val visibleLast = (position + 2).coerceAtMost(groups.size - 1)
            val visibleRange = visibleFirst..visibleLast
            val visibleItems = mutableListOf<FeedItem>()
            for (index in visibleRange) {
                visibleItems.addAll(groups[index].items)
            }
            val requestItems = buildActivityMap(visibleItems, true)
            // If nothing near the position needs activity, the wider range is not fetched either.
            if (requestItems.isEmpty()) {
                return
            }

            // fetch farther range too
            val refetchFirst = (position - 5).coerceIn(0, visibleFirst)
            val refetchLast = (position + 5).coerceIn(visibleLast, groups.size - 1)
            val refetchRange = refetchFirst..refetchLast
            val refetchFarItems = mutableListOf<FeedItem>()
            for (index in refetchRange) {
                if (visibleRange.contains(index)) {
                    continue // duplicate
                }
                refetchFarItems.addAll(groups[index].items)
            }
            // When a key appears in both maps, the entry from the farther map wins.
            val refetchMap = requestItems + buildActivityMap(refetchFarItems, true)
            FlipboardManager.instance.commentaryFetcher.fetchForItems(refetchMap)
        }

        fun buildActivityMap(items: List<FeedItem>, includeSubItems: Boolean, isEditionsFeed: Boolean = false): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return emptyMap()
            }

            var allItems = items
            // Adds each item's refersTo and its child items, except a child with its parent's id;
            // these added items are not expanded further.
            if (includeSubItems) {
                // gather "referenced" items
                val referenced = items.mapNotNull { item -> item.refersTo }
                allItems = items + referenced

                // gather collection items
                allItems = allItems + items.flatMap { item ->
                    item.items?.filter { child ->
                        // skip the item itself
                        child.id != item.id
                    } ?: emptyList()
                }
            }

            val nowMillis = System.currentTimeMillis()
            val activityMap = ArrayMap<String, FeedItem>()

            // An item is keyed by its section's socialId in an editions feed and otherwise by its
            // socialActivityId; items without that key are left out, and a later item with the
            // same key replaces an earlier one.
            allItems.forEach { item ->
                if (item.canFetchActivity() && item.shouldFetchActivity(nowMillis)) {
                    if (isEditionsFeed) {
                        item.section?.socialId?.let { activityMap[it] = item }
                    } else {
                        item.socialActivityId?.let { activityMap[it] = item }
                    }
                }

                // Cross-posts are checked even when their parent item was skipped, and are always
                // keyed by socialActivityId.
                item.crossPosts?.forEach { crosspost ->
                    if (crosspost.canFetchActivity() && crosspost.shouldFetchActivity(nowMillis)) {
                        crosspost.socialActivityId?.let { activityMap[it] = crosspost }
                    }
                }
            }

            return activityMap
        }
    }
}
