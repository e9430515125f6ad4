/*
 * Measures one visit to a section and reports it as usage events. logSectionEnter opens the visit
 * and starts its clock. logSectionViewed closes it, submits the totals and replaces all per-visit
 * state with a fresh Values. In between, pause and resume take background time off the clock, and
 * the page reports the items on screen through updateVisibleItems or updateVisibleItemsFromList.
 * Each report is compared with the items already tracked: an item that left the screen is logged
 * once as displayed, with how long it stayed, and a new one is counted; grid discovery modules
 * track their children the same way, nested under the parent.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log
import app.feed.packages.AdStoryboardItem
import app.feed.packages.FeedActionsItem
import app.feed.packages.ItemListPackage
import app.feed.packages.ListItem
import app.feed.packages.PackageItem
import app.usage.UsageEvents
import flipboard.gui.section.item.DiscoModStyle
import flipboard.history.ViewHistoryHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import app.rx.EventSubject
import io.reactivex.rxjava3.core.Observable

class SectionUsageTracker(
    private val isScrollingFeed: Boolean = false,
    private val isInHomeCarousel: Boolean = false,
    private val parentSection: Section? = null,
    private var navFromSection: Section? = null,
    private var navFromItem: FeedItem? = null
) {

    /**
     * Worked out once from the constructor's item, so it still holds after logSectionViewed clears
     * navFromItem.
     */
    private val promoted = navFromItem?.isPromoted() ?: false

    /**
     * All state of the current visit; logSectionViewed swaps in a new Values, so every counter,
     * set and timer starts over for the next visit.
     */
    private var values: Values = Values()

    /**
     * Has an effect only inside an open visit. A second pause with no resume in between moves
     * pausedTimestamp forward, so only the time since the latest pause is counted.
     */
    fun pause() {
        if (values.sessionActive) {
            values.pausedTimestamp = SystemClock.elapsedRealtime()
            values.paused = true
        }
    }

    fun resume() {
        if (values.sessionActive) {
            // A pausedTimestamp of 0 means no pause is pending, so no paused time is added.
            if (values.pausedTimestamp > 0) {
                // Example: paused at 5000 ms and resumed at 8000 ms adds 3000 ms to pausedTime,
                // which getLayoutTimeSpent subtracts.
                values.pausedTime += SystemClock.elapsedRealtime() - values.pausedTimestamp
                values.pausedTimestamp = 0L
            }
            values.paused = false
        }
    }

    /**
     * Closes the visit: submits the section viewed event, the item viewed event for the item it
     * was opened from and, when due, end_of_feed, then flushes the tracked items and resets the
     * state.
     */
    fun logSectionViewed(section: Section, navFrom: String) {
        // A paused session is resumed first so that the paused time is counted before logging.
        if (isPaused) {
            resume()
        }
        // A scrolling feed reports how many items first came into view; a paged one reports its
        // flips plus one for the page shown.
        val flipCount = if (isScrollingFeed) {
            values.newItemCount
        } else {
            values.flipCount + 1
        }
        // Sent only when a visit was opened and lasted at most 12 hours; otherwise -1 keeps
        // time_spent off the event and a warning is logged.
        val spentTime = if (values.sessionStartTime > 0
                && getSessionDuration() <= DateUtils.HOUR_IN_MILLIS * 12) {
            getSessionDuration()
        } else {
            -1
        }

        val logEvent = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
        logEvent.set(UsageEvent.CommonEventData.section_id, section.sectionId)
        logEvent.set(UsageEvent.CommonEventData.target_id, parentSection?.sectionId)
        logEvent.set(UsageEvent.CommonEventData.partner_id, section.partnerId)
        logEvent.set(UsageEvent.CommonEventData.item_density_override, section.itemDensityOverride)
        logEvent.set(UsageEvent.CommonEventData.ad_type, section.adType)
        logEvent.set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
        logEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        logEvent[UsageEvent.CommonEventData.type] = section.contentType
        logEvent[UsageEvent.CommonEventData.layout_time_spent] = getLayoutTimeSpent()
        logEvent[UsageEvent.CommonEventData.tap_count] = values.itemTappedCount
        logEvent[UsageEvent.CommonEventData.number_items] = values.displayedItems.size
        logEvent[UsageEvent.CommonEventData.flip_count] = flipCount
        // Once any ad was added, this is the number of distinct ads, not the counted views.
        logEvent[UsageEvent.CommonEventData.view_count] = viewCount
        logEvent[UsageEvent.CommonEventData.method] = methodName
        if (promoted) {
            logEvent[UsageEvent.CommonEventData.promoted] = true
        }
        if (isScrollingFeed) {
            logEvent[UsageEvent.CommonEventData.success] = if (values.reachedEndOfFeed) 1 else 0
        }

        if (spentTime < 0) {
            if (FlipLog.defaultLog.isEnabled) {
                Log.w(FlipLog.tag, "time_spent in section is too high/low to be accurate")
            }
        } else {
            logEvent[UsageEvent.CommonEventData.time_spent] = spentTime
        }
        if (filter != null) {
            logEvent[UsageEvent.CommonEventData.filter] = filter
        }

        logEvent.submit()

        // Copied to a local so the null check holds for the call; the nav fields are cleared right
        // after, so only the first visit to end reports this item.
        val fi = navFromItem
        if (fi != null) {
            UsageEvents.trackItemViewed(fi, navFromSection,
                    isScrollingFeed && values.reachedEndOfFeed, flipCount, 1,
                    spentTime, navFrom, null, false, 0, promoted)
        }

        navFromItem = null
        navFromSection = null

        // Only a scrolling feed whose end was reached, marked by a FeedActionsItem in view, sends
        // end_of_feed.
        if (values.reachedEndOfFeed && isScrollingFeed) {
            val endOfFeedEvent = UsageEvents.createSectionEvent(UsageEvent.EventCategory.general,
                    UsageEvent.EventAction.end_of_feed, section)
            endOfFeedEvent[UsageEvent.CommonEventData.method] = "never_load_more"
            endOfFeedEvent.submit()
        }

        // An empty visible list makes every tracked item count as gone, so each one not yet logged
        // is logged now with its time on screen.
        updateVisibleItems(listOf(), section, navFrom)

        // With a fresh Values, sessionActive is false, so isStopped returns true and pause and
        // resume do nothing until logSectionEnter runs again.
        values = Values()
    }

    /**
     * Marks the visit active and starts the clock that getLayoutTimeSpent measures from; counters
     * are left as they are.
     */
    fun logSectionEnter(section: Section, navFrom: String) {
        values.sessionActive = true
        values.sessionStartTime = SystemClock.elapsedRealtime()
        val event = UsageEvents.createSectionEvent(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.enter,
            section
        )
        event.set(UsageEvent.CommonEventData.target_id, parentSection?.sectionId)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.method, methodName)
        if (promoted) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }
        event.submit(true)

        // Only when opened from an item: it is logged as viewed and added to view history; once
        // logSectionViewed clears navFromItem, later visits skip this.
        val fi = navFromItem
        if (fi != null) {
            UsageEvents.logItemView(fi, navFromSection, navFrom, null, null)
            ViewHistoryHelper.createAndInsertViewHistoryItem(fi)
        }

        // Title and content type go into the Firebase bundle only when not null.
        FlipboardManager.instance.firebaseAnalytics.logEvent("section_enter", Bundle().apply {
            putString("item_id", section.sectionId)
            putString("source", navFrom)
            section.displayTitle?.let { putString("item_name", it) }
            section.contentType?.let { putString("content_type", it) }
        })
    }

    /**
     * Runs under the tracker's lock, like updateVisibleItems and markRoundUpItems, which also read
     * or replace values.items.
     */
    @Synchronized
    fun updateVisibleItemsFromList(currentVisibleItems: List<PackageItem>, section: Section,
                                   originalNavFrom: String) {
        // The flag stays set for the rest of the visit.
        val feedActions = currentVisibleItems.find { it is FeedActionsItem }
        if (feedActions != null) {
            reachedEndOfFeed = true
        }

        // A list package gives its items' payloads, a list item its own payload, an ad storyboard
        // the item it refers to, and any other row nothing.
        updateVisibleItems(currentVisibleItems.filterNot { it is FeedActionsItem }
                .flatMap {
                    when (it) {
                        is ItemListPackage -> it.getItems().map { it.payload }
                        is ListItem<*> -> listOf(it.item.payload)
                        is AdStoryboardItem -> listOf(it.referredItem)
                        else -> listOf()
                    }
                }, section, originalNavFrom)
    }

    /**
     * Diffs the visible items against those tracked, then does the same for the children of each
     * visible grid discovery module, under nav_from discovery_module_grid.
     */
    @Synchronized
    fun updateVisibleItems(currentVisibleItems: List<FeedItem>, section: Section, originalNavFrom: String) {
        values.items = updateItems(currentVisibleItems, section, originalNavFrom, values.items)

        values.items.forEach {
            val items = it.feedItem.items
            if (it.feedItem.isDiscoMod && it.feedItem.discoModStyle == DiscoModStyle.GRID && items != null) {
                updateDiscoveryGridItems(items, it.feedItem, section, "discovery_module_grid")
            }
        }
    }

    /**
     * Example: tracked {A, B}, visible [B, C]. A is logged as displayed with the time since it was
     * first tracked, B keeps its ItemValues and timestamp, and C gets a new one, raising
     * newItemCount by 1.
     */
    private fun updateItems(currentItems: List<FeedItem>, section: Section, originalNavFrom: String, tempSet: Set<ItemValues>): Set<ItemValues> {
        tempSet.filterNot { currentItems.contains(it.feedItem) }.forEach {
            logItemView(section, it.feedItem, it.navFrom, SystemClock.elapsedRealtime() - it.timestamp, it.remoteIds, it.isRoundUp)

            it.remoteIds.clear()

            it.children.forEach {
                logItemView(section, it.feedItem, it.navFrom, SystemClock.elapsedRealtime() - it.timestamp, it.remoteIds, it.isRoundUp)
            }
            it.children = emptySet()
        }

        var newItems = 0
        // ItemValues equality uses only feedItem and navFrom, so toSet keeps one entry per item.
        val tempSetChildren = currentItems.map { f ->
            tempSet.find { it.feedItem == f } ?: ItemValues(f, originalNavFrom).apply {
                newItems++
            }
        }.toSet()
        addItemCount(newItems)
        return tempSetChildren
    }

    /**
     * Flags only items already tracked; the flag is passed on when the item is later logged as
     * displayed.
     */
    @Synchronized
    fun markRoundUpItems(roundUpItems: List<FeedItem>) {
        this.values.items.forEach { iv ->
            if (roundUpItems.contains(iv.feedItem)) {
                iv.isRoundUp = true
            }
        }
    }

    fun incrementViewCount() {
        values.viewCount++
    }

    fun addItemCount(count: Int) {
        values.newItemCount += count
    }

    /**
     * The set counts each ad once; once it exists, viewCount reports its size.
     */
    fun addAd(ad: Ad) {
        if (values.ads == null) {
            values.ads = mutableSetOf()
        }
        values.ads?.add(ad)
    }

    /**
     * With a parent section this is home_carousel or single_section, a bar, then the parent's
     * content type; with no parent, just the first part.
     */
    private val methodName: String
        get() {
            val inCarouselText = if (isInHomeCarousel) {
                "home_carousel"
            } else {
                "single_section"
            }

            return parentSection?.let {
                "$inCarouselText|${it.contentType}"
            } ?: inCarouselText
        }

    /**
     * Does nothing if parentItem is not tracked. The children are diffed like top-level items, and
     * their non-null remote ids collect in the parent's remoteIds; since that is a set, repeated
     * calls add no duplicates.
     */
    fun updateDiscoveryGridItems(items: List<FeedItem>, parentItem: FeedItem, section: Section, navFrom: String) {
        parentItem.let {
            values.items.find { it.feedItem == parentItem }?.let { iv ->
                iv.children = updateItems(items, section, navFrom, iv.children)
                iv.remoteIds.addAll(items.mapNotNull { f -> f.remoteid })
            }
        }
    }

    /**
     * Gathers ids as updateDiscoveryGridItems does, without tracking the children; the ids are
     * sent when the parent is logged as displayed.
     */
    fun addChildRemoteIds(items: List<FeedItem>, parentItem: FeedItem) {
        parentItem.let {
            values.items.find { it.feedItem == parentItem }?.let { iv ->
                iv.remoteIds.addAll(items.mapNotNull { f -> f.remoteid })
            }
        }
    }

    /**
     * Example: started at 1000 ms, now 61000 ms, 10000 ms paused gives 50000 ms; 5000 ms of
     * sub-activities makes the session duration 55000 ms.
     */
    private fun getLayoutTimeSpent(): Long {
        return SystemClock.elapsedRealtime() - values.sessionStartTime - values.pausedTime
    }

    private fun getSessionDuration(): Long {
        return getLayoutTimeSpent() + values.subActivitiesTime
    }

    private fun logItemView(section: Section, item: FeedItem, navFrom: String, timeSpent: Long, itemIdsForMagazineList: Set<String>, isDisplayedAsRoundUp: Boolean) {
        // Each item is logged as displayed at most once per visit, even if it scrolls off and
        // back.
        if (!values.displayedItems.contains(item)) {
            values.displayedItems.add(item)
            UsageEvents.trackItemDisplayed(section, item, navFrom, isDisplayedAsRoundUp, promoted, timeSpent, itemIdsForMagazineList)

            if (item.isRateMe) {
                // The stored counter persists across visits; the third rate-me item shown sends
                // number_items 3.
                val rateMeShownCount = FlipboardManager.instance.sharedPreferences.getInt("rate_me_shown_count", 0) + 1
                val rateMeItemViewedEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                rateMeItemViewedEvent[UsageEvent.CommonEventData.type] = "rate_app"
                rateMeItemViewedEvent[UsageEvent.CommonEventData.number_items] = rateMeShownCount
                rateMeItemViewedEvent.submit()
                FlipboardManager.instance.sharedPreferences.edit().putInt("rate_me_shown_count", rateMeShownCount).apply()
            }
        }
    }

    fun logItemShown(section: Section?, item: FeedItem, displayStyle: String, type: String, pageNum: Int) {
        // Uses tappedItems so that each item's page box display is reported at most once per
        // visit.
        if (!values.tappedItems.contains(item)) {
            values.tappedItems.add(item)
            UsageEvents.trackPageBoxDisplay(section?.sectionId, displayStyle, type, item, pageNum)
        }
    }

    companion object {
        const val DEFAULT_FLIP_COUNT = 8

        @JvmField
        val instances = EventSubject<SectionTimeSpent>()

        /** Reports time spent in a section from a screen opened from it (an article, a video). */
        fun record(timeSpent: SectionTimeSpent) = instances.post(timeSpent)

        /**
         * Private, so other code can only post through postItemsViewed and read through
         * getItemsViewedEvents.
         */
        private val itemsViewed = EventSubject<ItemsViewedEvent>()

        /** Items of a section that were seen inside one of its items (a carousel, a grid). */
        @JvmStatic
        fun getItemsViewedEvents(): Observable<ItemsViewedEvent> = itemsViewed.events()

        /** Reports that [count] more items of the section [sectionId] were seen. */
        @JvmStatic
        fun postItemsViewed(sectionId: String, count: Int) = itemsViewed.post(ItemsViewedEvent(sectionId, count))

        /** The personalize sheet of [section] is on screen, starting with [subsections] chosen. */
        @JvmStatic
        fun trackSheetShown(section: Section, navFrom: String, subsections: List<TopicInfo>?) {
            // target_id holds the chosen subsections' remote ids joined with commas, or null when
            // subsections is null.
            UsageEvents.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.enter, section).apply {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                set(UsageEvent.CommonEventData.target_id, subsections?.joinToString(",") { it.remoteid })
                submit()
            }
        }
    }

    /** [count] more items of the section [sectionId] were seen. */
    class ItemsViewedEvent(private val sectionId: String, private val count: Int) {
        fun getSectionId(): String = sectionId
        fun getCount(): Int = count
    }

    /** A session in [section] starts (the section is entered from [navFrom]). */
    fun startSession(section: Section, navFrom: String) = logSectionEnter(section, navFrom)

    /** The session in [section] ends: what was seen in it is logged. */
    fun endSession(section: Section, navFrom: String) = logSectionViewed(section, navFrom)

    /** The screen went to the background: that time does not count as time in the section. */
    fun onPause() = pause()

    /**
     * Adds the time since the last pause to the paused total; outside an open visit it does
     * nothing.
     */
    fun onResume() = resume()

    /** Items seen in the section's session. */
    var viewedItemCount: Int
        get() = values.viewCount
        set(value) {
            values.viewCount = value
        }

    /** Items opened in the section's session. */
    var itemClickCount: Int
        get() = values.itemTappedCount
        set(value) {
            values.itemTappedCount = value
        }

    /**
     * Each property here reads or writes the current Values, so a value set now is lost when
     * logSectionViewed resets it; a non-null filter is added to the viewed event.
     */
    var filter: UsageEvent.Filter?
        get() = values.filter
        set(value) {
            values.filter = value
        }

    val viewCount: Int
        get() {
            return values.ads?.size ?: values.viewCount
        }

    var flipCount: Int
        get() = values.flipCount
        set(value) {
            values.flipCount = value
        }

    var itemTappedCount: Int
        get() = values.itemTappedCount
        set(value) {
            values.itemTappedCount = value
        }

    var reachedEndOfFeed: Boolean
        get() = values.reachedEndOfFeed
        set(value) {
            values.reachedEndOfFeed = value
        }

    /**
     * Counted in time_spent but not in layout_time_spent.
     */
    var subActivitiesTime: Long
        get() = values.subActivitiesTime
        set(value) {
            values.subActivitiesTime = value
        }

    /**
     * Holds between pause and resume within an open visit; logSectionViewed resumes first if it is
     * set.
     */
    val isPaused: Boolean
        get() = values.paused

    /** No visit is open: none was entered yet, or the last one was logged as viewed. */
    fun isStopped(): Boolean = !values.sessionActive

    /** Opens a new visit of [section] once the last one was logged as viewed. */
    fun restart(section: Section, navFrom: String) = logSectionEnter(section, navFrom)

    /** Records the rows in view of a scrolling feed (see [updateVisibleItemsFromList]). */
    fun trackItems(rows: List<PackageItem>, section: Section, navFrom: String) =
        updateVisibleItemsFromList(rows, section, navFrom)

    /**
     * One tracked visible item; its timestamp is fixed when it is created, so a kept item measures
     * its time on screen from its first appearance.
     */
    private data class ItemValues(
        val feedItem: FeedItem,
        val navFrom: String
    ) {
        val timestamp: Long = SystemClock.elapsedRealtime()
        var children: Set<ItemValues> = setOf()
        val remoteIds: MutableSet<String> = mutableSetOf()
        var isRoundUp: Boolean = false
    }

    private data class Values(
        var sessionStartTime: Long = 0L,
        var pausedTime: Long = 0L,
        var pausedTimestamp: Long = 0L,
        var itemTappedCount: Int = 0,
        var flipCount: Int = 0,
        var subActivitiesTime: Long = 0L,
        var reachedEndOfFeed: Boolean = false,
        var paused: Boolean = false,
        var sessionActive: Boolean = false,
        var filter: UsageEvent.Filter? = null
    ) {
        var newItemCount: Int = 0
        var viewCount: Int = 0
        var ads: MutableSet<Ad>? = null
        val tappedItems: HashSet<FeedItem> = hashSetOf()
        val displayedItems: HashSet<FeedItem> = hashSetOf()
        var items: Set<ItemValues> = setOf()
    }
}

/** The section's usage tracker, under the name the page builder gives it. */
typealias SectionViewUsageTracker = SectionUsageTracker
