/*
 * Binds one carousel tile to a section-style feed item: tile image, type label, title, author
 * avatar and byline, a metric line, and either a follow button or a view button. Holders are built
 * through create, which picks the layout from isFlipMode, and are then bound through
 * bindWrappedItem or bindSectionItem. Each of these resolves a suggested Section from the current
 * user and passes everything to bindFeedItem. The bound FeedItem and feedType are kept as holder
 * state so that commentaryObserver can redraw the follower metric later. The observer is
 * registered on every bind and is also added or removed as the item view attaches to or detaches
 * from the window.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.ads2.buildTopicHeader
import app.feed.data.FeedItem2
import app.feed.data.SectionItem
import app.feed.text.UiUtils
import app.math.StringFormatter
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.FeedItemAttribution
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale

class CarouselItemViewHolder(
    itemView: View,
    private var section: Section,
    private val isFlipMode: Boolean): RecyclerView.ViewHolder(itemView) {

    /**
     * Item currently bound; the attach listener and bindFeedItem use it to register or unregister
     * the observer on the right item.
     */
    private var feedItem: FeedItem? = null
    /**
     * Read by bindProfileMetric; while it is null, metric updates are skipped.
     */
    private var feedType: String? = null

    private val tileImage: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_tile_image)
    private val typeIndicatorImage: ImageView = itemView.findViewById(R.id.package_franchise_carousel_item_type_indicator_image)
    private val typeText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_type)
    private val titleText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_title)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_author_byline)
    private val metricText: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_metric_text)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_franchise_carousel_item_follow_button)
    private val viewButton: TextView = itemView.findViewById(R.id.package_franchise_carousel_item_view_button)

    /**
     * A single instance, so that removeObserver receives the same object that addObserver
     * registered.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(feedItem: FeedItem) {
            bindProfileMetric(feedItem)
        }
    }

    init {
        // Reacts to changes in FeedItem commentary
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // After a detach, this re-registers with the same item so metric updates resume; a
            // detached view stops receiving them.
            override fun onViewAttachedToWindow(view: View) {
                feedItem?.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(view: View) {
                feedItem?.removeObserver(commentaryObserver)
            }
        })
    }

    /**
     * Binds every view from the given values, in an order that matters: observer and feedType
     * first, then layout, listeners, images and text, and the follow or view button last.
     */
    private fun bindFeedItem(feedItem: FeedItem,
                             section: Section,
                             sectitle: String,
                             suggestedSection: Section?,
                             feedType: String?,
                             viewButtonClickListener: (() -> Unit)? = null,
                             itemMetricText: String?,
                             image: Image? = null,
                             imageUrl: ValidImage? = null,
                             isSquare: Boolean,
                             from: String,
                             imageClickListener: () -> Unit) {
        // Unregisters from the previous item before switching, so a recycled holder no longer
        // reacts to the old item's commentary.
        this.feedItem?.removeObserver(commentaryObserver)
        this.feedItem = feedItem
        feedItem.addObserver(commentaryObserver)
        // Stored before the call to bindProfileMetric below, which reads it.
        this.feedType = feedType

        updateLayoutWidth(isSquare)

        tileImage.setOnClickListener {
            imageClickListener.invoke()
        }

        // The listener is cleared when none is given, so a recycled view does not keep the
        // previous item's action.
        if(viewButtonClickListener != null) {
            viewButton.setOnClickListener {
                viewButtonClickListener.invoke()
            }
        } else {
            viewButton.setOnClickListener(null)
        }

        // This caller text can be replaced below by bindProfileMetric for non-bundle types that
        // have profile metrics; a bundle keeps its item-count text.
        UiUtils.setTextOrHide(metricText, itemMetricText)

        // imageUrl wins over image; when both are null the tile image is not touched.
        when {
            imageUrl != null -> ImageLoader.with(itemView.context).loadValidImage(imageUrl).into(tileImage)
            image != null -> ImageLoader.with(itemView.context).load(image).into(tileImage)
        }

        // With a null feedType, typeText and typeIndicatorImage are left as the previous binding
        // set them.
        if (feedType != null) {
            // Types other than these four give null.
            val typeDescription = when(feedType) {
                "topic" -> itemView.context.getText(R.string.section_gateway_type_topic)
                "magazine" -> itemView.context.getText(R.string.section_gateway_type_magazine)
                "profile" -> itemView.context.getText(R.string.section_gateway_type_profile)
                "bundle" -> itemView.context.getText(R.string.profile_metric_packages_singular)
                else -> null
            }
            UiUtils.setTextOrHide(typeText, typeDescription)

            // Only magazines and bundles show the indicator icon.
            val iconVisibility = when(feedType) {
                "magazine", "bundle" -> View.VISIBLE
                else -> View.GONE
            }
            typeIndicatorImage.visibility = iconVisibility
        }

        val titleString = if(feedType == "topic") buildTopicHeader(sectitle) else sectitle
        UiUtils.setTextOrHide(titleText, titleString)

        bindProfileMetric(feedItem)

        val authorImage = feedItem.authorImage
        if (authorImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).circleCrop().load(authorImage).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }

        val description = feedItem.description // Use this as description fallback
        // Null when the item has no author display name.
        var groupByline = feedItem.authorDisplayName?.let {
            StringFormatter.format(itemView.context.getString(R.string.toc_magazine_byline), it)
        }

        // Profiles show the item description in place of the author byline.
        groupByline = if (feedType != "profile") groupByline else description

        UiUtils.setTextOrHide(authorByline, groupByline)

        // Bundles get the view button only; other types show the follow button only when a
        // suggested section was resolved.
        if(feedType == "bundle") {
            followButton.visibility = View.GONE
            viewButton.visibility = View.VISIBLE
        } else {
            viewButton.visibility = View.GONE
            if(suggestedSection != null) {
                followButton.visibility = View.VISIBLE
                followButton.from = from
                // The feed id comes from the holder's own section, while the followed section is
                // the suggested one.
                followButton.setFeedId(section.remoteId)
                followButton.setSection(suggestedSection)
                followButton.setFollowingCentered(true)
            } else {
                followButton.visibility = View.GONE
            }
        }
    }

    /*
    * Sets the item width and the tile's aspect ratio: square (1:1), or 4:5 unless in flip mode
     */
    private fun updateLayoutWidth(square: Boolean) {
        // The existing layout params are changed in place; in flip mode a non-square item keeps
        // the width and ratio from its layout.
        val layoutParams = itemView.layoutParams

        if(square) {
            layoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_square_width)
            (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
        } else {
            if (!isFlipMode) {
                layoutParams.width = itemView.context.resources.getDimensionPixelSize(R.dimen.package_group_carousel_list_item_rect_width)
                (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
            }
        }
    }

    /**
     * Picks the first "follower" entry from the item's profile metrics and shows its header text,
     * or null text when no such entry exists.
     */
    private fun bindProfileMetric(feedItem: FeedItem) {
        // Shows the follower metric for non-bundle items
        val profileMetrics = feedItem.commentary.profileMetrics
        // When this check fails, metricText keeps whatever was set before, such as the item count
        // passed in for a bundle.
        if (feedType != null && feedType != "bundle" && profileMetrics != null) {
            val metric = profileMetrics.firstOrNull { it.type == "follower" }
            val text = if (metric != null) FeedItemAttribution.getFollowerHeaderText(itemView.context, metric) else null
            UiUtils.setTextOrHide(metricText, text)
        }
    }

    /**
     * Wrapped items that are not SectionItem are ignored, so the holder keeps its previous
     * binding.
     */
    fun bindWrappedItem(item: FeedItem2<FeedItem>, actionHandler: ActionHandler, isSquare: Boolean, navFrom: String) {
        if (item is SectionItem<*>) {
            val session = FlipboardManager.instance.user
            val feedItem = item as SectionItem<FeedItem>
            val linkName = feedItem.sectionLink.remoteId
            val sectType = feedItem.feedType
            val sectTitle = feedItem.title
            val sectUrl = feedItem.sourceUrl
            val sectImage = feedItem.image
            val suggestedSection = session.getSectionById(linkName, sectType, sectTitle, sectUrl, sectImage?.url, false)
            var itemCountString:String? = null

            // Bundle items carry their article count. Example: 12 items gives "12
            // articles".
            if (sectType == "bundle") {
                // When the payload has no section, itemCountString stays null and no metric text
                // is passed.
                feedItem.payload.section?.let { section ->
                    val itemCount = section.itemCount
                    itemCountString = StringFormatter.format("%s %s",
                            itemCount,
                            itemView.context.getString(R.string.articles).lowercase(Locale.getDefault()))
                }
            }

            // image is null, so the tile loads feedItem.image through imageUrl; the view button
            // opens the item's section link, and a tile click goes to actionHandler with navFrom.
            bindFeedItem(
                    feedItem.payload,
                    section,
                    sectTitle,
                    suggestedSection,
                    sectType,
                    {
                        actionHandler.openSectionLink(item.sectionLink)
                    },
                    itemCountString,
                    image = null,
                    imageUrl = feedItem.image,
                    isSquare,
                    navFrom,
                    { actionHandler.onItemClicked(item, itemView, navFrom) }
                    )
        }
    }

    /**
     * Binds only when the item's section id resolves to a Section; otherwise no view changes. No
     * view button listener is passed, so any old one is cleared, and type is used as feedType.
     */
    fun bindSectionItem(item: FeedItem, type: String?, isSquare: Boolean) {
        val sectId = item.section?.remoteid
        val suggestedSection: Section? = if (sectId != null)
            FlipboardManager.instance.user.getSectionById(sectId,
                    item.feedType, item.title, item.service, item.imageUrl, false)
        else null

        if (suggestedSection != null) {
            bindFeedItem(
                    item,
                    section,
                    item.title ?: "",
                    suggestedSection,
                    type,
                    itemMetricText = null,
                    image = item.section?.image,
                    isSquare = isSquare,
                    from = "pagebox",
                    imageClickListener = {
                        SectionLauncher.fromSection(suggestedSection).startSectionActivity(itemView.context, "pagebox")
                    }

            )
        }
    }

    companion object {
        /**
         * Flip mode inflates the full-size layout; the view is not attached to parent, because
         * RecyclerView attaches it itself.
         */
        fun create(section: Section, parent: ViewGroup, isFlipMode: Boolean = false): CarouselItemViewHolder {
            val context = parent.context
            val layout = if (isFlipMode) R.layout.package_franchise_carousel_gateway_item_view_full else R.layout.package_franchise_carousel_gateway_item_view
            return CarouselItemViewHolder(LayoutInflater.from(context)
                    .inflate(layout, parent, false), section, isFlipMode)
        }
    }
}
