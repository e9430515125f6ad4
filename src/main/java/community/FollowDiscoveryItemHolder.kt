/*
 * Adapts a follow-discovery list view into a feed child view holder. bindItem keeps the section,
 * converts the feed item into a group item and binds the list to it. When the holder becomes
 * active with a bound item, it logs an impression through the optional tracker and stores the
 * current time in the section's prefs.
 */
package community

import flipboard.gui.Activatable
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.item.ChildViewHolder
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import app.feed.data.GroupFeedItem

class FollowDiscoveryItemHolder(context: Context, parent: ViewGroup?) : ChildViewHolder,
    Activatable {

    /**
     * Null when the bound item does not convert to a group item. In that case the list is not
     * rebound, getItem returns null and activation does nothing.
     */
    private var franchiseItem : GroupFeedItem<FeedItem>? = null

    private var listener: SectionUsageTracker? = null

    private val listView = LayoutInflater.from(context)
        .inflate(R.layout.item_follow_discovery_list, parent, false) as FollowDiscoveryListView

    /**
     * getItem is non-null only after bindItem, which assigns section first, so onActiveChanged
     * never reaches it uninitialized.
     */
    private lateinit var section : Section

    fun setListener(listener: SectionUsageTracker?) {
        this.listener = listener
    }

    override fun bindItem(parentSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        // as? returns null for any other type, but the generic argument is not checked at runtime.
        val franchiseItem = feedItem.toValidItem() as? GroupFeedItem<FeedItem>
        this.franchiseItem = franchiseItem
        if (franchiseItem != null) {
            listView.bind(section, franchiseItem)
        }
    }

    override fun needsSpecialHandling(): Boolean {
        return false
    }

    /**
     * The time is recorded even when no tracker is set. The returned value is the active flag
     * passed in, unchanged.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        val item = getItem()
        if (item != null && active) {
            val listener = this.listener
            if (listener != null) {
                // Logged with fixed labels plus the item's own insert index.
                listener.logItemShown(section, item, "pageboxList", "recommended_topics", item.itemInsertIndex)
            }

            section.prefs.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }

        return active
    }

    override fun getItem(): FeedItem? {
        return franchiseItem?.legacyItem
    }

    override fun onOffsetChanged(offset: Int): Boolean {
        return false
    }

    override fun getView(): View? {
        return listView
    }
}
