/*
 * A vertical list whose first child is always the title TextView added in init. bind sets the
 * title and hides it when empty, removes every child after index 0, and adds one
 * FollowDiscoveryListItemView per SectionItem, binding each row to its item and the section.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.feed.data.GroupFeedItem
import app.feed.data.SectionItem
import community.FollowDiscoveryListItemView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The "topics to follow" card of a feed (layout item_follow_discovery_list): the group's title,
 * then one row per topic or magazine of the group, each with its follow button.
 */
class FollowDiscoveryListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val titleView = TextView(context)

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        titleView.setPadding(padding, padding, padding, 0)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Shows group, whose section links are rows; items of other kinds are left out. */
    fun bind(section: Section, group: GroupFeedItem<FeedItem>) {
        titleView.text = group.title
        // The title is hidden rather than removed, so it stays at child 0 for the removeViews call
        // below.
        titleView.visibility = if (group.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Rows of an earlier bind are replaced.
        removeViews(1, childCount - 1)
        // Rows keep the group's order. Entries of other kinds are skipped, so a group with none of
        // them shows only the title, or nothing if the title is empty.
        for (item in group.items) {
            if (item is SectionItem) {
                val row = FollowDiscoveryListItemView(context)
                row.bind(item, section)
                addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        }
    }
}
