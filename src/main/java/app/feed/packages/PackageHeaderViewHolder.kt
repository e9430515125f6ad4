/*
 * Inflates the condensed package header layout and, in bind, fills its title, linkified
 * description, avatar, author name with verified mark and follow button from a header item. The
 * author row and description links both open section links through the action handler, with
 * "package_author" as origin only for the author row. bind must run before any author click,
 * because the click reads the lateinit header.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.ActionHandler
import app.ads2.linkifySectionLinks
import app.feed.text.colorRes
import app.feed.text.setTextOrHide
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageItemViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.package_header_condensed, parent, false)
    ) {

    /**
     * Set by each bind; clicking the author row before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: FeedHeaderBase
    private val titleView: TextView = itemView.findViewById(R.id.package_header_condensed_title)
    private val descriptionView: TextView =
        itemView.findViewById(R.id.package_header_condensed_description)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_condensed_author)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_condensed_avatar)
    private val followButton: FollowButton =
        itemView.findViewById(R.id.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout =
        itemView.findViewById(R.id.package_header_condensed_author_container)

    init {
        // Registered once at construction; the listener reads whichever header was bound last, so
        // a recycled holder opens the current author.
        authorContainer.setOnClickListener(this::onAuthorClicked)
    }

    private fun onAuthorClicked(view: View) {
        // A header without an author section link makes the click do nothing.
        packageHeader.authorSectionLink?.let { sectionLink ->
            actionHandler.openSectionLink(sectionLink, "package_author")
        }
    }

    private fun onSectionLinkClicked(sectionLink: ValidSectionLink) {
        actionHandler.openSectionLink(sectionLink)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // This holder takes both package header items; any other PackageItem fails the cast.
        packageHeader = packageItem as FeedHeaderBase

        titleView.text = packageHeader.title

        val description = packageHeader.description?.let {
            // Each section link found in the description is tinted brand red and routed to
            // onSectionLinkClicked, which opens it without an origin label.
            it.linkifySectionLinks(
                null,
                linkColor = itemView.context.colorRes(R.color.brand_red),
                onClickLink = { this.onSectionLinkClicked(it) })
        }
        descriptionView.setTextOrHide(description)

        val image = packageHeader.avatarImage
        // Visibility is set in both branches so a recycled holder never keeps the previous
        // header's avatar state.
        if (image == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).circleCrop().placeholder(R.drawable.avatar_default).load(image)
                .into(avatarView)
        }

        // Resource id 0 means no drawable, so unverified authors get no end icon and a recycled
        // view loses an earlier checkmark.
        val iconResId = if (packageHeader.isAuthorVerified) R.drawable.ic_verified_checkmark else 0
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, iconResId, 0)
        authorView.text = packageHeader.authorSectionLink?.title

        val validSectionLink = packageHeader.authorSectionLink
        val author: Section? =
            if (validSectionLink == null) null else FlipboardManager.getInstance().getUser().getSection(
                validSectionLink
            )

        // Shown only when the header asks for it, the author resolved and is not yet followed; for
        // example, an already followed author hides the button.
        if (packageHeader.showAuthorFollowButton && author != null && !author.isFollowed) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(author)
            // The feed id is the hosting section's remoteId, not the author's.
            followButton.setFeedId(section.remoteId)
        } else {
            followButton.visibility = View.GONE
        }
    }
}
