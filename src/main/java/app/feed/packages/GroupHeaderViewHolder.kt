/*
 * Inflates the package group header layout and binds a GroupHeaderItem's title, subtitle and
 * opt-out control. The click listener is set once at construction and reads the item stored by the
 * latest bind, so the action handler's opt-out call gets the current group; a click before any
 * bind would hit an uninitialized lateinit.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ActionHandler
import app.feed.text.setTextOrHide
import flipboard.core.R
import flipboard.service.Section

class GroupHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(
            R.layout.package_group_header, parent,
            false
        )
) {

    private val titleView: TextView = itemView.findViewById(R.id.package_group_header_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_group_header_subtitle)
    private val optOutView: View = itemView.findViewById(R.id.package_group_header_opt_out)

    private lateinit var groupHeaderItem: GroupHeaderItem

    init {
        optOutView.setOnClickListener { onOptOutClicked(this, it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        groupHeaderItem = packageItem as GroupHeaderItem
        with (groupHeaderItem) {
            titleView.text = this.title
            subtitleView.setTextOrHide(this.subtitle)
            // The opt-out control shows only when there is both a title and an opt-out section
            // link; a titled group without a link hides it.
            val hasOptOut = this.title != null && (this.group.payload).optOutSectionLink != null
            optOutView.visibility = if (hasOptOut) View.VISIBLE else View.GONE
        }
    }

    private fun onOptOutClicked(h: GroupHeaderViewHolder, v: View) {
        actionHandler.onOptOutGroup(h.groupHeaderItem.group)
    }
}
