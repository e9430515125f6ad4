/*
 * Shows a growing list of Commentary entries as contributor rows and tells its owner when the last
 * row is bound, so another page can be fetched. Rows only grow through addContributors, which
 * appends and refreshes the whole list. The avatar border colour is chosen from tabString: the
 * literal "experts" gives brand red and any other value gives white. Each view holder fills in
 * name, description and avatar, and sets follow and open actions from the author's section link.
 */
package community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed.text.UiUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemAttribution
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.service.Section

class ContributorListAdapter(
        private val context: Context,
        private val tabString: String,
        private val parentSection: Section) : RecyclerView.Adapter<ContributorListAdapter.ContributorViewHolder>() {
    /**
     * Replaced by a new list on each add rather than mutated; starts empty, so the item count is 0
     * until the first page arrives.
     */
    private var contributors: List<Commentary> = emptyList()
    private var bottomReachedListener: (() -> Unit)? = null

    fun addContributors(contributorList: List<Commentary>) {
        // Entries are appended in order with no de-duplication, so the same page passed twice
        // shows twice.
        this.contributors = this.contributors + contributorList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent, parentSection)
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Matched against the exact string passed in by the pager adapter.
        val defaultColor = if (tabString == "experts") R.color.brand_red else R.color.white
        holder.bind(contributors[position], UiUtils.getColorRes(context, defaultColor))

        // Fires whenever the final row binds, e.g. binding position 49 of 50 rows, and again on
        // any rebind of that row after scrolling or a refresh, so the listener must tolerate
        // repeated calls.
        if (position == (contributors.size - 1)) {
            bottomReachedListener?.invoke()
        }
    }

    /**
     * Passing null stops further bottom-reached notifications.
     */
    fun setOnBottomReachedListener(bottomReachedListener: (() -> Unit)?) {
        this.bottomReachedListener = bottomReachedListener
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    /**
     * Inflates its own row layout without attaching it, because RecyclerView attaches the item
     * view itself.
     */
    class ContributorViewHolder(parent: ViewGroup,
                                private val parentSection: Section) : androidx.recyclerview.widget.RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_group_contributor_item, parent, false)) {
        private val titleTextView: TextView by bindView(R.id.community_group_contributor_item_title)
        private val subtitleTextView: TextView by bindView(R.id.community_group_contributor_item_subtitle)
        private val avatarImageView: FLMediaView by bindView(R.id.community_group_contributor_item_avatar)
        private val followButton: FollowButton by bindView(R.id.community_group_contributor_item_follow_button)
        /**
         * Used for both width and height when picking the avatar URL, giving a square avatar.
         */
        private val avatarSize: Int by bindDimen(R.dimen.recommended_user_avatar_size)
        private val borderThickness: Int by bindDimen(R.dimen.facepile_border_thickness)

        /**
         * The click listener and follow button are set only when an author section link exists;
         * otherwise the click listener is cleared and the follow button hidden.
         */
        fun bind(commentary: Commentary, avatarBorderColor: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription

            val avatarUrl = commentary.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            FeedItemAttribution.loadAvatarInto(itemView.context, null, avatarUrl, avatarImageView, avatarSize, borderThickness, avatarBorderColor)
            val authorSectionLink = commentary.findAuthorSectionLink()
            if (authorSectionLink != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                // A fresh Section is built on every bind and shared by the follow button and the
                // click handler of this row.
                val section = Section(authorSectionLink)
                followButton.setSection(section)
                followButton.setFeedId(parentSection.feedId)
                itemView.setOnClickListener { SectionLauncher.fromSection(section).startSectionActivity(itemView.context, "group_member_list") }
            } else {
                followButton.visibility = View.GONE
                // Holders are recycled, so clearing the listener keeps a previous row's open
                // action from staying on a row without a section link.
                itemView.setOnClickListener(null)
            }
        }
    }
}
