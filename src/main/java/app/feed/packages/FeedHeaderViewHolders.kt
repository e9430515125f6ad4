/*
 * Builds in code the header and footer rows of a package feed: the "more from" footer of a group,
 * a magazine's cover header, a topic header with its subsection bar, and the end-of-feed actions.
 * Each holder casts the bound item to its own row type. Text, visibility and click listeners are
 * set anew on every bind, because holders are reused for other rows. Taps go to the ActionHandler,
 * together with a string naming where they came from.
 */
package app.feed.packages

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.ads2.buildTopicHeader
import app.feed.text.UiUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.space.SectionFragment
import flipboard.util.ImageLoader

/** Padding of the rows built in code here. */
private fun Context.rowPadding(): Int = resources.getDimensionPixelSize(R.dimen.spacing_16)

/** A full-width, wrap-content text row in the feed's text style. */
private fun textRow(context: Context, colorAttr: Int = R.attr.textPrimary): TextView = TextView(context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    // The same 16-spacing padding is applied on every side, and the color is fixed when the row is
    // made.
    val padding = context.rowPadding()
    setPadding(padding, padding, padding, padding)
    setTextColor(UiUtils.resolveThemeColor(context, colorAttr))
}

/** The condensed header of a package feed under the name the adapter uses. */
typealias PackageHeaderCondensedViewHolder = PackageHeaderViewHolder

/**
 * The "more from ..." row below a group of the feed ([GroupFooterItem]): a tap opens the section
 * with the rest of the group's items.
 */
class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageItemViewHolder(textRow(parent.context, R.attr.textSecondary).apply { gravity = Gravity.CENTER }) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val link = (packageItem as GroupFooterItem).sectionLink
        // A link with a title reads as "more from" that section; without a title the row falls
        // back to the plain more label.
        val title = link?.title
        (itemView as TextView).text = if (title != null) {
            itemView.context.getString(R.string.more_from_section_format, title)
        } else {
            itemView.context.getString(R.string.more_button)
        }
        if (link != null) {
            itemView.setOnClickListener { actionHandler.openSectionLink(link, "see_more") }
        } else {
            // Clearing the listener keeps a recycled row from opening an earlier group's link.
            itemView.setOnClickListener(null)
        }
    }
}

/**
 * The cover header of a magazine ([FeedHeaderBase]): the cover image, the magazine's title and
 * description and its author; a tap on the author opens the author's profile and a tap on the
 * cover opens the magazine cover.
 */
class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageItemViewHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
    private val imageView = FLMediaView(parent.context)
    private val titleView = textRow(parent.context)
    private val descriptionView = textRow(parent.context, R.attr.textSecondary)
    private val authorView = textRow(parent.context, R.attr.textTertiary)

    init {
        val container = itemView as LinearLayout
        // The cover image takes a third of the screen height, for example 640 px on a 1920 px
        // screen.
        container.addView(
            imageView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.context.resources.displayMetrics.heightPixels / 3)
        )
        container.addView(titleView)
        container.addView(descriptionView)
        container.addView(authorView)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val header = packageItem as FeedHeaderBase
        val cover = header.item
        // Without an image the view is gone rather than blank, so the title moves to the top.
        if (cover.image != null) {
            imageView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).load(cover.image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
        // The cover tap is wired even when the image is gone.
        imageView.setOnClickListener { actionHandler.openMagazineCover() }
        titleView.text = cover.title
        UiUtils.setTextOrHide(descriptionView, cover.description)
        UiUtils.setTextOrHide(authorView, cover.authorName)
        val authorLink = cover.authorSectionLink
        // The listener is cleared when there is no link, so a recycled header does not open an
        // earlier author.
        if (authorLink != null) {
            authorView.setOnClickListener { actionHandler.openSectionLink(authorLink, "magazine_header") }
        } else {
            authorView.setOnClickListener(null)
        }
    }
}

/**
 * The header of a topic feed ([TopicFeedHeaderItem]): the topic's title and, on a subsection's
 * page, the bar of its sibling subsections (the current one stands out); a tap on one switches
 * to it. The bar is rebuilt on each bind, so it keeps no [subsectionsBarState] of its own.
 */
class TopicHeaderViewHolder(
    parent: ViewGroup,
    private val subsectionsBarState: SectionFragment.SubsectionsBarState?,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(LinearLayout(parent.context).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    private val titleView = textRow(parent.context)
    private val barScroll = HorizontalScrollView(parent.context).apply { isHorizontalScrollBarEnabled = false }
    private val bar = LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL }

    init {
        barScroll.addView(bar)
        (itemView as LinearLayout).addView(titleView)
        (itemView as LinearLayout).addView(barScroll)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val header = packageItem as TopicFeedHeaderItem
        // On a subsection's page the title is the parent topic's; otherwise it is the bound
        // section's own.
        val topic = header.parentSection ?: section
        titleView.text = buildTopicHeader(topic.title)
        // The bar is emptied first, so a header without subsections shows no chips left from an
        // earlier bind.
        bar.removeAllViews()
        val subsections = header.subsections
        // Null and empty lists both hide the whole bar.
        if (subsections.isNullOrEmpty()) {
            barScroll.visibility = View.GONE
            return
        }
        barScroll.visibility = View.VISIBLE
        val context = itemView.context
        subsections.forEach { link ->
            bar.addView(textRow(context, if (link.remoteId == section.remoteId) R.attr.textPrimary else R.attr.textSecondary).apply {
                // textRow gives RecyclerView layout params; they are replaced with LinearLayout
                // ones because the chip sits in the horizontal bar.
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                text = link.title
                setOnClickListener { actionHandler.notifySubsectionSelected(link) }
            })
        }
    }
}

/**
 * The row of actions at the end of a feed ([FeedActionsItem]): back to the top, and "more", which
 * opens the section's menu (on an edition, the magazine's cover).
 */
class FeedActionsViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
    PackageItemViewHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
    private val backToTopView = textRow(parent.context).apply { setText(R.string.back_to_top) }
    private val moreView = textRow(parent.context).apply { setText(R.string.more_button) }

    // A zero width with weight 1 on each view splits the row evenly between the two actions.
    init {
        (itemView as LinearLayout).addView(backToTopView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        (itemView as LinearLayout).addView(moreView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val actions = packageItem as FeedActionsItem
        // Scrolling back works only while the row is a direct child of a RecyclerView; otherwise
        // the tap does nothing.
        backToTopView.setOnClickListener { (itemView.parent as? RecyclerView)?.smoothScrollToPosition(0) }
        // Editions open the magazine cover instead of the section menu.
        moreView.setOnClickListener { view ->
            if (actions.isEdition()) {
                actionHandler.openMagazineCover()
            } else {
                actionHandler.showSectionMenu(view, "feed_actions")
            }
        }
    }
}
