package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Cuts a section's items into the pages of the flipping section view: each page is a [Group], laid
 * out for the pager's size with the page templates (a franchise item gets its own run of pages).
 * The pages are laid out again when the pager's size changes or the section's items change, and
 * handed to [onGroupsChanged]. Nearing the last page asks the section for its next page of items.
 * The paginator also tracks which page the reader is on and which items they saw and tapped, and
 * tells the section's [AdManager] each page landed on: the ads it hands back get a page of their own.
 */
class SectionPaginator(
    private val section: Section,
    private val onGroupsChanged: (List<Group>) -> Unit,
    private val suppressMagazineCover: Boolean,
    private val activity: FlipboardActivity,
    private val inHomeCarousel: Boolean,
    private val usageTracker: SectionUsageTracker,
    private val navFrom: String,
    private val openSocialCard: Boolean,
) {
    private val log = getPaginator()
    private val groups = mutableListOf<Group>()
    private var width = 0
    private var height = 0
    private var currentIndex = 0
    private var active = false
    private var restored = false
    private val itemTracker = ItemTracker()
    private val sectionSubscription: Disposable = section.getSectionEvents().events()
        .filter { it.isUpdateFinished() }
        .subscribe { FlipboardManager.instance.runOnMainThread { layoutPages() } }
    /** The ad pages placed so far, by page index; they keep their place when pages are laid out anew. */
    private val adPages = sortedMapOf<Int, Group>()
    private val adManager = AdManager.create(section.sectionId, { Point(width, height) }) { pendingAd ->
        FlipboardManager.instance.runOnMainThread { placeAd(pendingAd) }
    }.apply { reinitialize(groups) }

    /** The pages, in order. */
    fun getPages(): List<Group> = groups

    fun getItemTracker(): ItemTracker = itemTracker

    /** The pager was measured (again): pages are laid out for the new size. */
    fun onSizeChanged(width: Int, height: Int) {
        if (width <= 0 || height <= 0 || (width == this.width && height == this.height)) {
            return
        }
        this.width = width
        this.height = height
        if (restored) {
            // Restored pages were laid out for the saved size, not this one: they are laid out anew.
            restored = false
            layoutPages()
            return
        }
        layoutPages()
    }

    /**
     * The reader moved to page [position]: the ad manager hears of the landing, and nearing the
     * end loads the section's next items.
     */
    fun onPageChanged(position: Int) {
        currentIndex = position
        val landedAd = groups.getOrNull(position)?.let { it.ad?.ad ?: it.items.firstOrNull()?.flintAd }
        // The ad manager counts the pages and asks for the next ad when its pacing allows.
        adManager.onPageLanded(activity, position, landedAd, groups) { }
        placeAd(null)
        if (position >= groups.size - PAGES_LEFT_BEFORE_LOADING_MORE && !section.isLoading && !section.isEndOfFeed) {
            FeedUpdater.updateSection(section, false)
        }
    }

    /** The flip to page [index] came to rest: its items count as seen. */
    fun onPageSettled(index: Int) {
        currentIndex = index
        groups.getOrNull(index)?.let { itemTracker.onGroupShown(it) }
    }

    /**
     * Gives [pendingAd] (a native ad, handed over as it arrives) or the manager's next ad that is
     * due a page of its own: a native ad goes its pacing's pages after the last ad, and never
     * before a page the reader has seen.
     */
    private fun placeAd(pendingAd: AdManager.PendingAd?) {
        val next = pendingAd?.takeIf { it.ad.isNative } ?: adManager.getNextAd(currentIndex, groups) ?: return
        val ad = next.ad
        if (ad.isNative) {
            ad.page = maxOf(adManager.lastAdPageIndex + ad.min_pages_before_shown, currentIndex, adManager.lastPageIndexShown) + 1
        }
        val item = ad.item
        if (ad.page > groups.size || (ad.isNative && item == null)) {
            return
        }
        val group = if (ad.isNative) SectionPageLayout.createAdItemGroup(section, item!!) else SectionPageLayout.createAdGroup(section, AdManager.AdHolder(ad).also { it.asset = next.asset })
        adPages[ad.page] = group
        groups.add(ad.page, group)
        onGroupsChanged(groups)
    }

    /** Whether there is a page after the current one. */
    fun hasNextPage(): Boolean = currentIndex < groups.size - 1

    fun setActive(active: Boolean) {
        this.active = active
        itemTracker.setActive(active)
    }

    /**
     * Puts [item] on a page of its own right after the current page (used for an article shown
     * next to the one being read, e.g. a similar story).
     */
    fun createPageAfterCurrentGroup(item: FeedItem) {
        if (width <= 0 || height <= 0) {
            return
        }
        val preceding = groups.take(currentIndex + 1)
        val (group, _) = SectionPageLayout.layoutPage(section, listOf(item), preceding, mutableListOf(), width, height, true)
        if (group != null) {
            groups.add((currentIndex + 1).coerceAtMost(groups.size), group)
            onGroupsChanged(groups)
        }
    }

    /** The items of the group item [groupId] changed (e.g. one was hidden): pages are laid out again. */
    fun invalidateGroup(groupId: String) {
        if (groups.any { group -> group.items.any { it.id == groupId || it.groupId == groupId } }) {
            layoutPages()
        }
    }

    /** A page's franchise footer was tapped: its franchise opens as a section of its own. */
    fun onGroupClicked(group: Group) {
        val remoteId = group.franchiseMeta?.remoteId ?: return
        SectionLauncher.fromSectionId(remoteId).startSectionActivity(activity, navFrom)
    }

    fun canSaveState(): Boolean = groups.isNotEmpty() && groups.none { it.pageType == Group.PageType.AD }

    fun saveState(): Bundle = Bundle().apply {
        putParcelableArrayList(KEY_GROUPS, ArrayList(groups))
        putInt(KEY_WIDTH, width)
        putInt(KEY_HEIGHT, height)
        putInt(KEY_INDEX, currentIndex)
    }

    /** Takes back the pages of [savedState] (null: nothing was saved, pages are laid out anew). */
    fun restoreState(savedState: Bundle?) {
        if (savedState == null) {
            layoutPages()
            return
        }
        savedState.classLoader = Group::class.java.classLoader
        @Suppress("DEPRECATION")
        val saved = savedState.getParcelableArrayList<Group>(KEY_GROUPS)
        if (saved.isNullOrEmpty()) {
            layoutPages()
            return
        }
        groups.clear()
        groups.addAll(saved)
        width = savedState.getInt(KEY_WIDTH)
        height = savedState.getInt(KEY_HEIGHT)
        currentIndex = savedState.getInt(KEY_INDEX)
        restored = true
        onGroupsChanged(groups)
    }

    fun destroy() {
        sectionSubscription.dispose()
        itemTracker.setActive(false)
    }

    /** Lays the section's items out as pages for the current size and hands them on. */
    private fun layoutPages() {
        val newGroups = mutableListOf<Group>()
        val items = section.getItems().filter { !section.shouldHideItem(it) && !it.isSectionCover }
        if (items.isEmpty()) {
            newGroups.add(if (section.isLoading) SectionPageLayout.createLoadingGroup() else SectionPageLayout.createNoContentGroup())
        } else if (width > 0 && height > 0) {
            val pending = mutableListOf<FeedItem>()
            for (item in items) {
                if (item.isGroup && !item.items.isNullOrEmpty()) {
                    layoutItems(pending, newGroups)
                    newGroups.addAll(SectionPageLayout.createFranchiseGroups(section, item, newGroups, width, height))
                } else {
                    pending.add(item)
                }
            }
            layoutItems(pending, newGroups)
        } else {
            // Not measured yet: the pages are laid out once the pager has its size.
            return
        }
        adPages.forEach { (page, group) -> if (page <= newGroups.size) newGroups.add(page, group) }
        log.d { "${section.getSectionId()}: ${items.size} items on ${newGroups.size} pages" }
        groups.clear()
        groups.addAll(newGroups)
        onGroupsChanged(groups)
    }

    private fun layoutItems(pending: MutableList<FeedItem>, into: MutableList<Group>) {
        while (pending.isNotEmpty()) {
            val (group, used) = SectionPageLayout.layoutPage(section, pending, into, mutableListOf(), width, height, false)
            if (group == null || used.isEmpty()) {
                // No template takes these items; they are left out rather than looping forever.
                pending.clear()
                return
            }
            into.add(group)
            pending.removeAll(used)
        }
    }

    /**
     * Tracks the items the reader saw (those of each page that came to rest while the section was
     * active) and opened, for the section's usage and read state.
     */
    inner class ItemTracker {
        private var trackingActive = false

        fun setActive(active: Boolean) {
            trackingActive = active
            if (active) {
                groups.getOrNull(currentIndex)?.let { onGroupShown(it) }
            }
        }

        internal fun onGroupShown(group: Group) {
            if (trackingActive && group.items.isNotEmpty()) {
                usageTracker.updateVisibleItems(group.items, section, navFrom)
            }
        }

        /** The reader opened [item]: it counts as read (the presenter counts the tap itself). */
        fun onItemClicked(item: FeedItem) {
            FlipboardManager.instance.markItemRead(section, item)
        }
    }

    companion object {
        private const val PAGES_LEFT_BEFORE_LOADING_MORE = 3
        private const val KEY_GROUPS = "groups"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
        private const val KEY_INDEX = "index"
    }
}
