/*
 * Shows a storyboard tile in a section feed. The view inflates its layout into itself and looks up
 * every child once. bind then fills the children from the item's referred content, choosing
 * colours from the tile image's background hint and showing a sponsor header for brand-sponsored
 * items. setActive logs an ad impression when the tile becomes active. onAttachedToWindow keeps
 * the pinned tag in step with the section. bind must run first: item, contentItem and section are
 * lateinit, and setActive and getItem read item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.ads2.FeedItemLinkFactory
import app.ads2.Navigation
import app.feed.text.UiUtils
import app.feed.text.setTextOrHide
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.gui.Activatable

class StoryboardItemView @JvmOverloads constructor(
    context: Context
) : ConstraintLayout(context), AdItemHost, Activatable {

    // Content
    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.storyboard_item, this)
    /**
     * These lookups run after rootView's initializer because property initializers run in
     * declaration order, so the layout is already inflated into this view.
     */
    private val imageView: FLMediaView = findViewById(R.id.storyboard_item_image)
    private val titleView: TextView = findViewById(R.id.storyboard_item_title)
    private val descriptionView: TextView = findViewById(R.id.storyboard_item_description)
    private val pinnedTag: PinnedItemTag = findViewById(R.id.storyboard_item_pinned_tag)

    // Sponsored
    private val sponsoredHeader: View = rootView.findViewById(R.id.sponsored_storyboard_header)
    /**
     * Scoped to the sponsored header, so these ids resolve only inside it.
     */
    private val sponsorBrandNameView: TextView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_brand_name)
    private val sponsorImageView: ImageView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_image)
    private val presentedByView: TextView = sponsoredHeader.findViewById(R.id.sponsored_gateway_header_presented_by)
    private val sponsorOpenView: View = sponsoredHeader.findViewById(R.id.sponsored_gateway_open_sponsor_view)

    // Header
    private val headerDetailContainer: View = rootView.findViewById(R.id.storyboard_item_header_detail_container)
    private val itemTypeView: TextView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)

    // Author
    private val publisherDetailContainer: View = rootView.findViewById(R.id.storyboard_item_publisher_detail_container)
    private val publisherAvatarView: FLMediaView = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatedByView: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curated_by)
    private val curatorNameView: TextView = publisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)

    private val contentBackground = findViewById<View>(R.id.storyboard_item_content_background)

    // Actions
    private val actionBar = findViewById<ItemActionBar>(R.id.storyboard_item_action_bar)

    /**
     * item is the feed entry as bound; contentItem is what it refers to, or item itself.
     */
    private lateinit var item: FeedItem
    private lateinit var contentItem: FeedItem
    private lateinit var section: Section

    /**
     * A null section returns with no change. A null item returns after storing the section, so the
     * view keeps showing the previous item.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        this.section = section
        if (item == null) {
            return
        }

        this.item = item
        // A wrapper whose refersTo holds a story shows that story; an item with no refersTo shows
        // itself.
        val contentItem = item.refersTo ?: item
        this.contentItem = contentItem

        // Promoted but not brand-sponsored: it is labelled as a promoted storyboard below, and no
        // sponsor header is shown.
        val isUnsponsoredAd = contentItem.isPromoted && !contentItem.isSponsoredByBrand
        val publisher = FeedItemLinkFactory.createAuthorSectionLink(contentItem)

        setupTileImage(contentItem)

        titleView.text = contentItem.title
        // A non-blank caption hides the description; otherwise the description goes to
        // setTextOrHide.
        if (!contentItem.captionText.isNullOrBlank()) {
            descriptionView.isVisible = false
        } else {
            descriptionView.setTextOrHide(contentItem.description)
        }
        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)
        actionBar.bind(section, contentItem, this)

        // Unsponsored ads get the promoted label; everything else gets the singular packages
        // label.
        itemTypeView.setTextOrHide(
            if (isUnsponsoredAd) {
                context.getText(R.string.promoted_storyboard)
            } else {
                context.getText(R.string.profile_metric_packages_singular)
            }
        )

        // The listener is set even when publisher is null; a click then does nothing.
        setupAuthorDetailClickListener(publisher)

        // Read from the wrapper item, not contentItem; onAttachedToWindow later updates it from
        // the section.
        pinnedTag.isVisible = item.pinned

        if (contentItem.isSponsoredByBrand) {
            sponsoredHeader.isVisible = true
            sponsorBrandNameView.setTextOrHide(contentItem.sponsoredBy)
            presentedByView.setTextOrHide(context.getText(R.string.presented_by))

            setupSponsorLogo()

            // A blank URL hides the open icon and clears the listener, so a view reused from a
            // sponsor with a URL stops responding.
            if (contentItem.sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.isVisible = false
                sponsoredHeader.setOnClickListener(null)
            } else {
                sponsorOpenView.isVisible = true
                // The handler reads this.contentItem at click time, so it uses whichever item was
                // bound most recently.
                sponsoredHeader.setOnClickListener {
                    // A click-out sends a VIEW intent only when some activity resolves it;
                    // otherwise the URL opens in the in-app URL fragment.
                    if (this.contentItem.sponsoredUrlClickout) {
                        Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(this.contentItem.sponsorUrl))
                            .takeIf { it.resolveActivity(context.packageManager) != null }
                            ?.run { context.startActivity(this) }
                    } else {
                        Navigation.openUrlFragment(
                            context,
                            null,
                            this.contentItem.sponsorUrl,
                            "layout"
                        )
                    }
                }
            }
        } else {
            // The header is hidden here and shown again by the sponsored branch on a later bind.
            sponsoredHeader.isVisible = false
        }
    }

    override fun allowsPrefetch(): Boolean = false

    /**
     * Throws ClassCastException if the image's layout params are not MarginLayoutParams; returning
     * true reports that the margin was applied.
     */
    override fun setTopMargin(topMargin: Int): Boolean {
        (this.imageView.layoutParams as MarginLayoutParams).topMargin = topMargin
        return true
    }

    /**
     * Logs an impression every time value is true and the bound item carries an ad, so repeated
     * activation logs again. Reading item before any bind throws.
     */
    override fun setActive(value: Boolean): Boolean {
        val ad = item.adHolder?.ad
        if (value && ad != null) {
            AdManager.logImpression(
                item.impressionValue,
                AdManager.AdEventType.IMPRESSION,
                ad.impression_tracking_urls,
                ad,
                this
            )
        }
        return value
    }

    override fun getItem(): FeedItem = item

    override fun getView() = this

    override fun onAttachedToWindow() {
        // Observe pinned state for tile
        super.onAttachedToWindow()
        // Skips the subscription when bind has not yet set both section and item.
        if (!::section.isInitialized || ::item.isInitialized != true) {
            return
        }

        // Each pinned value the section emits for this item's id shows or hides the tag.
        section.observePinned(this, item.id).subscribe { pinned ->
            pinnedTag.isVisible = pinned
        }
    }

    private fun setupTileImage(contentItem: FeedItem) {
        // Taken from the content item's section, not the wrapper's.
        val tileImage: Image? = contentItem.section?.tileImage
        // With no tile image the image view is hidden.
        if (tileImage != null) {
            imageView.isVisible = true
            ImageLoader.from(context).load(tileImage).into(imageView)
        } else {
            imageView.isVisible = false
        }

        // The hint counts only when render hints do not ask for a neutral background. Example: a
        // hint with prefersNeutralBackgroundColor set to true gives null here, so theme colours
        // are used.
        val imageColor: Int? = tileImage?.backgroundColorHint?.takeIf { contentItem.itemRenderHints?.prefersNeutralBackgroundColor != true }
        // A coloured background inverts the action bar.
        actionBar.setInverted(imageColor != null)

        // Theme text colours are applied only when there is no image colour.
        if (imageColor == null) {
            val primaryTextColor = UiUtils.resolveThemeColor(context, R.attr.textPrimary)
            curatedByView.setTextColor(primaryTextColor)
            presentedByView.setTextColor(primaryTextColor)
            curatorNameView.setTextColor(primaryTextColor)
            descriptionView.setTextColor(primaryTextColor)
            sponsorBrandNameView.setTextColor(primaryTextColor)
            val textDefaultColor = UiUtils.resolveThemeColor(context, R.attr.buttonDefault)
            sponsorOpenView.backgroundTintList = ColorStateList.valueOf(textDefaultColor)
        }

        // The content background and the sponsor header share one colour, so the header blends
        // with the tile.
        contentBackground.setBackgroundColor(imageColor ?: UiUtils.resolveThemeColor(context, R.attr.backgroundDefault))
        sponsoredHeader.setBackgroundColor(imageColor ?: UiUtils.resolveThemeColor(context, R.attr.backgroundDefault))
    }

    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        // A null author image hides the avatar; otherwise it loads cropped to a circle with a
        // default placeholder.
        if (authorImage == null) {
            publisherAvatarView.isVisible = false
        } else {
            publisherAvatarView.isVisible = true
            ImageLoader.from(context)
                .circle()
                .placeholder(R.drawable.avatar_default)
                .load(authorImage)
                .into(publisherAvatarView)
        }
    }

    private fun setupAuthorDetailClickListener(link: ValidSectionLink?) {
        publisherDetailContainer.setOnClickListener {
            link?.run {
                SectionLauncher.fromLink(link).startSectionActivity(context, "sectionLink")
            }
        }
    }

    private fun setupAuthorName(item: FeedItem) {
        // Passing 0 to this setter means no drawable, so only verified authors get the checkmark
        // at the end.
        val drawableRes = if (item.verifiedType != null) R.drawable.ic_verified_checkmark else 0
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableRes, 0)
        curatorNameView.setTextOrHide(item.authorDisplayName)
    }

    private fun setupSponsorLogo() {
        // Use the tile image color hint when present
        val section = item.section
        // A colour hint always selects the dark-mode logo. With no hint, night mode picks dark and
        // day picks light; a missing URL for the chosen mode gives null.
        val imageUrlString = when {
            section?.tileImage?.backgroundColorHint != null -> { // use color of background image
                contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
            }
            else -> {
                // else use system night mode
                if (UiUtils.isInNightMode(context)) {
                    contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
                } else {
                    contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
                }
            }
        }

        if (imageUrlString != null) {
            sponsorImageView.isVisible = true
            ImageLoader.from(context)
                .load(imageUrlString)
                .centerCrop()
                .into(sponsorImageView)
        } else {
            // Hidden when no logo URL exists; a later bind that has one makes it visible again.
            sponsorImageView.isVisible = false
        }
    }
}
