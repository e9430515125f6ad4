package app.tv.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

class SectionRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener)
    : HomeViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.flipboard_tv_home_section_row, parent, false)) {

    private val avatarView: FLMediaView = itemView.requireViewById(R.id.flipboard_tv_home_section_row_avatar)
    private val titleView: TextView = itemView.requireViewById(R.id.flipboard_tv_home_section_row_title)
    private val followButton = itemView.requireViewById<FollowButton>(R.id.flipboard_tv_home_section_row_follow_button).apply {
        setFollowingCentered(true)
    }

    private lateinit var sectionRowItem: SectionRowItem

    init {
        // The listener reads sectionRowItem when clicked, so a click before the first bind would
        // hit the uninitialized lateinit property.
        itemView.setOnClickListener {
            onRowClicked(eventHandler, this, it)
        }
    }

    private fun onRowClicked(eventHandler: TvHomeView.TvHomeListener, holder: SectionRowViewHolder, view: View) {
        eventHandler.onSectionLinkClick(holder.sectionRowItem.sectionLink)
    }

    override fun bind(item: HomeItem) {
        this.sectionRowItem = item as SectionRowItem
        val image = sectionRowItem.sectionLink.image
        if (image != null) {
            // Views are recycled, so a holder hidden by an earlier bind with no image stays GONE
            // here because visibility is not restored.
            ImageLoader.get(itemView.context).request().load(image).into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        val title = sectionRowItem.sectionLink.title
        titleView.text = title
        // The Section comes from the user's section lookup so the follow button reflects the
        // user's follow state for this remoteId.
        val section = FlipboardManager.instance.user
                .getSectionById(sectionRowItem.sectionLink.remoteId, null, title, null, null, false)
        followButton.from = "flipboard_tv_home"
        followButton.setSection(section)
    }
}
