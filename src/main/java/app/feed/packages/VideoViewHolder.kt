/*
 * Displays a video card in a small or medium layout, chosen by the create factory from the view
 * type. Media, attribution and header rendering are handed to presenter objects. bind then fills
 * the caption, thumbnail images, title, publisher avatar, attribution line and timestamp itself.
 * Taps on the card, the publisher avatar and linked text in the caption or attribution line all go
 * to the ActionHandler. Every click handler reads the lateinit videoItem, so bind must run first.
 */
package app.feed.packages

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ActionHandler
import app.ads2.AttributionTextBuilder
import app.ads2.linkifySectionLinks
import app.feed.data.VideoItem
import app.feed.data.YoutubeItem
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.feed.text.UiUtils
import app.time.DateFormatter
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class VideoViewHolder private constructor(section: Section, itemView: View, actionHandler: ActionHandler) :
        PackageItemViewHolder(itemView) {

    private val captionView: TextView = itemView.findViewById(R.id.package_item_video_caption)
    private val mediaGroup: FLMediaViewGroup = itemView.findViewById(R.id.package_item_video_media)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_video_title)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_video_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.package_item_video_publisher_name)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_video_timestamp)
    private val attributionContainer: View = itemView.findViewById(R.id.package_item_video_attribution_container)

    private val mediaPresenter: MediaPresenter = MediaPresenter(itemView, actionHandler, false, false)
    /**
     * This binder keeps the Section given at construction, not the Section passed to each later
     * bind.
     */
    private val attributionPresenter: ItemAttributionBinder = ItemAttributionBinder(section, attributionContainer, actionHandler, false, true)
    private val headerPresenter: HeaderPresenter
    private val actionHandler: ActionHandler

    /**
     * Set by bind; all click handlers read it.
     */
    private lateinit var videoItem: FeedItemCardViewModel

    init {
        headerPresenter = HeaderPresenter(itemView, actionHandler)
        this.actionHandler = actionHandler
        // A tap anywhere on the card reports the wrapped item with the source label "layout".
        itemView.setOnClickListener { onVideoClick(itemView) }
        publisherAvatar.setOnClickListener { onPublisherClick() }
    }

    private fun onVideoClick(view: View) {
        actionHandler.onItemClicked(videoItem.item, view, "layout")
    }

    private fun onTitleLinkClick(sectionLink: ValidSectionLink) {
        actionHandler.openSectionLink(sectionLink)
    }

    private fun onCaptionLinkClick(sectionLink: ValidSectionLink) {
        actionHandler.openSectionLink(sectionLink)
    }

    private fun onPublisherClick() {
        videoItem.sectionLink?.let { actionHandler.openSectionLink(it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        videoItem = packageItem as FeedItemCardViewModel
        mediaPresenter.bind(videoItem)
        // This cast assumes the model wraps a VideoItem whose legacyItem is a FeedItem. Any other
        // item type throws ClassCastException here.
        val feedItem = (videoItem.item as VideoItem).legacyItem as FeedItem
        // Attribution appears only when the model has one and the VideoItem type is not
        // "activity".
        val showAttribution = videoItem.hasAttribution && (videoItem.item as VideoItem).type != "activity"
        attributionPresenter.bind(feedItem, showAttribution)
        // The attribution binder must run before isAuthorShown is read further down.
        headerPresenter.bind(videoItem.item)
        val context = itemView.context
        // Remove captions which are just URLs.
        val caption = videoItem.sourceItem?.text
        // A missing caption, or one that matches a web URL as a whole, becomes null so the view is
        // hidden. Any other caption has its section links styled in brand red, with allLinks=false
        // and the current section's id passed along, and tapping one opens it.
        val captionSpec = if (caption == null || Patterns.WEB_URL.matcher(caption).matches()) null else caption.linkifySectionLinks(
                videoItem.sourceItem?.sectionLinks,
                UiUtils.getColorRes(context, R.color.brand_red),
                allLinks = false,
                currentSectionRemoteId = section.remoteId,
                onClickLink = { onCaptionLinkClick(it) }
        )
        // Trimming removes surrounding whitespace, so a caption like " Watch " shows as "Watch".
        UiUtils.setTextOrHide(captionView, captionSpec?.trim())

        // Null images become an empty list, which clears thumbnails left from an earlier bind.
        val imageDisplayables = videoItem.images?.map { FLMediaViewGroup.Displayable.ImageDisplayable(it) } ?: emptyList()
        mediaGroup.setDisplayables(imageDisplayables, null, null)
        UiUtils.setTextOrHide(titleView, videoItem.text)
        val authorSectionLink = videoItem.sectionLink
        val publisherIcon = authorSectionLink?.image
        // The avatar shows only when the author link has an image and the attribution binder has
        // not already shown the author. This keeps the author from appearing twice.
        if (publisherIcon != null && !attributionPresenter.isAuthorShown) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context).load(publisherIcon)
                    .placeholder(R.drawable.avatar_default)
                    .circleCrop()
                    .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
        // Holds whatever getItemPrice returns, which is null when the item has no price.
        val price = when (feedItem.getItemPrice() != null) {
            true -> feedItem.getItemPrice()
            else -> null
        }
        // Builds the publisher line from the author link, link URL, price, primary text color, the
        // app typeface, whether the item is a YouTube item, and the VideoItem's author name.
        // Section links inside it open through onTitleLinkClick.
        publisherName.text = AttributionTextBuilder.buildAttribution(
            context,
            authorSectionLink,
            videoItem.linkUrl,
            price,
            UiUtils.resolveThemeColor(context, R.attr.textPrimary),
            FlipboardManager.instance.typeface,
            videoItem.item is YoutubeItem,
            (videoItem.item as VideoItem).authorName
        ) { onTitleLinkClick(it) }
        // The red bolt appears on the left when the model flags it. Passing 0 removes any drawable
        // left from an earlier bind.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.hasRedBolt) R.drawable.ic_redbolt else 0, 0, 0, 0)
        // A null timestamp sets empty text, clearing the old value.
        timestampView.text = videoItem.item.timestamp?.let { DateFormatter.format(it, itemView.context, false) }
    }

    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup,
                actionHandler: ActionHandler) : VideoViewHolder {
            // Only ITEM_VIDEO_SMALL and ITEM_VIDEO_MEDIUM map to a layout. Any other view type
            // throws IllegalArgumentException naming that type.
            val layoutResId = when (viewType) {
                ViewType.ITEM_VIDEO_SMALL -> R.layout.package_item_video_small
                ViewType.ITEM_VIDEO_MEDIUM -> R.layout.package_item_video_medium
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by " +
                        VideoViewHolder::class.java.simpleName + "!")
            }
            // Inflating with attachToRoot=false leaves it to the parent RecyclerView to attach the
            // view.
            val itemView = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            return VideoViewHolder(section, itemView, actionHandler)
        }
    }

}
