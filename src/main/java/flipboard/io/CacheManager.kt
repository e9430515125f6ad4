/*
 * Keeps the user's home-carousel favorites and opt-outs in step across the server, a persisted
 * user-data cache under the keys "favorites" and "version", and an in-memory set of Section
 * objects. Reads go through fetchFavorites. It serves the persisted entry when that entry's
 * version is at least the stored version, and otherwise asks the server and stores the reply;
 * either way it turns feed entries into Sections that are added to favoriteSections. Mutations
 * either store the list the server returns or drop the persisted favorites and refetch, and
 * CacheUpdatedEvent is emitted on events when fresh server data was stored. Lookups such as
 * findSection and topicSections only read the in-memory set, so they reflect whatever earlier
 * fetches have built.
 */
package flipboard.io

import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.InvalidStateError
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.DurationFormatter
import io.reactivex.rxjava3.core.Observable
import app.rx.ApiSubscriber
import app.rx.EventSubject
import app.rx.Optional2
import app.math.RxUtils
import java.util.concurrent.TimeUnit

object CacheManager {
    sealed class CacheEvent {
        /**
         * Emitted by fetchFavorites only after server data was stored, and by
         * storeFavoritesResponse after it writes a server reply; the init block below listens for
         * it.
         */
        class CacheUpdatedEvent(val favoritesAndOptOuts: FavoritesAndOptOuts) : CacheEvent(), Event.Updated {
            /** The favorites and opt-outs now cached. */
            val cache: FavoritesAndOptOuts
                get() = favoritesAndOptOuts

            /** [cache], under the name the board screens read. */
            val userCache: FavoritesAndOptOuts
                get() = favoritesAndOptOuts
        }
    }

    /**
     * Single subject for every CacheEvent; both the events() function and CacheEventBus read from
     * it.
     */
    @JvmField
    val events = EventSubject<CacheEvent>()

    /** Kinds of cache event, for screens that check an event by kind. */
    object Event {
        /** The cached favorites changed ([CacheEvent.CacheUpdatedEvent]). */
        interface Updated
    }

    /** The cache events ([events]) under the bus name some screens use. */
    class CacheEventBus internal constructor() {
        fun cacheEvents(): Observable<CacheEvent> = events.events()
    }

    @JvmField
    val bus = CacheEventBus()

    /** The cache events as an observable ([events]). */
    fun events(): Observable<CacheEvent> = events.events()

    /** Loads the favorites and opt-outs ([fetchFavorites]). */
    fun load(): Observable<FavoritesAndOptOuts> = fetchFavorites()

    /** The home carousel's sections, refreshed from the server on request. */
    class Boards internal constructor() {
        /** Same as [refreshFavorites]. */
        fun refresh() = refreshFavorites()

        /** How many of the user's favorite sections are boards. */
        fun count(): Int = favoriteSections.count { it.isBoard }
    }

    @JvmField
    val boards = Boards()

    /**
     * Size of the favorites list from the most recent buildFavorites; only buildFavorites writes
     * it, and opt-outs are not counted.
     */
    private var favoriteCount = 0

    /**
     * Grows with every Section that toSection builds, opt-outs included, and shrinks only on a
     * successful removeFavorites or on clearCache. Replacing the whole set on each change keeps
     * earlier snapshots unchanged for code iterating them.
     */
    private var favoriteSections: Set<Section> = emptySet()

    /**
     * Runs once, on first access to the object. Debouncing by 3 seconds means a burst of
     * qualifying updates triggers a single user refresh, issued 3 seconds after the last one.
     */
    init {
        events.asObservable().filter {
            it is CacheEvent.CacheUpdatedEvent && it.favoritesAndOptOuts.favorites.any { section ->
                section.isBoard && section.meta.rootTopic == null
            }
        }.debounce(3, TimeUnit.SECONDS).doOnNext {
            // Favorite boards without a root topic: refresh the user data from the server
            RxUtils.subscribeOnIo(FlipboardManager.getInstance().getContentService().refreshUser()).subscribe(ApiSubscriber())
        }.subscribe()
    }

    @JvmStatic
    fun clearCache() {
        // Clears the whole user-data cache, the "version" key included, so currentVersion()
        // returns 0 until a new version is saved.
        UserDataCache.getUserDataCache().clear()
        favoriteSections = emptySet()
    }

    @JvmStatic
    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> {
        // The stored version goes with the request, as it does for the add and remove requests.
        val request = FlipboardManager.getInstance().getContentService().getApi().moveFavorite(
                currentVersion(),
                fromIndex,
                toIndex
        )
        // The move response itself is ignored; the persisted favorites are dropped and refetched
        // so the result reflects the server's new order.
        return RxUtils.subscribeOnIo(request).flatMap {
            clearFavoritesCache()
        }
    }

    /**
     * Removes only "favorites" and keeps "version", so the following fetchFavorites finds no
     * cached entry and must ask the server.
     */
    private fun clearFavoritesCache(): Observable<FavoritesAndOptOuts> {
        UserDataCache.getUserDataCache().remove("favorites")
        return fetchFavorites()
    }

    @JvmStatic
    fun findSection(sectionId: String): Section? {
        // Linear scan; the first section in set order that matchesId wins, and null means no
        // fetched section matches.
        for (section in favoriteSections) {
            if (section.matchesId(sectionId)) {
                return section
            }
        }
        return null
    }

    @JvmStatic
    fun sectionsForService(service: String): List<Section> {
        val list = mutableListOf<Section>()
        for (section in favoriteSections) {
            if (section.service == service) {
                list.add(section)
            }
        }
        return list
    }

    @JvmStatic
    fun cacheValues(): Map<String, Any> {
        return UserDataCache.getUserDataCache().getAll()
    }

    @JvmStatic
    fun saveVersion(version: Int) {
        UserDataCache.getUserDataCache().put(
            "version",
            version
        )
    }

    @JvmStatic
    fun fetchFavorites(): Observable<FavoritesAndOptOuts> {
        val user = FlipboardManager.getInstance().user
        // Logged-out users get empty lists at once, with no cache read, no request and no event.
        if (!user.isLoggedIn()) {
            return Observable.just(FavoritesAndOptOuts(listOf(), listOf()))
        }
        // Set only inside the network branch's doOnNext and read in the final doOnNext. A cache
        // hit or the error fallback therefore never emits CacheUpdatedEvent.
        var updated: Boolean = false

        val cached = RxUtils.subscribeOnIo(Observable.fromCallable<Optional2<FavoritesWithVersion>> { readCachedFavorites() })
            .flatMap {
            val cacheData = it.get()
            // Example: with a cached entry at version 7 and a stored version of 7, the cache is
            // served; if the stored version were 8 the server is asked instead. A missing or
            // unreadable entry also goes to the server.
            if (cacheData?.value != null && cacheData.version >= currentVersion()) {
                return@flatMap Observable.just(cacheData)
            }

            // Sends the current version along with DurationFormatter.formatted(); the reply's
            // results, opt-out feed sections and version are repacked into one
            // FavoritesWithVersion.
            FlipboardManager.getInstance().getContentService().getApi().getFavorites(
                currentVersion(),
                DurationFormatter.formatted()
            )
            .map { FavoritesWithVersion(it.results, it.optOut?.feedSections, it.version) }
            .doOnNext {
                // Only a reply with non-null results is persisted. Saving its version alongside
                // keeps a later read on the cache path, since the cached and stored versions are
                // then equal.
                if (it.value != null) {
                    UserDataCache.getUserDataCache().put(
                        "favorites",
                        it
                    )
                    saveVersion(it.version)
                    updated = true
                }
            }.onErrorReturn {
                // On a request error the stream does not fail: it falls back to the older cached
                // entry, or to empty lists stamped with the current version, so subscribers always
                // get one value.
                return@onErrorReturn cacheData ?: FavoritesWithVersion(
                    listOf(),
                    listOf(),
                    currentVersion()
                )
            }
        }

        // Mapping on the main thread keeps buildFavorites' writes to favoriteSections and
        // favoriteCount, and the event emission, on one thread.
        return RxUtils.observeOnMain(cached)
                .map { favorites ->
                    buildFavorites(favorites)
                }.doOnNext {
                    if (updated) {
                        events.emit(CacheEvent.CacheUpdatedEvent(it))
                    }
                }
    }

    private fun buildFavorites(favorites: FavoritesWithVersion): FavoritesAndOptOuts {
        // Both lists pass through toSection, so opt-outs also join favoriteSections, but only
        // favorites are flagged isFavorite.
        val realFavorites = favorites.value?.map { toSection(it) } ?: emptyList()
        val realOptOuts = favorites.optOut?.map { toSection(it) } ?: emptyList()
        favoriteCount = realFavorites.size
        realFavorites.forEach {
            it.isFavorite = true
        }
        return FavoritesAndOptOuts(
                realFavorites,
                realOptOuts
        )
    }

    private fun toSection(feedSection: FeedSection): Section {
        val sectionId = feedSection.remoteid

        // Lookup order: the user's own section with that id, then a section built by an earlier
        // fetch, then a new Section. Reusing an instance updates it in place, so holders of that
        // object see the new metadata.
        var section: Section =
                FlipboardManager.getInstance().user.getSectionById(sectionId)
                        ?: favoriteSections.firstOrNull {
                            it.remoteId == sectionId
                        } ?: Section(TocSection(sectionId!!))

        section.remoteId = feedSection.remoteid
        val sectionMeta = section.tocSection
        sectionMeta.feedType = feedSection.feedType
        sectionMeta._private = feedSection._private
        sectionMeta.service = feedSection.service
        sectionMeta.title = feedSection.title
        sectionMeta.description = feedSection.description
        sectionMeta.image = feedSection.image
        sectionMeta.boardId = feedSection.boardId
        // A null subsections list from the server becomes empty, so readers never see null here.
        sectionMeta.subsections = feedSection.subsections ?: emptyList()

        val meta = section.meta
        meta.mastheadLogoLight = feedSection.mastheadLogoLight
        meta.mastheadLogoDark = feedSection.mastheadLogoDark
        meta.dynamicFeed = feedSection.dynamicFeed
        meta.mastheadAvatarImageLight = feedSection.mastheadAvatarImageLight


        // Adding an instance already in the set leaves the set as it is.
        favoriteSections = favoriteSections + section
        return section
    }

    /**
     * Any failure while reading or casting the entry is printed and turned into an empty
     * Optional2, which sends fetchFavorites to the server.
     */
    private fun readCachedFavorites(): Optional2<FavoritesWithVersion> {
        return try {
            val cached = UserDataCache.getUserDataCache().get(
                "favorites",
                FavoritesWithVersion::class.java
            )
            // Cast every entry so that a malformed cache entry ends up in the catch below
            cached?.value?.forEach { it as FeedSection }
            Optional2(cached)
        } catch (e: Exception) {
            e.printStackTrace()
            Optional2<FavoritesWithVersion>(null)
        }
    }

    @JvmStatic
    fun currentVersion(): Int {
        // Returns 0 when no version has been saved yet, for example right after clearCache.
        return UserDataCache.getUserDataCache().get<Int>("version", Integer.TYPE) ?: 0
    }

    /**
     * On success, drops and refetches the persisted favorites. On failure, first stores the
     * favorite list the server sent back, if any, so the cache matches the server. It then throws
     * InvalidStateError when maxReached is set, and IllegalStateException otherwise; either way
     * the error reaches the subscriber and no refetch happens.
     */
    private fun handleAddResponse(response: Observable<AddFavoritesResponse>): Observable<FavoritesAndOptOuts> {
        return RxUtils.subscribeOnIo(response).doOnNext {
            if (!it.success) {
                it.favorites?.apply {
                    UserDataCache.getUserDataCache().put(
                        "favorites",
                        FavoritesWithVersion(
                            this.results,
                            this.optOut?.feedSections,
                            this.version
                        )
                    )
                    saveVersion(this.version)
                }

                throw if (it.maxReached) InvalidStateError("Add favorites failed. Home Carousel limit reached!") else IllegalStateException("Add favorites failed.")
            }
        }.flatMap {
            clearFavoritesCache()
        }
    }

    /**
     * Passes the server reply through unchanged and leaves threading to the caller. Because the
     * results and version were just saved together, the inner fetchFavorites takes the cache path
     * with updated false. The event is therefore emitted here, once.
     */
    private fun storeFavoritesResponse(response: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
        return response.doOnNext {
            if (it.results != null) {
                UserDataCache.getUserDataCache().put(
                    "favorites",
                    FavoritesWithVersion(
                        it.results,
                        it.optOut?.feedSections,
                        it.version
                    )
                )
                saveVersion(it.version)

                fetchFavorites().doOnNext { favorites ->
                    events.emit(CacheEvent.CacheUpdatedEvent(favorites))
                }.subscribe(ApiSubscriber())
            }
        }
    }

    /**
     * ad_id is set only when positive; every other field is set as the section holds it.
     */
    private fun submitFavoriteUsage(section: Section, action: UsageEvent.EventAction, from: String) {
        val event = UsageEvent.create(action, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.nav_from, from)
        event.set(UsageEvent.CommonEventData.type, section.usageType)
        if (section.adId > 0) {
            event.set(UsageEvent.CommonEventData.ad_id, section.adId)
        }
        event.set(UsageEvent.CommonEventData.ad_type, section.adType)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
        event.submit()
    }

    /**
     * Sends the sectionId with no version number, unlike the add and remove requests.
     */
    fun optOutSection(section: Section): Observable<FavoritesResponse> {
        return storeFavoritesResponse(RxUtils.subscribeOnIo(FlipboardManager.getInstance().getContentService().getApi().optOutCarouselFavorite(listOf(section.sectionId))
        ))
    }

    fun removeFavorite(sectionToRemove: Section, navFrom: String): Observable<FavoritesAndOptOuts> {
        return removeFavorites(listOf(sectionToRemove), navFrom)
    }

    /**
     * A usage event is submitted for each section before the request, whatever its outcome.
     */
    fun removeFavorites(sectionsToRemove: List<Section>, navFrom: String): Observable<FavoritesAndOptOuts> {
        sectionsToRemove.forEach {
            submitFavoriteUsage(
                section = it, action = UsageEvent.EventAction.unfavorite, from = navFrom
            )
        }

        return RxUtils.subscribeOnIo(FlipboardManager.getInstance().getContentService().getApi().removeFavorites(
            currentVersion(),
            sectionsToRemove.map { it.sectionId }
        )).doOnNext {
            // The in-memory set drops the removed sections only when the server reports success;
            // the persisted favorites are refetched either way.
            if (it.success) {
                favoriteSections = favoriteSections - sectionsToRemove
            }
        }.flatMap {
            clearFavoritesCache()
        }
    }

    fun removeOptOut(section: Section): Observable<FavoritesResponse> {
        return storeFavoritesResponse(RxUtils.subscribeOnIo(
                FlipboardManager.getInstance().getContentService().getApi().removeOptOutCarouselFavorite(
                        listOf(section.sectionId)
                )
        ))
    }

    /**
     * Sends remoteIds rather than sectionIds; the result and its errors come from
     * handleAddResponse.
     */
    fun addFavorites(sectionsToAdd: List<Section>, originalNavFrom: String): Observable<FavoritesAndOptOuts> {
        sectionsToAdd.forEach {
            // sections opened from a deep link report the deep link as their origin
            val navFrom = if (it.isFromDeepLink) {
                    "branch_deep_link"
            } else {
                originalNavFrom
            }

            submitFavoriteUsage(
                    section = it, action = UsageEvent.EventAction.favorite, from = navFrom
            )
        }

        val request = FlipboardManager.getInstance().getContentService().getApi().addFavorites(
                currentVersion(),
                sectionsToAdd.map { it.remoteId }
        )
        return handleAddResponse(request)
    }

    /**
     * Fire-and-forget refresh: a no-op when logged out, and otherwise errors go to ApiSubscriber
     * instead of the caller.
     */
    fun refreshFavorites() {
        if (!FlipboardManager.getInstance().user.isLoggedIn()) {
            return
        }

        val request = FlipboardManager.getInstance().getContentService().getApi()
        val call = request.getFavorites(currentVersion(), DurationFormatter.formatted())

        storeFavoritesResponse(RxUtils.subscribeOnIo(call)).subscribe(ApiSubscriber())
    }

    /**
     * Topics match on their own remoteId and boards on meta.rootTopic; a board without a root
     * topic and any other kind of section are left out.
     */
    fun topicSections(rootTopicId: String): List<Section> {
        val list = mutableListOf<Section>()
        favoriteSections.forEach {
            val include = if (it.isTopic) {
                Section.topicMatches(rootTopicId, it.remoteId)
            } else if (it.isBoard) {
                ((it.meta.rootTopic)?.let { root ->
                    Section.topicMatches(rootTopicId, root)
                }) ?: false
            } else {
                false
            }

            if (include) {
                list.add(it)
            }
        }
        return list
    }

    fun reloadFavorites() {
        clearFavoritesCache().subscribe(ApiSubscriber())
    }

    /**
     * Counts over the whole in-memory set, which can include opt-out sections, so it may differ
     * from favoriteCount().
     */
    fun countNonDynamic(): Int {
        var count = 0
        favoriteSections.forEach {
            if (!it.meta.dynamicFeed) {
                count++
            }
        }
        return count
    }

    /**
     * Reflects the last built favorites list only; it is 0 until a fetch completes.
     */
    fun favoriteCount(): Int {
        return favoriteCount
    }

    /**
     * Uses isSameSection rather than set membership, so a different instance of the same section
     * still counts.
     */
    fun containsSection(section: Section): Boolean {
        return !favoriteSections.none { it.isSameSection(section) }
    }

    fun containsRemoteId(remoteId: String): Boolean {
        return !favoriteSections.none { it.remoteId == remoteId }
    }

    /**
     * Single add that also sends the display title and image URL; the usage event is submitted
     * before the request, and the outcome goes through handleAddResponse.
     */
    @JvmStatic
    fun addFavorite(
        sectionToAdd: Section,
        from: String
    ): Observable<FavoritesAndOptOuts> {
        submitFavoriteUsage(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return handleAddResponse(
            FlipboardManager.getInstance().getContentService().getApi()
                .addFavorite(currentVersion(), sectionToAdd.remoteId, sectionToAdd.displayTitle, sectionToAdd.imageUrl)
        )
    }

    // ---- The same requests under the names the home, board and magazine screens use ----

    /** Adds [section] to the home carousel ([addFavorite]); the request that can fail when it is full. */
    @JvmStatic
    fun loadSection(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> = addFavorite(section, navFrom)

    /** Same as [addFavorite]. */
    @JvmStatic
    fun addSection(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> = addFavorite(section, navFrom)

    /** Puts [section] on the home carousel ([addFavorite]); fails with InvalidStateError when home is full. */
    @JvmStatic
    fun addSectionToHome(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> = addFavorite(section, navFrom)

    /** Same as [addFavorite], for a board just made. */
    @JvmStatic
    fun addBoard(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> = addFavorite(section, navFrom)

    /** Same as [addFavorite]. */
    @JvmStatic
    fun save(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> = addFavorite(section, navFrom)

    /** Keeps [section] out of the home carousel for good ([optOutSection]). */
    @JvmStatic
    fun hideSection(section: Section): Observable<FavoritesResponse> = optOutSection(section)

    /** Same as [moveFavorite]. */
    @JvmStatic
    fun reorderSections(fromIndex: Int, toIndex: Int): Observable<FavoritesAndOptOuts> = moveFavorite(fromIndex, toIndex)

    /** Same as [fetchFavorites]. */
    @JvmStatic
    fun loadFavoritesAndOptOuts(): Observable<FavoritesAndOptOuts> = fetchFavorites()

    /** The home carousel's sections: the user's favorites, with the opt-outs, as [fetchFavorites] gives them. */
    @JvmStatic
    fun loadBoards(): Observable<FavoritesAndOptOuts> = fetchFavorites()

    /** Same as [fetchFavorites]. */
    @JvmStatic
    fun favoritesAndOptOuts(): Observable<FavoritesAndOptOuts> = fetchFavorites()

    /** True when [section] is among the cached favorites: same as [containsSection]. */
    @JvmStatic
    fun isFavorite(section: Section): Boolean = containsSection(section)

    /** Forgets every cached favorite and opt-out ([clearCache]), when subscribed. */
    @JvmStatic
    fun clearAll(): Observable<Unit> = Observable.fromCallable { clearCache() }

    /** The favorite sections known now, by remote id (for diagnostics). */
    @JvmStatic
    fun currentSectionMap(): Map<String, Section> = favoriteSections.associateBy { it.remoteId }

    /** The carousel requests under the repository name some screens use. */
    object SectionRepository {
        /** Same as [removeFavorite]. */
        @JvmStatic
        fun removeSectionFromHome(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> = removeFavorite(section, navFrom)

        /** Opts the (dynamic) section out of the carousel for good ([optOutSection]). */
        @JvmStatic
        fun hideSectionForever(section: Section): Observable<FavoritesResponse> = optOutSection(section)

        /** Takes the section off the opt-outs, so it shows in the carousel again ([removeOptOut]). */
        @JvmStatic
        fun unhideSection(section: Section): Observable<FavoritesResponse> = removeOptOut(section)
    }
}
