/*
 * Binds a StatusPackage into one of three status layouts, picked by create from the view type,
 * showing status text, attribution, a number label and, when the package wraps other content, an
 * embedded preview. Binders for text, attribution and the embedded item are built once per holder;
 * the section layout gets no EmbeddedItemBinder, and layouts without an embedded attribution
 * container get no embedded attribution binder. bind stores the package so the listeners set in
 * init can pass the status or its wrapped item to the action handler, so clicks assume bind has
 * already run.
 */
package app.feed.packages

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ads2.ActionHandler
import app.ads2.SupportedSocialServices
import app.ads2.linkifySectionLinks
import app.feed.data.StatusItem
import app.feed.packages.SectionFeedAdapter.Companion.ViewType
import app.feed.data.YoutubeItem
import app.feed.text.getColorRes
import app.feed.text.setTextOrHide
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Private so holders come only from create, which derives the layout and embeddedItemIsSection
 * from the view type.
 */
class StatusItemViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: ActionHandler,
    embeddedItemIsSection: Boolean
) : PackageItemViewHolder(itemView) {

    private lateinit var statusItem: StatusPackage

    private val attributionContainer: View = itemView.findViewById(R.id.package_item_status_attribution_container)
    private val textContainer: View = itemView.findViewById(R.id.package_item_status_text_container)
    private val numberView: TextView = itemView.findViewById(R.id.package_item_status_number)
    private val textView: TextView = itemView.findViewById(R.id.package_item_status_text)
    private val embeddedContainer: View = itemView.findViewById(R.id.package_item_status_embedded_container)
    /**
     * Nullable because findViewById returns null when the inflated layout lacks this view; the
     * embedded text and avatar views are handled the same way.
     */
    private val embeddedAttributionContainer: View? = itemView.findViewById(R.id.package_item_status_embedded_attribution_container)
    private val embeddedTextView: TextView? = itemView.findViewById(R.id.package_item_status_embedded_text)
    private val embeddedTitleView: TextView = itemView.findViewById(R.id.package_item_status_embedded_title)
    private val embeddedAvatarView: FLMediaView? = itemView.findViewById(R.id.package_item_status_embedded_avatar)
    private val embeddedPublisherView: TextView = itemView.findViewById(R.id.package_item_status_embedded_publisher_name)
    private val embeddedImageView: FLMediaView = itemView.findViewById(R.id.package_item_status_embedded_image)
    /**
     * Falls back to the image view itself when the layout has no separate container, so the
     * visibility toggles below still act on something.
     */
    private val embeddedImageContainer: View = itemView.findViewById(R.id.package_item_status_embedded_image_container) ?: embeddedImageView

    private val itemTextHelper = ItemTextBinder(itemView, actionHandler, isStatus = true, enableHashtags = false)
    private val attributionHelper = ItemAttributionBinder(section, attributionContainer, actionHandler, isOverlay = false)
    /**
     * Null for the section layout, so the embedded item bind in bind is skipped there.
     */
    private val embeddedItemHelper = if (embeddedItemIsSection) null else { EmbeddedItemBinder(itemView, actionHandler) }
    private val embeddedAttributionHelper = if (embeddedAttributionContainer != null) { ItemAttributionBinder(section, embeddedAttributionContainer, actionHandler, false) } else null

    init {
        itemView.setOnClickListener { onItemClicked(this, itemView, it) }
        embeddedContainer.setOnClickListener { onStatusClicked(this, it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        statusItem = packageItem as StatusPackage

        itemTextHelper.bind(statusItem)

        val feedItem = statusItem.statusItem.payload
        // Attribution is hidden only for a collapsible package whose item URL is not a key of the
        // supported social services map.
        val hideAttribution = statusItem.isCollapsible
            && statusItem.item.url !in SupportedSocialServices.domainToService
        attributionHelper.bind(feedItem, hideAttribution)

        embeddedItemHelper?.bind(statusItem.contentWrapper?.item)

        numberView.setTextOrHide(statusItem.numberLabel)

        // Set text

        val context = itemView.context
        // A status that is only a web address fully matches WEB_URL and is dropped, while text
        // plus a URL does not match and stays; the kept text gets brand-red section links that
        // open through the action handler, then is trimmed.
        val text = statusItem.statusText.let {
            // Do not show status text if it's just a url
            if (Patterns.WEB_URL.matcher(it).matches()) null else it
        }?.let {
            it.linkifySectionLinks(
                links = statusItem.sectionLinks,
                linkColor = getColorRes(context, R.color.brand_red),
                currentSectionRemoteId = section.sectionId,
                onClickLink = { onSectionLinkClicked(this, it) }
            )
        }?.trim()

        textView.text = text
        // Null text, or text left blank after trimming, hides the whole text container.
        textContainer.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE

        // Set embedded item

        val contentWrapper = statusItem.contentWrapper
        if (contentWrapper != null) {
            embeddedContainer.visibility = View.VISIBLE
            val referredItem = contentWrapper.item.payload.primaryItem.findOriginal()
            // True when the status and the wrapped item resolve to the same remote service item;
            // then embedded attribution is hidden and the embedded text stays empty.
            val referredPage = (statusItem.statusItem.payload).remoteServiceItemID == referredItem.remoteServiceItemID

            // Because && binds tighter than ||, attribution hides for a referred page, or for a
            // pinned item whose URL is outside the supported services.
            embeddedAttributionHelper?.bind(referredItem, referredPage || contentWrapper.item.isPinned && contentWrapper.item.url !in SupportedSocialServices.domainToService)
            embeddedTextView?.let { it.setTextOrHide(if (referredPage) null else referredItem.statusText) }

            val customTitle = contentWrapper.subtitle

            // Embedded status items show no title
            embeddedTitleView.setTextOrHide(if (customTitle == null || contentWrapper.item is StatusItem<*>) null else customTitle)

            // YouTube items format the slug, or an empty string, into on_service with the YouTube
            // name and trim the result, so a missing slug leaves no edge whitespace; other
            // non-status items show the slug as is.
            val subtitleText = when (contentWrapper.item) {
                is StatusItem<*> -> null
                is YoutubeItem<*> -> context.getString(R.string.on_service, contentWrapper.slug ?: "", context.getString(
                    R.string.youtube)).trim()
                else -> contentWrapper.slug
            }
            embeddedPublisherView.setTextOrHide(subtitleText)

            // Collections keep the image container visible even when there is no image.
            if (contentWrapper.image == null && !contentWrapper.isCollection) {
                embeddedImageContainer.visibility = View.GONE
            } else {
                embeddedImageContainer.visibility = View.VISIBLE

                // Images of supported social services are fit to the center
                if (contentWrapper.item.url !in SupportedSocialServices.domainToService) {
                    // Items outside the supported services use CENTER_INSIDE with a gray
                    // placeholder.
                    embeddedImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    ImageLoader.with(context).placeholder(R.color.gray_dark).load(contentWrapper.image).into(embeddedImageView)
                } else {
                    // Supported services get FIT_CENTER on the view and fitCenter on the load
                    // request.
                    embeddedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    ImageLoader.with(context).placeholder(R.color.gray_dark).load(contentWrapper.image).fitCenter().into(embeddedImageView)
                }
            }

            // The avatar view is missing from some layouts
            embeddedAvatarView?.let {
                val sectionImage = contentWrapper.sectionImage
                if (sectionImage != null) {
                    it.visibility = View.VISIBLE
                    ImageLoader.with(context).circleCrop().placeholder(R.drawable.avatar_default).load(sectionImage).into(it)
                } else {
                    it.visibility = View.GONE
                }
            }

            // Embedded link and status preview
            textView.maxLines = 5
        }
        else {
            // With no wrapped content the preview is hidden and the status text may take 10 lines
            // instead of 5.
            embeddedContainer.visibility = View.GONE
            // Just the status or link
            textView.maxLines = 10
        }
    }

    private fun onItemClicked(h: StatusItemViewHolder, itemView: View, v: View) {
        // Passes the package's inner status item rather than the package, tagged "layout";
        // statusItem must already be bound or the lateinit access throws.
        h.actionHandler.onItemClicked(h.statusItem.statusItem, itemView, "layout")
    }

    private fun onStatusClicked(h: StatusItemViewHolder, v: View) {
        // Taps on the embedded container do nothing when the package has no wrapped content.
        h.statusItem.contentWrapper?.let {
            h.actionHandler.onItemClicked(it.item, v, "layout")
        }
    }

    private fun onSectionLinkClicked(h: StatusItemViewHolder, sectionLink: ValidSectionLink) {
        h.actionHandler.openSectionLink(sectionLink)
    }

    companion object {
        fun create(
            section: Section,
            viewType: ViewType,
            parent: ViewGroup,
            actionHandler: ActionHandler
        ): StatusItemViewHolder {
            // The section type picks the section layout and the small type the small layout; every
            // other view type falls back to the medium-or-large layout.
            val layoutId = when (viewType) {
                ViewType.ITEM_STATUS_SECTION -> R.layout.package_item_status_section
                ViewType.ITEM_STATUS_SMALL -> R.layout.package_item_status_small
                else -> R.layout.package_item_status_medium_or_large
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            // Only the section view type sets embeddedItemIsSection, which leaves the holder
            // without an embedded item binder.
            return StatusItemViewHolder(section, view, actionHandler, viewType == ViewType.ITEM_STATUS_SECTION)
        }
    }
}
