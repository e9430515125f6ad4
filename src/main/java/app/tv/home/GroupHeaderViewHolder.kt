/*
 * Shows a group's title with a view-all control that opens the group's section through the
 * TvHomeListener. bind stores the GroupHeaderItem, and the click handler reads it later, so bind
 * must come first.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.core.R
import app.tv.home.TvHomeView.TvHomeListener

class GroupHeaderViewHolder(parent: ViewGroup, eventHandler: TvHomeListener) : HomeViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_group_header, parent, false)
) {
    private val titleView = itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_title) as TextView
    private val viewAllView = itemView.findViewById<View>(R.id.flipboard_tv_home_group_header_view_all).apply {
        setOnClickListener { onViewAllClicked(eventHandler, it) }
    }

    private lateinit var groupHeaderItem: GroupHeaderItem

    private fun onViewAllClicked(eventHandler: TvHomeListener, view: View) {
        groupHeaderItem.sectionLink?.let { eventHandler.onSectionLinkClick(it) }
    }

    override fun bind(item: HomeItem) {
        (item as GroupHeaderItem).let {
            groupHeaderItem = it
            titleView.text = it.title
            // Recycled holders need the GONE branch so that a header without a link does not keep
            // the previous header's view-all control.
            viewAllView.visibility = if (groupHeaderItem.sectionLink != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
