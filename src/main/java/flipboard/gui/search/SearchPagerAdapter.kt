/*
 * Supplies a ViewPager with one vertical RecyclerView page per search tab. Each page is backed by
 * a SearchResultAdapter that receives the click and see-more callbacks given to the constructor.
 * Item lists are stored per tab in tabItems whether or not a page exists. A live page's adapter is
 * tracked in adaptersByPosition from instantiateItem until destroyItem, so setTabItems and
 * insertTabItems update both the stored list and any visible page. Tab positions come from a
 * config flag that the companion reads once. With story search off, the story tab disappears and
 * the other tabs shift left.
 */
package flipboard.gui.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.core.R
import flipboard.model.SearchResultItem
import flipboard.service.ConfigHolder
import app.math.ViewRecycler
import java.util.HashMap
import java.util.Locale

class SearchPagerAdapter(
    private val context: Context,
    private val seeMoreSearch: (category: String, moreResult: String, position: Int) -> Unit,
    private val seeMoreNavigate: (category: String) -> Unit,
    private val seeMoreSocial: (moreResult: String, position: Int) -> Unit,

    private val onItemClickedInTab: (position: Int, item: SearchResultItem) -> Unit,
    private val onSocialMoreItemClicked: (service: String) -> Unit,
    private val reachEndOfList: () -> Unit
) : PagerAdapter() {

    // --------
    // Public API
    // --------

    fun categoryAt(position: Int): String? {
        // Position 0 matches no named tab constant, so it falls to null. That is the top tab,
        // whose title is search_top_tab.
        return when (position) {
            STORY_TAB -> "story"
            TOPIC_TAB -> "topic"
            MAGAZINE_TAB -> "magazine"
            PROFILE_TAB -> "profile"
            SOCIAL_TAB -> "social"
            else -> null
        }
    }

    /**
     * This is the inverse of categoryAt. Unknown keys give -1, and with story search off "story"
     * also gives -1 because STORY_TAB is -1.
     */
    fun positionOfCategory(category: String): Int {
        return when (category) {
            "story" -> STORY_TAB
            "topic" -> TOPIC_TAB
            "magazine" -> MAGAZINE_TAB
            "profile" -> PROFILE_TAB
            "social" -> SOCIAL_TAB
            else -> -1
        }
    }

    fun getAdapterAt(tabPosition: Int): SearchResultAdapter? {
        // Returns null when the page for tabPosition is not currently instantiated.
        return adaptersByPosition[tabPosition]
    }

    fun getTabItems(): List<List<SearchListItem>> {
        // Returns the stored list itself, not a copy, so later updates are visible through it.
        return tabItems
    }

    /**
     * Sets the items of one tab; the page's adapter, when the page is built, shows them at once.
     */
    fun setTabItems(tabPosition: Int, items: List<SearchListItem>) {
        // The list is stored first so that a page built later starts from these items. An index
        // outside 0 until TAB_COUNT throws IndexOutOfBoundsException.
        tabItems[tabPosition] = items
        // Only pages instantiated and not yet destroyed have an adapter here. Without one, only
        // the stored list changes.
        adaptersByPosition[tabPosition]?.replaceItems(items)
    }

    /**
     * Replaces the item at position of one tab with moreItems (see SearchResultAdapter.insertItems).
     */
    fun insertTabItems(tabPosition: Int, moreItems: List<SearchListItem>, position: Int) {
        val adapter = adaptersByPosition[tabPosition]
        if (adapter != null) {
            // The adapter computes the new list, and the returned list becomes the stored one, so
            // the page and tabItems stay in step.
            tabItems[tabPosition] = adapter.insertItems(moreItems, position)
        } else {
            val old = tabItems[tabPosition]
            // Applies the same replacement to the stored list. For example, old [a, b, c] with
            // position 1 and moreItems [x, y] gives [a, x, y, c]. A position past the end just
            // appends.
            tabItems[tabPosition] = old.take(position) + moreItems + old.drop(position + 1)
        }
    }

    // --------
    // State
    // --------

    private val tabItems: MutableList<List<SearchListItem>> = ArrayList<List<SearchListItem>>().apply {
        // Holds one empty list per tab, so every index from 0 to TAB_COUNT - 1 can be read or set
        // before any page exists.
        repeat(TAB_COUNT) { this.add(emptyList()) }
    }

    /**
     * Holds RecyclerView pages released in destroyItem so that instantiateItem can reuse them
     * instead of building new ones.
     */
    private var viewPool = ViewRecycler<Class<*>?>(1, 3)
    /**
     * Maps a tab position to the adapter of its live page. Entries are added in instantiateItem
     * and removed in destroyItem.
     */
    private val adaptersByPosition = HashMap<Int, SearchResultAdapter>()

    // --------
    // PagerAdapter
    // --------

    override fun getPageTitle(position: Int): CharSequence? {
        // Position 0 and any unmatched position get the top tab title.
        val titleRes = when (position) {
            STORY_TAB -> R.string.articles
            TOPIC_TAB -> R.string.search_topics_tab
            MAGAZINE_TAB -> R.string.search_magazines_tab
            PROFILE_TAB -> R.string.search_people_tab
            SOCIAL_TAB -> R.string.search_social_tab
            else -> R.string.search_top_tab
        }.let { context.resources.getString(it) }

        // Titles are upper-cased using the device's default locale.
        return titleRes.uppercase(Locale.getDefault())
    }

    override fun getCount(): Int {
        // The count is 6 with story search on and 5 with it off.
        return TAB_COUNT
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The adapter entry is dropped first, so later setTabItems calls for this position only
        // update tabItems.
        adaptersByPosition.remove(position)
        viewPool.release(RecyclerView::class.java, item)
        container.removeView(item as View?)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Reuses a pooled RecyclerView when one is available. Only a newly built view gets a
        // layout manager and adapter, so a reused view keeps the adapter created with it.
        val recycler = viewPool.acquire(RecyclerView::class.java, RecyclerView::class.java) ?: RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            adapter = SearchResultAdapter(seeMoreSearch,
                seeMoreNavigate,
                seeMoreSocial,
                onItemClickedInTab,
                onSocialMoreItemClicked,
                reachEndOfList)
        }

        // Pooled pages were built by this method, so their adapter is a SearchResultAdapter as
        // well.
        val adapter = (recycler.adapter as SearchResultAdapter)
        // A reused adapter may still hold another tab's items, so it is loaded with this
        // position's stored list and scrolled back to the top.
        adapter.replaceItems(tabItems[position])
        recycler.scrollToPosition(0)

        // This must be registered before setTabItems or insertTabItems can reach this page's
        // adapter.
        adaptersByPosition[position] = adapter

        container.addView(recycler)

        return recycler
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // Pages are the RecyclerViews themselves, so an identity check is enough.
        return view === item
    }

    // --------
    // Companion
    // --------

    companion object {
        /**
         * Read once when the companion initializes, so a later config change does not move the
         * tabs.
         */
        private val STORY_SEARCH_ENABLED = ConfigHolder.getConfigSetting().enableStorySearch

        // Without story search every tab moves one position to the left
        private val BASE_TAB_INDEX = if (STORY_SEARCH_ENABLED) 0 else -1
        /**
         * Without story search the story tab is -1, which matches no page position.
         */
        private val STORY_TAB = if (STORY_SEARCH_ENABLED) BASE_TAB_INDEX + 1 else -1
        private val SOCIAL_TAB = BASE_TAB_INDEX + 2
        private val TOPIC_TAB = BASE_TAB_INDEX + 3
        private val MAGAZINE_TAB = BASE_TAB_INDEX + 4
        private val PROFILE_TAB = BASE_TAB_INDEX + 5

        /**
         * Position 0 is the top tab, which has no constant. With story search, 0 to 5 gives six
         * pages; without it, 0 to 4 gives five pages.
         */
        private val TAB_COUNT = BASE_TAB_INDEX + 6
    }
}
