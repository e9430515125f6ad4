/*
 * Every entry point ends in fetch, which sends one request for all given sections and registers
 * them in inFlight under one shared CompositeDisposable. It parses the streamed body into
 * FeedItems on an io thread and hands each item to its section as metadata, sidebar, content or a
 * page end. Each section gets onFetchQueued and onFetchStarted, then onFetchFinished,
 * onFetchFailed or onFetchCancelled, and its inFlight entry goes when its page ends, the stream
 * stops or it is cancelled. cancel disposes the shared holder, stopping the request for every
 * section in it. The chain has no observeOn, so Section callbacks run on the thread the stream
 * emits on.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import invites.SectionInviteStore
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads sections' feeds from the app's server (FlapApi "v1/users/updateFeed") and feeds the
 * result into each [Section] (items, metadata, paging state and its events).
 *
 * The server answers with a stream of JSON objects, each a [FeedItem]:
 * - an item of type "metadata" carries the feed's metadata in its `section`;
 * - an item of type "sidebar" carries the feed's sidebar in its `groups`;
 * - an item with `EOS` set ends the feed's page; its `pageKey` asks for the next page and
 *   `neverLoadMore` says there is none;
 * - any other item is content of the feed named by its `sectionID` (or of the only feed asked).
 */
object FeedUpdater {

    /** What the last completed load of a section gave. */
    class LoadedFeed(val sectionId: String?, val itemCount: Int, val loadedAt: Long)

    private val log = FlipLog.create("FeedUpdater")

    /** Running fetches by section remote id, so a section is not fetched twice at once. */
    private val inFlight = ConcurrentHashMap<String, Disposable>()

    /**
     * Loads the section's feed: when [force] is false, only a section with nothing loaded or
     * stale items is fetched. [useSpaceLayout] asks for the new layout variant ("ngl"); a
     * [limit] of 0 takes the page size that config.json gives.
     */
    @JvmStatic
    @JvmOverloads
    fun updateFeed(section: Section, force: Boolean, useSpaceLayout: Boolean = false, limit: Int = 0) {
        /**
         * Skips only when all three hold: not forced, not needing an update, and finished; a
         * section that needs no update but is not finished is still fetched.
         */
        if (!force && !section.needsUpdate() && section.isFinished) {
            return
        }
        /**
         * A forced call counts as user-driven, an unforced one as an automatic refresh.
         */
        fetch(listOf(section), loadMore = false, wasAutoRefresh = !force, limit = limit, ngl = useSpaceLayout)
    }

    /**
     * Loads according to the feed update mode: "refresh" reloads the feed from its first page
     * even while a load runs; any other mode is a normal update.
     */
    @JvmStatic
    fun update(section: Section, wasAutoRefresh: Boolean, mode: String?) {
        if (mode == "refresh") {
            refreshSectionForced(section, wasAutoRefresh, false)
        } else {
            updateFeed(section, !wasAutoRefresh)
        }
    }

    /** Loads the next page when the server offered one, else updates the feed. */
    @JvmStatic
    fun updateSection(section: Section, force: Boolean) {
        // A next page needs both a page key from the last page end and a feed not marked ended.
        if (section.pageKey != null && !section.isEndOfFeed) {
            fetch(listOf(section), loadMore = true, wasAutoRefresh = false)
        } else {
            updateFeed(section, force)
        }
    }

    /** Whether a load of [section]'s feed is running. */
    @JvmStatic
    fun isFetching(section: Section): Boolean = section.remoteId?.let { inFlight.containsKey(it) } ?: false

    /** Reloads the feed ([loadMore] false) or loads its next page ([loadMore] true). */
    @JvmStatic
    fun refreshSection(section: Section, wasAutoRefresh: Boolean, loadMore: Boolean) {
        // Without a page key a load-more request becomes a reload from the first page.
        fetch(listOf(section), loadMore = loadMore && section.pageKey != null, wasAutoRefresh = wasAutoRefresh)
    }

    /** Like [refreshSection], but a load already running for the section is cancelled first. */
    @JvmStatic
    fun refreshSectionForced(section: Section, wasAutoRefresh: Boolean, loadMore: Boolean) {
        // Without this the fetch filter would drop the section while its old load is still in
        // inFlight.
        cancel(section)
        refreshSection(section, wasAutoRefresh, loadMore)
    }

    @JvmStatic
    fun refreshSections(section: Section, wasAutoRefresh: Boolean, loadMore: Boolean) {
        refreshSectionForced(section, wasAutoRefresh, loadMore)
    }

    /** Stops a running load of the section. */
    @JvmStatic
    fun cancel(section: Section) {
        // Returns when the section has no remote id or nothing runs for it.
        val running = section.remoteId?.let { inFlight.remove(it) } ?: return
        // One holder serves every section of a multi-section request, so their entries go too:
        // cancelling one section stops the request for all of them.
        inFlight.values.removeAll { it === running }
        // Disposing tells each section of the request whose page has not ended that its load was
        // cancelled.
        running.dispose()
    }

    /**
     * Fetches [sections] in one request. [coverSections] names the sections whose first items
     * make the cover; [queryParams] go into the request as they are.
     */
    @JvmStatic
    fun fetch(
        sections: List<Section>,
        loadMore: Boolean,
        wasAutoRefresh: Boolean,
        limit: Int = 0,
        ngl: Boolean = false,
        coverSections: List<String>? = null,
        queryParams: Map<String, Any> = emptyMap(),
        onDone: (() -> Unit)? = null
    ) {
        // Sections without a remote id, already loading, or asked for more after their feed ended
        // are left out.
        val toFetch = sections.filter { section ->
            val id = section.remoteId
            id != null && !inFlight.containsKey(id) && !(loadMore && section.isEndOfFeed)
        }
        if (toFetch.isEmpty()) {
            // onDone still runs when nothing is fetched, so a caller waiting on it is not left
            // hanging.
            onDone?.invoke()
            return
        }
        // Two sections with remote ids a and b are asked for as "a,b".
        val ids = toFetch.joinToString(",") { it.remoteId }
        val api = FlipboardManager.instance.contentService.getApiService()
        // A positive limit wins; otherwise config.json gives separate page sizes for a first page
        // and for more.
        val pageLimit = if (limit > 0) limit else if (loadMore) ConfigManager.config.FeedFetchLoadMoreItemCount else ConfigManager.config.FeedFetchInitialItemCount
        val request: Observable<ResponseBody> = if (loadMore) {
            // One page key per request: paging continues the first section's feed.
            api.updateFeedPage(ids, pageLimit, toFetch.first().pageKey, ngl)
        } else {
            // A full load goes out with an empty body; cover sections travel comma-joined, or as
            // null when none are given.
            api.updateFeed(
                ids, wasAutoRefresh, pageLimit, coverSections?.joinToString(","), ngl, queryParams,
                "".toRequestBody(null)
            )
        }
        // newItems counts content items per section so a page end can tell whether anything new
        // came; ended collects sections whose page has ended, so later error, completion or cancel
        // handling skips them.
        val newItems = HashMap<Section, Int>()
        val ended = HashSet<Section>()
        toFetch.forEach {
            // Each section learns it is queued before the request is subscribed.
            it.onFetchQueued()
            newItems[it] = 0
        }
        // Disposing the holder runs this action as one of its members, telling every section not
        // yet ended that its load was cancelled, and disposes the subscription added below.
        val holder = CompositeDisposable(Disposable.fromAction { toFetch.filter { it !in ended }.forEach { it.onFetchCancelled() } })
        toFetch.forEach { section -> inFlight[section.remoteId] = holder }
        val disposable = request
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { toFetch.forEach { it.onFetchStarted(loadMore) } }
            .flatMap { body -> fetchFeedItemsFor(body) }
            .concatMap { item -> FeedItemObservableMapper.apply(item) }
            .subscribe(
                { item ->
                    val section = routeItem(toFetch, item)
                    // An invite to contribute to the section comes with its feed; its cover offers to accept it.
                    item.invite?.let { SectionInviteStore.addInvite(section.remoteId, it) }
                    when {
                        // A page end leaves inFlight for just this section, so it can be fetched
                        // again while the other sections of the request keep streaming.
                        item.EOS -> {
                            section.onFetchFinished(loadMore, item.pageKey, item.neverLoadMore, (newItems[section] ?: 0) > 0)
                            ended.add(section)
                            inFlight.remove(section.remoteId)
                        }
                        item.isType("metadata") -> item.section?.let { section.setMeta(it) }
                        item.isSidebar -> item.groups?.let { section.setSidebarGroups(it) }
                        else -> {
                            // Only content items count towards newItems; metadata, sidebars and
                            // page ends do not.
                            section.addItem(item, loadMore)
                            newItems[section] = (newItems[section] ?: 0) + 1
                        }
                    }
                },
                { error ->
                    log.warn("updateFeed failed for %s: %s", ids, error)
                    // Only sections whose page had not ended hear of the failure.
                    toFetch.filter { it !in ended }.forEach {
                        inFlight.remove(it.remoteId)
                        it.onFetchFailed(loadMore, error)
                    }
                    onDone?.invoke()
                },
                {
                    // A stream without an end marker for a section ends that section's page.
                    toFetch.filter { it !in ended }.forEach {
                        inFlight.remove(it.remoteId)
                        // No page key and neverLoadMore true, so these sections offer no next
                        // page.
                        it.onFetchFinished(loadMore, null, true, (newItems[it] ?: 0) > 0)
                    }
                    onDone?.invoke()
                }
            )
        // Added after subscribing; a holder disposed in the meantime disposes the added
        // subscription at once, so a cancel in between still stops the stream.
        holder.add(disposable)
    }

    /** The section an item of a multi-section response belongs to. */
    private fun routeItem(sections: List<Section>, item: FeedItem): Section {
        // An item without a section id, or with one that no requested section matches, goes to the
        // first section.
        val id = item.sectionID ?: return sections.first()
        return sections.firstOrNull { Section.remoteIdsMatch(it.remoteId, id) } ?: sections.first()
    }

    /** Parses a response body of the updateFeed stream into its items, closing the body after. */
    @JvmStatic
    fun fetchFeedItemsFor(responseBody: ResponseBody): Observable<FeedItem> {
        // Observable.using opens the stream per subscription and runs the cleanup when the stream
        // completes, fails or is disposed.
        return Observable.using(
            { Json.streamOfType(responseBody.byteStream(), object : TypeToken<FeedItem>() {}) },
            { iterator ->
                Observable.fromIterable(Iterable { iterator }).filter { it != null }
            },
            { iterator ->
                iterator.close()
                responseBody.close()
            }
        )
    }

    /**
     * Fills a discovery-module group with the items of the feed it stands for; the group is
     * emitted as it was when that feed cannot be loaded.
     */
    @JvmStatic
    fun fetchSocialFeedItemsFor(item: FeedItem): Observable<FeedItem> {
        // A group with neither id is emitted unchanged, without a request.
        val feedId = item.remoteid ?: item.sectionID ?: return Observable.just(item)
        return FlipboardManager.instance.contentService.getApiService()
            .updateFeedSections(feedId)
            .subscribeOn(Schedulers.io())
            .flatMap { body -> fetchFeedItemsFor(body) }
            .filter { !it.EOS && !it.isType("metadata") && !it.isSidebar }
            .toList()
            .map { children ->
                if (children.isNotEmpty()) {
                    // An empty child list keeps the group's existing items.
                    item.items = children
                }
                item
            }
            .toObservable()
            .onErrorReturnItem(item)
    }
}
