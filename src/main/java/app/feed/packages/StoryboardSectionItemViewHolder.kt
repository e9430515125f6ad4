/*
 * Binds a storyboard tile, either a StoryboardTileItem or an AdStoryboardItem, into the
 * package_storyboard_item layout and routes its taps to the ActionHandler. bind stores the item
 * and its attribution flag in fields that the click handlers read later. It colors the tile first,
 * so the text, sponsor header and author rows bound afterwards take the chosen colors. Because
 * holders are reused, each step sets both the shown and the hidden state and replaces listeners,
 * so nothing from a previous item carries over.
 */
package app.feed.packages

import app.ads2.ActionHandler
import app.ads2.FeedItemLinkFactory
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import extensions.isInNightMode
import app.feed.text.resolveThemeColor
import app.feed.text.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader

class StoryboardSectionItemViewHolder(parent: ViewGroup, section: Section, private val actionHandler: ActionHandler) :
    PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_storyboard_item, parent, false)) {

    /**
     * Set on every bind; a click on the whole item before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Passed to toValidItem when the item is clicked; ad items always reset it to false.
     */
    private var isAttributed = false

    private val attributionContainer = itemView.findViewById<View>(R.id.package_storyboard_item_attribution_container)
    private val image = itemView.findViewById<FLMediaView>(R.id.package_storyboard_item_image)
    private val title = itemView.findViewById<TextView>(R.id.package_storyboard_item_title)
    private val description = itemView.findViewById<TextView>(R.id.package_storyboard_item_description)
    private val sponsorHeader = itemView.findViewById<View>(R.id.package_storyboard_item_sponsor_header)
    private val sponsorBrandName = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name)
    private val sponsorImage = sponsorHeader.findViewById<ImageView>(R.id.sponsored_gateway_header_image)
    private val presentedBy = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_presented_by)
    private val sponsorOpenView = sponsorHeader.findViewById<View>(R.id.sponsored_gateway_open_sponsor_view)
    private val typeIndicatorContainer = itemView.findViewById<View>(R.id.package_storyboard_item_type_indicator_container)
    private val typeLabel = typeIndicatorContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
    private val publisherDetailContainer = itemView.findViewById<View>(R.id.package_storyboard_item_publisher_detail_container)
    private val publisherAvatar = publisherDetailContainer.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
    private val curatedBy = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curated_by)
    private val curatorName = publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curator_name)
    private val contentBackground = itemView.findViewById<View>(R.id.package_storyboard_item_content_background)

    private val overlayHelper = ItemOverlayBinder(itemView, actionHandler, tileLayout = true, packageLayout = true)
    private val footerHelper = ItemAttributionBinder(
        section,
        attributionContainer,
        actionHandler,
        isOverlay = false,
        alsoSetContainerGoneWhenHidingBar = true
    )

    init {
        // The listener is added once here and reads contentItem at click time, so it follows
        // whatever bind last stored.
        itemView.setOnClickListener { onItemClicked(this) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context

        // Any other PackageItem type throws IllegalStateException. The tile image chosen here is
        // used only to pick the sponsor logo; the tile background comes from the content item's
        // section.
        val tileImage = when (packageItem) {
            is StoryboardTileItem -> {
                contentItem = packageItem.feedItem
                isAttributed = packageItem.isAttributed
                packageItem.tileImage
            }
            is AdStoryboardItem -> {
                contentItem = packageItem.referredItem
                isAttributed = false
                packageItem.tileImage
            }
            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }

        bindTileColors(contentItem, context)

        title.text = contentItem.title

        // A non-blank caption hides the description entirely. Only when the caption is null or
        // blank is the description passed to setTextOrHide.
        contentItem.captionText.takeIf { it.isNullOrBlank().not() }?.let {
            description.visibility = View.GONE
        } ?: description.setTextOrHide(contentItem.description)
        bindAuthorAvatar(contentItem, context)
        bindAuthorName(contentItem)

        overlayHelper.bind(contentItem)
        typeLabel.setTextOrHide(context.getText(R.string.profile_metric_packages_singular))

        // The link is built once per bind; if it is null, a tap on the publisher row does nothing.
        val curatorArticleLink = FeedItemLinkFactory.createAuthorSectionLink(contentItem)
        publisherDetailContainer.setOnClickListener { onSectionLinkClicked(curatorArticleLink, this) }

        // Only an explicit true counts; null is treated like false. Sponsored items show the
        // header and bind the attribution footer with hide = true; others hide the header and show
        // the footer.
        if (contentItem.isSponsoredByBrand == true) {
            sponsorBrandName.setTextOrHide(contentItem.sponsoredBy)
            presentedBy.setTextOrHide(context.getText(R.string.presented_by))

            bindSponsorLogo(tileImage, contentItem)
            val sponsorUrl = contentItem.sponsorUrl
            if (!sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeader.setOnClickListener { onSponsorClicked(this, sponsorUrl) }
            } else {
                sponsorOpenView.visibility = View.GONE
                // setOnClickListener makes a View clickable even when given null, so clickability
                // is turned off after that call, not before.
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            }
            sponsorHeader.visibility = View.VISIBLE
            footerHelper.bind(contentItem, hide = true)
        } else {
            sponsorHeader.visibility = View.GONE
            footerHelper.bind(contentItem, hide = false)
        }
    }

    private fun bindSponsorLogo(tileImage: Image?, contentItem: FeedItem) {
        val context = itemView.context
        // The light-mode logo is used only when the package has no tile image and the device is
        // not in night mode. With a tile image, the dark-mode URL is used even in day mode. A
        // missing URL hides the logo view.
        val logoUrl =
            if (tileImage == null && !context.isInNightMode()) contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
            else contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        if (logoUrl != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageLoader.with(context).loadUrl(logoUrl).fit().into(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun bindAuthorName(contentItem: FeedItem) {
        // The publisher row is shown only for a non-null, non-blank name; null and blank both hide
        // it.
        contentItem.authorDisplayName?.let {
            if (it.isNotBlank()) {
                publisherDetailContainer.visibility = View.VISIBLE
                // 0 means no drawable, so a reused holder drops a previous checkmark when the
                // author is not verified.
                val curatorDrawable =
                    if (contentItem.verifiedType != null) R.drawable.ic_verified_checkmark else 0
                curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, curatorDrawable, 0)

                curatorName.setTextOrHide(it)
            } else {
                publisherDetailContainer.visibility = View.GONE
            }
        } ?: run {
            publisherDetailContainer.visibility = View.GONE
        }
    }

    /**
     * Without an author image the avatar is hidden; otherwise it loads circle-cropped with the
     * default avatar as placeholder.
     */
    private fun bindAuthorAvatar(contentItem: FeedItem, context: Context) {
        val authorImage = contentItem.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context).circleCrop().placeholder(R.drawable.avatar_default).load(authorImage).display(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
    }

    private fun bindTileColors(contentItem: FeedItem, context: Context) {
        val tileImage = contentItem.section?.tileImage
        if (tileImage != null) {
            ImageLoader.with(context).load(tileImage).display(image)
        } else {
            // Clearing keeps a reused holder from showing the previous item's image.
            image.clear()
        }
        // The color hint is kept only when present and the render hints do not ask for a neutral
        // background. For example, a hint with prefersNeutralBackgroundColor = true yields null,
        // so theme colors are used.
        val tileImageColor = tileImage?.backgroundColorHint.takeIf {
            it != null && contentItem.itemRenderHints?.prefersNeutralBackgroundColor != true
        }

        // With a tile color, the text and the sponsor open button tint are white and both
        // backgrounds take the tile color. Without one, each falls back to its own theme
        // attribute.
        val textColor = tileImageColor?.let { Color.WHITE } ?: context.resolveThemeColor(R.attr.textPrimary)
        curatedBy.setTextColor(textColor)
        presentedBy.setTextColor(textColor)
        curatorName.setTextColor(textColor)
        description.setTextColor(textColor)
        sponsorBrandName.setTextColor(textColor)
        sponsorOpenView.backgroundTintList = ColorStateList.valueOf(tileImageColor?.let { Color.WHITE } ?: context.resolveThemeColor(R.attr.buttonDefault))

        contentBackground.setBackgroundColor(tileImageColor ?: context.resolveThemeColor(R.attr.backgroundDefault))
        sponsorHeader.setBackgroundColor(tileImageColor ?: context.resolveThemeColor(R.attr.backgroundDefault))
    }

    private fun onItemClicked(holder: StoryboardSectionItemViewHolder) {
        // toValidItem may return null, and then the click is ignored; otherwise the item is sent
        // with the source label "layout".
        holder.contentItem.toValidItem(holder.isAttributed)?.let {
            holder.actionHandler.onItemClicked(it, holder.itemView, "layout")
        }
    }

    private fun onSectionLinkClicked(link: ValidSectionLink?, holder: StoryboardSectionItemViewHolder) {
        link?.let {
            holder.actionHandler.openSectionLink(it, "sectionLink")
        }
    }

    private fun onSponsorClicked(holder: StoryboardSectionItemViewHolder, url: String) {
        holder.actionHandler.openUrl(url)
    }
}
