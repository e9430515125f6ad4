/*
 * Builds the Explore page from code: a search box, a scrollable tab strip and a pager that fills
 * the rest, with tabs linked to the pager. The content guide loads once, at construction, and
 * fills the adapter. Queries that arrive earlier wait in pendingGroupId until the load finishes.
 * setQuery and openSubTab move the pager to the named group.
 */
package search

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.feed.text.UiUtils
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import app.rx.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ExploreTabAdapter
import flipboard.gui.SubTabHost
import flipboard.gui.search.SearchPhoneActivity
import flipboard.service.ContentGuideRepository
import flipboard.toolbox.usage.UsageEvent

/**
 * The Explore page of home: a search box on top (it opens the search screen) and, below it, one
 * tab per group of the content guide. A sub tab id names a content guide group.
 */
class SearchController(
    private val activity: FlipboardActivity,
    parent: ViewGroup?
) : SubTabHost {
    private val exploreAdapter = ExploreTabAdapter(activity)
    private val tabLayout = TabLayout(activity)
    private val pager = ViewPager2(activity)
    private val searchBox = TextView(activity)

    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** The group to show once the content guide is loaded (it may be asked for before). */
    private var pendingGroupId: String? = null
    /**
     * Stays false when the guide comes back without sections, so later queries keep being
     * deferred.
     */
    private var isLoaded = false

    init {
        val padding = activity.resources.getDimensionPixelSize(R.dimen.item_space)
        searchBox.setHint(R.string.hint_search_more_topics)
        searchBox.gravity = Gravity.CENTER_VERTICAL
        searchBox.setPadding(padding, padding, padding, padding)
        searchBox.setOnClickListener { SearchPhoneActivity.start(activity, null) }
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        pager.adapter = exploreAdapter
        (view as LinearLayout).apply {
            addView(searchBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(tabLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 makes the pager take all the height left below the box and
            // the tabs.
            addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // Tab titles are read from the adapter, so tabs show once groups are loaded and the
        // adapter reports the change.
        TabLayoutMediator(tabLayout, pager) { tab, position -> tab.text = exploreAdapter.titleAt(position) }.attach()
        loadContentGuide()
    }

    /**
     * The load runs off the main thread. Its result is handled on the main thread, where the
     * adapter and pager are changed, and the stream is bound to the root view.
     */
    private fun loadContentGuide() {
        ContentGuideRepository.loadContentGuide()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { guide ->
                val sections = guide.get()?.sections ?: return@doOnNext
                exploreAdapter.updateGroups(sections)
                isLoaded = true
                // Selects the pending group only after the adapter holds the groups, since index
                // lookup needs them. An unknown pending id leaves the pager where it is.
                pendingGroupId?.let { selectGroup(it) }
                pendingGroupId = null
            }
            .bindTo(view)
            .subscribe(ApiSubscriber())
    }

    /** Shows the group [groupId]; false when the guide has no such group. */
    private fun selectGroup(groupId: String): Boolean {
        val index = exploreAdapter.indexOfGroup(groupId)
        // A negative index means the loaded groups have no such id, and the pager is left
        // untouched.
        if (index < 0) {
            return false
        }
        pager.setCurrentItem(index, false)
        return true
    }

    /**
     * Moves to the content guide group [query] names; with no group (or none of that id) the
     * page goes back to its first group.
     */
    fun setQuery(query: String?) {
        if (!isLoaded) {
            // Only the latest query is kept. A null query overwrites any earlier pending one.
            pendingGroupId = query
            return
        }
        if (query == null || !selectGroup(query)) {
            // Skips the scroll when there are no groups, so the pager never gets an index it
            // doesn't have.
            if (!exploreAdapter.isEmpty()) {
                pager.setCurrentItem(0, true)
            }
        }
    }

    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        // A null sub tab still logs the enter event but keeps the current group.
        if (targetSubTabId != null) {
            setQuery(targetSubTabId)
        }
    }

    override fun close() {
        UiUtils.hideKeyboard(activity)
    }
}
