/*
 * Lays out one article card in a feed: the constructor inflates a fixed set of child views, bind
 * fills them from a FeedItem, onMeasure picks one of four arrangements and sizes every child for
 * it, and onLayout places the children in that same arrangement. bind must run before the view is
 * attached or measured, because onAttachedToWindow and onMeasure read the lateinit section and
 * feedItem fields. The layout setter connects these steps: it recolours text, toggles the excerpt
 * and media, and locks the choice so later measure passes skip chooseLayout. Carousel and
 * activation callbacks start or pause video, switch image activity and log ad impressions.
 */
package flipboard.gui.section.item

import flipboard.gui.Activatable
import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CarouselPageListener
import flipboard.gui.section.CommentsOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import kotlin.math.max
import app.feed.text.UiUtils
import app.ads2.AutoSizeText
import app.ads2.UiHelper
import app.ads2.VideoSourceResolver
import app.ads2.getFlipboardActivity

/**
 * Group of views for an article, wrapper for binding and layout.
 */
class PostItemView(context: Context) : MarginViewGroup(context), AdItemHost, Activatable,
    CarouselPageListener {
    /**
     * Banner for pinning that shows up above the imageView.
     */
    private val pinnedTagView: PinnedItemTag by bindView(R.id.item_post_pinned_tag)

    /**
     * View for a topic that shows up above the imageView.
     */
    private val topicTagView: TopicTagView by bindView(R.id.item_post_topic_tag)

    /**
     * Banner indicating a paywall.
     */
    private val paywallIndicatorView: PaywallIndicatorView by bindView(R.id.item_post_paywall_indicator)

    /**
     * View for indicating "Promoted".
     */
    private val promotedTextView: TextView by bindView(R.id.item_post_promoted)

    /**
     * TextView to display the duration of a video, when present.
     */
    private val playbackDurationTextView: TextView by bindView(R.id.item_post_playback_duration)

    /**
     * TextView to display the article's title.
     */
    private val titleView: FLStaticTextView by bindView(R.id.item_post_title)

    /**
     * TextView to display the article's excerpt.
     */
    private val excerptView: FLStaticTextView by bindView(R.id.item_post_excerpt)

    /**
     * Publisher attribution text.
     */
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.item_post_publisher)

    /**
     * Image or gallery view.
     */
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_image)

    /**
     * TextView for image attribution.
     */
    private val imageAttributionView: TextView by bindView(R.id.item_post_image_attribution)

    /**
     * Video view with autoplay.
     */
    private val videoView: FLFlippableVideoView by bindView(R.id.item_post_video)

    /**
     * Icon over the media indicating a video.
     */
    private val videoIconView: ImageView by bindView(R.id.item_post_video_indicator)

    /**
     * Action bar for the item.
     */
    private val itemActionBar: ItemActionBar by bindView(R.id.item_post_item_action_bar)

    /**
     * Uses a smaller text-only attribution view instead of the [itemActionBar]
     */
    private val smallAttributionView: AttributionSmall by bindView(R.id.item_post_attribution_small)

    /**
     * Default item spacing in pixels.
     */
    private val itemSpace: Int by bindDimen(R.dimen.item_space)

    /**
     * Assigned only in bind, so onAttachedToWindow, onMeasure, setActive and getItem need a
     * successful bind first; bind returns early on null arguments and leaves these unassigned.
     */
    private lateinit var section: Section
    private lateinit var feedItem: FeedItem
    /**
     * Becomes true on any assignment to layout, including the one onMeasure makes from
     * chooseLayout; from then on onMeasure keeps the current layout instead of choosing again, and
     * nothing in this class sets it back to false.
     */
    private var layoutFixed = false
    /**
     * Pixel offset that onMeasure adds to the used height and onLayout uses as the top margin;
     * bind resets it to 0 and setContentOffset replaces it.
     */
    private var contentOffset = 0
    /**
     * mustFullBleed, canFullBleed and isGalleryPost are passed to chooseLayout, so they only
     * matter while layoutFixed is false; onMeasure may also clear isGalleryPost when a gallery
     * does not fit.
     */
    private var mustFullBleed = false
    private var canFullBleed = false
    private var isGalleryPost = false
    /**
     * Holds the direction that UiHelper.getTextDirectionForLocale returns for the item language;
     * the IMAGE_RIGHT branches of onMeasure and onLayout compare it with View.LAYOUT_DIRECTION_RTL
     * to put the media on the left instead of the right.
     */
    private var itemLayoutDirection = 0
    /**
     * Media width for IMAGE_RIGHT: when it is 0, onMeasure uses the width it computes; after
     * measuring the media it stores the measured width here, so every later pass reuses that
     * width. Being public, it can also be read or preset from outside.
     */
    var commonImageWidth = 0
    /**
     * When false, bind hides the topic tag whatever the item holds.
     */
    var canShowTopicTag = true

    /**
     * The getter ANDs the stored flag with VideoSourceResolver.isAccountEligible, so a stored true
     * still reads as false when the account is not eligible; bind and setCarouselPageActive both
     * read this combined value.
     */
    var allowAutoPlay = false
        get() = field && VideoSourceResolver.isAccountEligible

    /**
     * The layout to use while laying out this item view.
     */
    var layout = ItemLayout.NO_IMAGE
        set(layout) {
            // Any assignment, even of the current value, goes through here, sets layoutFixed and
            // requests a new layout pass.
            field = layout
            layoutFixed = true
            // Only FULL_BLEED puts the darkening colour on both media views as a foreground,
            // behind the white title set below; the other layouts leave the foreground unchanged.
            val fullBleed = layout === ItemLayout.FULL_BLEED
            if (fullBleed) {
                imageView.setMediaViewGroupForeground(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.color.image_foreground_darkening,
                        null
                    )
                )
                videoView.foreground = ResourcesCompat.getDrawable(
                    resources,
                    R.color.image_foreground_darkening,
                    null
                )
            }
            // The FULL_BLEED branch of onMeasure never measures the excerpt, so it is hidden here;
            // other layouts make it visible again, and onMeasure may still hide it when space runs
            // out.
            excerptView.visibility = if (fullBleed) GONE else VISIBLE
            // Inversion is applied only to views that are not GONE. onMeasure decides these views'
            // visibility before it assigns the result of chooseLayout, so only the views kept for
            // the current size are inverted.
            if (smallAttributionView.visibility != GONE) {
                smallAttributionView.setInverted(fullBleed)
            }
            if (itemActionBar.visibility != GONE) {
                itemActionBar.setInverted(fullBleed)
            }
            if (publisherAttributionView.visibility != GONE) {
                publisherAttributionView.setInverted(fullBleed)
            }
            // The title is white over a full-bleed image, and the theme's textPrimary colour
            // otherwise.
            titleView.setTextColor(
                if (fullBleed) UiUtils.getColorRes(
                    context,
                    R.color.white
                ) else UiUtils.resolveThemeColor(context, R.attr.textPrimary)
            )
            // IMAGE_RIGHT sets its own top-right exclusion while measuring; every other layout
            // clears it so the excerpt uses the full width.
            if (layout !== ItemLayout.IMAGE_RIGHT) {
                excerptView.setExclusion(null, 0, 0)
            }
            // imageOrVideoView is whichever of the video or image view bind left visible, so only
            // that one is shown or hidden here.
            imageOrVideoView.visibility = if (layout !== ItemLayout.NO_IMAGE) VISIBLE else GONE
            paywallIndicatorView.isOverlay = fullBleed
            // FULL_BLEED and IMAGE_TOP both place the promoted label at the same top position as
            // the media, so it gets white text on a gray_medium tint; the other layouts use the
            // theme's textPrimary on surfaceTertiary.
            val invertedTextColor = fullBleed || layout === ItemLayout.IMAGE_TOP
            promotedTextView.setTextColor(
                if (invertedTextColor) UiUtils.getColorRes(
                    context,
                    R.color.white
                ) else UiUtils.resolveThemeColor(context, R.attr.textPrimary)
            )
            val promotedTextViewBackgroundTint = if (invertedTextColor) UiUtils.getColorRes(
                context,
                R.color.gray_medium
            ) else UiUtils.resolveThemeColor(context, R.attr.surfaceTertiary)
            ViewCompat.setBackgroundTintList(promotedTextView, ColorStateList.valueOf(promotedTextViewBackgroundTint))
            requestLayout()
        }

    /**
     * The bound child fields above refer to ids in this inflated layout, so inflation happens
     * before any of them is read.
     */
    init {
        View.inflate(context, R.layout.item_post_phone, this)
    }

    /**
     * The value emitted by section.observe for this item id drives the pinned tag, and it
     * overrides the visibility bind set from feedItem.pinned. It is called on every attach and
     * needs bind to have set section and feedItem.
     */
    private fun onAttachedToWindowObserve() {
        section.observe(this, feedItem.id)
            .subscribe { active -> pinnedTagView.visibility = if (active) VISIBLE else GONE }
    }

    /**
     * Builds navigation params from the hosting activity with the "layout_button" source and opens
     * comments for the item. The elvis return inside the argument ends the call without acting
     * when item is null.
     */
    private fun onAttributionClick(
        postItem: PostItemView,
        section: Section,
        item: FeedItem?,
        view: View?
    ) {
        val params = SectionNavParams(postItem.getFlipboardActivity(), section, "layout_button")
        FeedActionsHandler.commentOnItem(params, CommentsOptions.FeedItemCommentsOptions(item ?: return))
    }

    /**
     * A gallery asks getCroppableImages for 4 images; any other post uses its single available
     * image, or an empty list when there is none. An empty list leaves the image view as it was.
     */
    private fun bindCroppableImages() {
        val images = if (isGalleryPost) {
            feedItem.getCroppableImages(4)
        } else {
            listOfNotNull(feedItem.availableImage)
        }
        if (images.isNotEmpty()) {
            imageView.setImages(images, null, null)
        }
    }

    /**
     * Returns the video view only while it is VISIBLE, and the image view otherwise, even when the
     * image view is GONE too.
     */
    private val imageOrVideoView: View
        private get() = if (videoView.visibility == VISIBLE) videoView else imageView

    /**
     * Compares measured sizes, so it must run after both the icon and the media have been measured
     * in the same pass. Example: media 200×120 px and icon 100×100 px; the height limit is 96
     * (120×0.8), 100 > 96, so the icon is hidden. It never turns the icon back on; only bind does.
     */
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility == GONE) {
            return
        }
        val containerWidth = imageOrVideoView.measuredWidth
        val containerHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight

        // hide the icon if it's larger than 80% of the media
        if (iconWidth > containerWidth * 0.8f || iconHeight > containerHeight * 0.8f) {
            videoIconView.visibility = GONE
        }
    }

    /**
     * Starts from a size picked by dp bounds: width under 230 or height under 130 gives tiny,
     * height under 370 gives small, anything larger gives normal. Then it steps normal to small to
     * tiny while AutoSizeText.fitsText reports no fit, and it stops at tiny whether or not the
     * text fits. The dp arguments are the whole card's size, while availableHeight is the pixel
     * height left for the title. Example: 360×600 dp starts at normal; two failed checks end at
     * tiny.
     */
    private fun fitTitleText(
        availableWidthDp: Float,
        availableHeightDp: Float,
        availableWidth: Int,
        titleLength: Int,
        availableHeight: Int
    ) {
        val sizeResId = if (availableWidthDp < 230 || availableHeightDp < 130) {
            R.dimen.section_post_title_tiny
        } else if (availableHeightDp < 370) {
            R.dimen.section_post_title_small_phone
        } else {
            R.dimen.section_post_title_normal_phone
        }
        // titleSize follows each candidate so the next fitsText check uses the smaller size.
        var titleSize = context.resources.getDimensionPixelSize(sizeResId)
        val titleLayoutParams = titleView.layoutParams as ViewGroup.MarginLayoutParams
        // The fit check uses the title's content width, which is the available width minus the
        // title's left and right margins.
        val titleWidth = availableWidth - titleLayoutParams.leftMargin - titleLayoutParams.rightMargin
        var newSizeResId = sizeResId
        // Each pass moves one step closer to tiny, and tiny ends the loop, so there are at most
        // two passes.
        while (newSizeResId != R.dimen.section_post_title_tiny && !AutoSizeText.fitsText(
                1.8,
                titleWidth,
                availableHeight,
                titleLength,
                titleView.maxLines,
                titleSize,
                titleView.leading
            )
        ) {
            if (newSizeResId == R.dimen.section_post_title_normal_phone) {
                newSizeResId = R.dimen.section_post_title_small_phone
            } else if (newSizeResId == R.dimen.section_post_title_small_phone) {
                newSizeResId = R.dimen.section_post_title_tiny
            }
            titleSize = context.resources.getDimensionPixelSize(newSizeResId)
        }
        // getDimensionPixelSize returns pixels, so the size is set in COMPLEX_UNIT_PX and not as
        // sp.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(newSizeResId))
    }

    /**
     * Only stores the offset for the next onMeasure and onLayout; it does not request a layout
     * itself and always returns true.
     */
    override fun setContentOffset(offset: Int): Boolean {
        contentOffset = offset
        return true
    }

    /**
     * Only activation does anything: it shows the paywall hint and logs an impression for an ad
     * carried by the item's adHolder, passing this view along. The argument is returned unchanged.
     */
    override fun setActive(isActive: Boolean): Boolean {
        if (isActive) {
            paywallIndicatorView.showAutoHint()
            feedItem.adHolder?.ad?.let {
                AdManager.logImpression(
                    it.impressionValue,
                    AdManager.AdEventType.IMPRESSION,
                    it.impression_tracking_urls,
                    it,
                    this
                )
            }
        }

        return isActive
    }

    /**
     * Reads the lateinit feedItem, so it can only be called after bind.
     */
    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): PostItemView {
        return this
    }

    /**
     * Returns without changing anything when either argument is null. Otherwise it stores the
     * section and item, resets contentOffset, binds the attribution views and the action bar,
     * applies the item's text direction, and then sets text, tags and media visibility in order.
     */
    override fun bind(parentSection: Section?, section: Section?, feedItem: FeedItem?) {
        if (section == null || feedItem == null) {
            return
        }
        this.section = section
        this.feedItem = feedItem
        contentOffset = 0
        smallAttributionView.bind(section, feedItem)
        // The listener captures this call's section and item; a later bind replaces it.
        smallAttributionView.setOnClickListener { view: View? -> onAttributionClick(this, section, feedItem, view) }
        itemActionBar.bind(section, feedItem, this)
        publisherAttributionView.bind(section, feedItem)
        // Each text-bearing child gets the direction on its own, because this view itself keeps
        // its own direction.
        itemLayoutDirection = UiHelper.getTextDirectionForLocale(feedItem.language)
        imageAttributionView.layoutDirection = itemLayoutDirection
        pinnedTagView.layoutDirection = itemLayoutDirection
        topicTagView.layoutDirection = itemLayoutDirection
        titleView.layoutDirection = itemLayoutDirection
        publisherAttributionView.layoutDirection = itemLayoutDirection
        excerptView.layoutDirection = itemLayoutDirection

        // Bind title or hide it if there's no text
        feedItem.strippedTitle.let { title ->
            if (title.isNullOrBlank().not()) {
                // isNullOrBlank returning false means title is not null here, which the !! depends
                // on.
                titleView.setText(title!!, feedItem.language)
                titleView.visibility = VISIBLE
            } else {
                titleView.visibility = GONE
            }
        }

        // Bind excerpt or hide it if there's no text
        (if (feedItem.isSection() || feedItem.isVideo()) feedItem.description
        else feedItem.strippedExcerptText).let { excerptText ->
            if (excerptText.isNullOrBlank().not()) {
                // Section and video items show their description instead of the stripped excerpt;
                // what is shown here can still be hidden by the layout setter or by onMeasure.
                excerptView.setText(excerptText!!, feedItem.language)
                excerptView.visibility = VISIBLE
            } else {
                excerptView.visibility = GONE
            }
        }

        // Bind topic or hide it if there's no topic
        if (!canShowTopicTag || feedItem.isPromoted()) {
            // Promoted items never show a topic. Otherwise the tag is bound and shown only when
            // the topic link has a non-blank title, and setSelected(true) is applied in both
            // cases.
            topicTagView.visibility = GONE
        } else {
            feedItem.topicSectionLink.let { topicLink ->
                topicTagView.apply {
                    if (topicLink?.title.isNullOrBlank().not()) {
                        topicLink?.let { bindTopic(section, feedItem, it) }
                        visibility = VISIBLE
                    } else {
                        visibility = GONE
                    }
                    setSelected(true)
                }
            }
        }
        // Pinned follows the item flag until the attach-time observation overrides it. The paywall
        // indicator shows only for a paywalled item when neither the item nor its parentGroup has
        // a flintAd, and the promoted label follows isPromoted.
        pinnedTagView.visibility = if (feedItem.pinned) VISIBLE else GONE

        // Bind paywall indicator, only for paywalled items without a flint ad
        paywallIndicatorView.visibility =
            if (feedItem.flintAd == null && feedItem.parentGroup?.flintAd == null && feedItem.paywall) VISIBLE
            else GONE

        // Bind "promoted" text
        promotedTextView.visibility = if (feedItem.isPromoted()) VISIBLE else GONE

        // Bind video, or the first image when the video isn't autoplayed
        val videoItem = feedItem.inlineH264VideoItem
        // The inline video is used only when it exists and allowAutoPlay is true, which already
        // includes account eligibility; the URL prefers videoClipURL and falls back to h264URL.
        if (videoItem != null && allowAutoPlay) {
            imageView.visibility = GONE
            videoView.visibility = VISIBLE
            videoView.setVideoUrl(videoItem.videoClipURL ?: videoItem.h264URL)
            // The video's own size wins when both sides are non-zero; otherwise the available
            // image's original size is used, and when there is no image no size is set.
            if (videoItem.width != 0 && videoItem.height != 0) {
                // use the dimensions of the video to appropriately size the aspect ratio of the view
                videoView.setVideoSize(videoItem.width, videoItem.height)
            } else {
                // if the dimensions of the video aren't known, size by the dimensions of the available image
                val availableImage = feedItem.availableImage
                if (availableImage != null) {
                    videoView.setVideoSize(availableImage.original_width, availableImage.original_height)
                }
            }
            // allowAutoPlay is always true inside this branch, so autoplay is turned on.
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            // Without autoplay the video view is hidden even if the item has a video, and the
            // image path below takes over.
            videoView.visibility = GONE

            // Bind image or none
            if (feedItem.availableImage != null) {
                // The image attribution is upper-cased with the default locale and passed to
                // UiUtils.setTextOrHide.
                imageView.visibility = VISIBLE
                UiUtils.setTextOrHide(
                    imageAttributionView,
                    feedItem.imageAttribution?.uppercase(Locale.getDefault())
                )
                // Uses the current isGalleryPost, which onMeasure may clear later and then bind
                // again with one image.
                bindCroppableImages()
            } else {
                // With no image, the attribution is hidden too, so no caption appears without
                // media.
                imageView.visibility = GONE
                imageAttributionView.visibility = GONE
            }
        }

        // Show the video indicator for an inline video, or for the item itself when it is a video
        val videoOrMedia = feedItem.inlineH264OrYoutubeVideoItem ?: feedItem.takeIf { it.isVideo() }
        // The indicator appears for an inline H.264 or YouTube video, or for the item itself when
        // the item is a video. It applies even when the video view is not autoplaying, so it can
        // sit over a still image.
        if (videoOrMedia != null) {
            // A duration is shown only when it is above 0 seconds; DateUtils.formatElapsedTime
            // turns 125 into "02:05".
            videoIconView.visibility = VISIBLE

            // Use the media's duration if there is one
            UiUtils.setTextOrHide(
                playbackDurationTextView,
                videoOrMedia.duration.takeIf { it.toLong() > 0 }
                    ?.let { DateUtils.formatElapsedTime(it.toLong()) })

        } else {
            // Both the icon and the duration are hidden when there is no video; NO_IMAGE also
            // hides them again during measure.
            videoIconView.visibility = GONE
            playbackDurationTextView.visibility = GONE
        }
    }

    /**
     * Reads the current layout, which is NO_IMAGE until something assigns it.
     */
    override fun isFullBleed(): Boolean {
        return layout === ItemLayout.FULL_BLEED
    }

    /**
     * Each attach starts a new observation of the pinned state, so bind must come first.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttachedToWindowObserve()
    }

    /**
     * Places children from the sizes onMeasure computed, and in the same layout. h2 starts at the
     * full height, and the heights returned for the bottom chrome are subtracted from it. Both
     * bottom views are anchored to the very bottom, but onMeasure shows at most one of them, so
     * they do not stack.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val topMargin = contentOffset
        val layoutWidth = r - l
        val layoutHeight = b - t
        val helper = MarginViewGroup
        var h2 = layoutHeight
        h2 -= helper.layoutFromBottom(smallAttributionView, layoutHeight, 0, layoutWidth, Gravity.CENTER)
        h2 -= helper.layoutFromBottom(itemActionBar, layoutHeight, 0, layoutWidth, Gravity.CENTER)
        when (layout) {
            // The media fills the whole card and the text stacks upward from the bottom chrome;
            // the paywall indicator and the promoted label share the top-start corner.
            ItemLayout.FULL_BLEED -> {
                helper.layoutFromTop(paywallIndicatorView, topMargin, 0, layoutWidth, Gravity.START)
                helper.layoutFromTop(promotedTextView, topMargin, 0, layoutWidth, Gravity.START)
                helper.layoutCentered(imageOrVideoView, 0, 0, layoutWidth, layoutHeight)
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

                // New bottom chrome layout
                helper.layoutFromBottom(publisherAttributionView, h2, 0, layoutWidth, Gravity.START)
                // The duration sits at the end of the same row as the publisher, so the row
                // consumes only the taller of the two, as the next line computes.
                helper.layoutFromBottom(playbackDurationTextView, h2, 0, layoutWidth, Gravity.END)
                h2 -= max(helper.heightWithMargins(publisherAttributionView), helper.heightWithMargins(playbackDurationTextView))
                // Each returned height moves h2 up, so the title, topic and pinned tag stack above
                // one another; the image attribution uses the card bottom, over the media.
                h2 -= helper.layoutFromBottom(titleView, h2, 0, layoutWidth, Gravity.START)
                h2 -= helper.layoutFromBottom(topicTagView, h2, 0, layoutWidth, Gravity.START)
                helper.layoutFromBottom(pinnedTagView, h2, 0, layoutWidth, Gravity.START)
                helper.layoutFromBottom(imageAttributionView, layoutHeight, 0, layoutWidth, Gravity.END)
            }
            // top advances only for views stacked below the media. The promoted label, the topic
            // and pinned tags, and the duration are placed without advancing it, so they overlap
            // the media: the label at its top, the others at its bottom edge.
            ItemLayout.IMAGE_TOP -> {
                var top = topMargin
                helper.layoutFromTop(promotedTextView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(imageOrVideoView, top, 0, layoutWidth, Gravity.CENTER)
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The pinned tag goes directly above the topic by subtracting the topic's returned
                // height from the media bottom.
                val topicHeight = helper.layoutFromBottom(topicTagView, top, 0, layoutWidth, Gravity.START)
                helper.layoutFromBottom(pinnedTagView, top - topicHeight, 0, layoutWidth, Gravity.START)
                helper.layoutFromBottom(playbackDurationTextView, top, 0, layoutWidth, Gravity.END)
                top += helper.layoutFromTop(imageAttributionView, top, 0, layoutWidth, Gravity.END)
                top += helper.layoutFromTop(paywallIndicatorView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(titleView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(publisherAttributionView, top, 0, layoutWidth, Gravity.START)
                helper.layoutFromTop(excerptView, top, 0, layoutWidth, Gravity.START)
            }
            // The header views stack down from the top. The media then starts at the title's
            // bottom on the right, or on the left for RTL, and is bounded by h2 so it stays above
            // the bottom chrome. The publisher and excerpt continue beside it; the excerpt
            // exclusion set in onMeasure keeps its text clear of the media.
            ItemLayout.IMAGE_RIGHT -> {
                var top = topMargin
                top += helper.layoutFromTop(promotedTextView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(pinnedTagView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(topicTagView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(paywallIndicatorView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(titleView, top, 0, layoutWidth, Gravity.START)
                val imageOrVideoTop = top
                if (itemLayoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    helper.layoutFromLeft(imageOrVideoView, 0, imageOrVideoTop, h2, Gravity.TOP)
                } else {
                    helper.layoutFromRight(imageOrVideoView, layoutWidth, imageOrVideoTop, h2, Gravity.TOP)
                }
                helper.layoutFromBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
                // The attribution goes right under the media: the media top plus the media height
                // with margins.
                helper.layoutFromTop(imageAttributionView, top + helper.heightWithMargins(imageOrVideoView), 0, layoutWidth, Gravity.END)
                top += helper.layoutFromTop(publisherAttributionView, top, 0, layoutWidth, Gravity.START)
                helper.layoutFromTop(excerptView, top, 0, layoutWidth, Gravity.START)
            }
            // A plain top-to-bottom stack; the excerpt takes whatever height onMeasure gave it.
            ItemLayout.NO_IMAGE -> {
                var top = topMargin
                top += helper.layoutFromTop(promotedTextView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(pinnedTagView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(topicTagView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(paywallIndicatorView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(titleView, top, 0, layoutWidth, Gravity.START)
                top += helper.layoutFromTop(publisherAttributionView, top, 0, layoutWidth, Gravity.START)
                helper.layoutFromTop(excerptView, top, 0, layoutWidth, Gravity.START)
            }
        }
    }

    /**
     * Always claims the full spec sizes. It decides which attribution chrome is shown, measures
     * the bottom chrome, chooses a layout if none is fixed, then measures children for that
     * layout. h2 holds the height used so far, and views are dropped when the remaining height is
     * too small.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Setup basics
        val parentWidth = MeasureSpec.getSize(widthSpec)
        // The mode of each spec is ignored and the size taken as is, so the parent must pass real
        // sizes.
        val parentHeight = MeasureSpec.getSize(heightSpec)
        setMeasuredDimension(parentWidth, parentHeight)
        val density = context.resources.displayMetrics.density
        val parentWidthDp = parentWidth / density
        val parentHeightDp = parentHeight / density
        val topMargin = contentOffset
        // 100 dp in pixels, for example 275 at density 2.75; it is reserved below a gallery and
        // used in the gallery fit check.
        val threeLineHeight = (100 * density).toInt()
        val titleLength = titleView.text.length
        // Both are 0 when the item has no image; only the IMAGE_RIGHT math reads them.
        val originalWidth = feedItem.availableImage.let { it?.original_width ?: 0 }
        val originalHeight = feedItem.availableImage.let { it?.original_height ?: 0 }
        val imageOrVideoLayoutParams = imageOrVideoView.layoutParams as ViewGroup.MarginLayoutParams
        val pinnedLayoutParams = pinnedTagView.layoutParams as ViewGroup.MarginLayoutParams
        val topicLayoutParams = topicTagView.layoutParams as ViewGroup.MarginLayoutParams
        val paywallLayoutParams = paywallIndicatorView.layoutParams as ViewGroup.MarginLayoutParams
        val promotedLayoutParams = promotedTextView.layoutParams as ViewGroup.MarginLayoutParams
        val durationIndicatorLayoutParams = playbackDurationTextView.layoutParams as ViewGroup.MarginLayoutParams

        // Show/hide attribution UI elements
        val verySmallLayout = parentHeightDp <= 180 || (parentWidthDp <= 220 || feedItem.hasItemActionBarAttribution() && parentHeightDp <= 200)
        // && binds tighter than ||, so the card is very small when the height is at most 180 dp,
        // the width at most 220 dp, or the item has action bar attribution and the height is at
        // most 200 dp. Example: 360×190 dp is very small only in that last case. The action bar
        // and the small attribution are never both visible.
        itemActionBar.visibility = if (verySmallLayout) GONE else VISIBLE
        smallAttributionView.visibility = if (verySmallLayout && smallAttributionView.hasVisibleAccessories()) VISIBLE else GONE
        publisherAttributionView.visibility = if (!verySmallLayout
            && publisherAttributionView.text.isNotEmpty()) VISIBLE else GONE

        // Measure persistent UI
        measureView(videoIconView, widthSpec, heightSpec)
        // The icon is measured before any layout branch so that hideOversizedVideoIcon can compare
        // sizes; the bottom chrome is measured so its height can seed h2.
        measureView(smallAttributionView, widthSpec, heightSpec)
        measureView(itemActionBar, widthSpec, heightSpec)
        val helper = MarginViewGroup
        // Starts with the bottom chrome plus the content offset, the height no layout branch can
        // use.
        var h2 = helper.heightWithMargins(itemActionBar) + helper.heightWithMargins(smallAttributionView) + topMargin
        if (!layoutFixed) {
            // At density 2, parentHeight 650 and h2 100: 650 − 100 − 200 = 350, less than 400, so
            // the gallery falls back to one image; parentHeight 900 gives 600 and the gallery
            // stays.
            if (isGalleryPost && parentHeight - h2 - threeLineHeight < (200 * density).toInt()) {
                // if the gallery will not fit, reduce the image count to 1
                isGalleryPost = false
                bindCroppableImages()
            }
            // chooseLayout gets the height without chrome as the item height but the full height
            // as the section height. The assignment runs the setter, which also locks the layout.
            layout = chooseLayout(
                parentWidth, parentHeight - h2, parentHeight, feedItem,
                mustFullBleed, canFullBleed, isGalleryPost
            )
        }
        when (layout) {
            // The views are measured in priority order: the publisher and title claim space before
            // the labels, and the topic and excerpt get what is left, even though onLayout stacks
            // them in a different order.
            ItemLayout.NO_IMAGE -> {
                videoIconView.visibility = GONE
                playbackDurationTextView.visibility = GONE
                measureChildWithMargins(
                    publisherAttributionView, widthSpec, 0, heightSpec,
                    h2
                )
                h2 += helper.heightWithMargins(publisherAttributionView)
                fitTitleText(
                    parentWidthDp,
                    parentHeightDp,
                    parentWidth,
                    titleLength,
                    parentHeight - h2
                )
                measureChildWithMargins(titleView, widthSpec, 0, heightSpec, h2)
                h2 += helper.heightWithMargins(titleView)
                promotedLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(promotedTextView, widthSpec, 0, heightSpec, h2)
                h2 += helper.heightWithMargins(promotedTextView)
                paywallLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthSpec, 0, heightSpec, h2)
                h2 += helper.heightWithMargins(paywallIndicatorView)
                pinnedLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthSpec, heightSpec)
                topicLayoutParams.setMargins(
                    itemSpace, if (pinnedTagView.visibility == VISIBLE) 0 else itemSpace,
                    itemSpace, 0
                )
                measureView(topicTagView, widthSpec, heightSpec)
                val topicHeight = helper.heightWithMargins(topicTagView)
                // The topic is dropped when it would overflow the card, and then adds nothing to
                // h2.
                if (h2 + topicHeight > parentHeight) {
                    topicTagView.visibility = GONE
                } else {
                    h2 += topicHeight
                }
                // The excerpt needs more than minLines lines of room; with lineHeight 40 and
                // minLines 2 it needs more than 80 px. If only dropping the topic would give that
                // room, the topic is hidden for it; otherwise the excerpt goes.
                if (parentHeight - h2 > excerptView.lineHeight * excerptView.minLines) {
                    excerptView.setExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView, widthSpec, 0, heightSpec, h2)
                } else if (topicTagView.visibility == VISIBLE && parentHeight - h2 + topicHeight > excerptView.lineHeight * excerptView.minLines) {
                    topicTagView.visibility = GONE
                    excerptView.setExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView, widthSpec, 0, heightSpec, h2)
                } else {
                    excerptView.visibility = GONE
                }
            }
            ItemLayout.FULL_BLEED -> {
                // Overlay labels get margins on all four sides because they float over the media
                // and do not join the h2 stack.
                paywallLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(paywallIndicatorView, widthSpec, heightSpec)
                promotedLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(promotedTextView, widthSpec, heightSpec)

                // New bottom chrome layout
                pinnedLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                // The topic drops its top margin when the pinned tag is visible, so the two tags
                // sit together.
                measureView(pinnedTagView, widthSpec, heightSpec)
                topicLayoutParams.setMargins(
                    itemSpace,
                    if (pinnedTagView.visibility == VISIBLE) 0 else itemSpace,
                    itemSpace, 0
                )
                measureView(topicTagView, widthSpec, heightSpec)
                h2 += helper.heightWithMargins(pinnedTagView) + helper.heightWithMargins(topicTagView)
                durationIndicatorLayoutParams.setMargins(
                    itemSpace, itemSpace, itemSpace, 0
                )
                measureView(playbackDurationTextView, widthSpec, heightSpec)
                // The width the duration uses is passed as used width, so the publisher fits
                // beside it on one row.
                measureChildWithMargins(
                    publisherAttributionView, widthSpec,
                    helper.widthWithMargins(playbackDurationTextView), heightSpec,
                    h2
                )
                h2 += max(helper.heightWithMargins(publisherAttributionView)
                , helper.heightWithMargins(playbackDurationTextView))
                fitTitleText(
                    parentWidthDp,
                    parentHeightDp,
                    parentWidth,
                    titleLength,
                    parentHeight - h2
                )
                measureChildWithMargins(titleView, widthSpec, 0, heightSpec, h2)
                // The media has no margins and is measured exactly to the whole card, since the
                // text is drawn over it.
                imageOrVideoLayoutParams.setMargins(0, 0, 0, 0)
                imageOrVideoView.measure(
                    MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
                )
                // Runs right after the media gets its size, as the check requires.
                hideOversizedVideoIcon()
                measureView(imageAttributionView, widthSpec, heightSpec)
            }
            ItemLayout.IMAGE_TOP -> {
                promotedLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, itemSpace)
                measureView(promotedTextView, widthSpec, heightSpec)
                // The pinned bottom margin and the topic top margin are each zeroed when the other
                // tag is visible, so the pair shares one gap.
                pinnedLayoutParams.setMargins(
                    itemSpace,
                    itemSpace,
                    itemSpace,
                    if (topicTagView.visibility == VISIBLE) 0 else itemSpace
                )
                measureView(pinnedTagView, widthSpec, heightSpec)
                topicLayoutParams.setMargins(
                    itemSpace,
                    if (pinnedTagView.visibility == VISIBLE) 0 else itemSpace,
                    itemSpace, itemSpace
                )
                measureView(topicTagView, widthSpec, heightSpec)
                durationIndicatorLayoutParams.setMargins(
                    itemSpace, itemSpace, itemSpace, itemSpace
                )
                measureView(playbackDurationTextView, widthSpec, heightSpec)
                measureView(imageAttributionView, widthSpec, heightSpec)
                // The publisher and paywall are measured with the height already used, including
                // the image attribution, so the media gets the rest.
                measureChildWithMargins(
                    publisherAttributionView, widthSpec, 0, heightSpec,
                    h2 + helper.heightWithMargins(imageAttributionView)
                )
                paywallLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(
                    paywallIndicatorView, widthSpec, 0, heightSpec,
                    h2 + helper.heightWithMargins(imageAttributionView)
                        + helper.heightWithMargins(publisherAttributionView)
                )
                imageOrVideoLayoutParams.setMargins(0, 0, 0, 0)
                val imageOrVideoHeight: Int
                // A gallery also leaves threeLineHeight below it for text; a single image may take
                // every remaining pixel.
                imageOrVideoHeight = if (isGalleryPost) {
                    // Leave bottom space below a gallery
                    parentHeight - h2 -
                            helper.heightWithMargins(
                                imageAttributionView
                            ) -
                            helper.heightWithMargins(
                                publisherAttributionView
                            ) -
                            helper.heightWithMargins(
                                paywallIndicatorView
                            ) -
                            threeLineHeight
                } else {
                    parentHeight - h2 -
                            helper.heightWithMargins(
                                imageAttributionView
                            ) -
                            helper.heightWithMargins(
                                publisherAttributionView
                            ) -
                            helper.heightWithMargins(
                                paywallIndicatorView
                            )
                }
                // The width is exact and the height is at most the computed value, so the media
                // may come out shorter.
                imageOrVideoView.measure(
                    MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageOrVideoHeight, MeasureSpec.AT_MOST)
                )
                hideOversizedVideoIcon()
                h2 += helper.heightWithMargins(imageAttributionView) +
                        helper.heightWithMargins(publisherAttributionView) +
                        helper.heightWithMargins(paywallIndicatorView) +
                        helper.heightWithMargins(imageOrVideoView)
                fitTitleText(
                    parentWidthDp,
                    parentHeightDp,
                    parentWidth,
                    titleLength,
                    parentHeight - h2
                )
                measureChildWithMargins(titleView, widthSpec, 0, heightSpec, h2)
                // A title measured at zero height gets room by dropping the publisher and then the
                // paywall indicator, measuring again each time.
                if (titleView.measuredHeight == 0) {
                    h2 -= helper.heightWithMargins(publisherAttributionView)
                    publisherAttributionView.visibility = GONE
                    measureChildWithMargins(titleView, widthSpec, 0, heightSpec, h2)
                    if (titleView.measuredHeight == 0) {
                        h2 -= helper.heightWithMargins(paywallIndicatorView)
                        paywallIndicatorView.visibility = GONE
                        measureChildWithMargins(
                            titleView,
                            widthSpec,
                            0,
                            heightSpec,
                            h2
                        )
                    }
                }
                h2 += helper.heightWithMargins(titleView)

                // Only add in space required for the excerpt text if there's some space left over after showing all of this
                // content.
                if (parentHeight - h2 > excerptView.lineHeight * excerptView.minLines) {
                    // Same excerpt rule as NO_IMAGE, without the topic fallback.
                    excerptView.setExclusion(null, 0, 0)
                    measureChildWithMargins(excerptView, widthSpec, 0, heightSpec, h2)
                } else {
                    excerptView.visibility = GONE
                }
            }
            ItemLayout.IMAGE_RIGHT -> {
                // All header views stack in h2 first, so the media starts below the title.
                promotedLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(promotedTextView, widthSpec, heightSpec)
                h2 += helper.heightWithMargins(promotedTextView)
                pinnedLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureView(pinnedTagView, widthSpec, heightSpec)
                h2 += helper.heightWithMargins(pinnedTagView)
                topicLayoutParams.setMargins(
                    itemSpace,
                    if (pinnedTagView.visibility == VISIBLE) 0 else itemSpace,
                    itemSpace, 0
                )
                measureView(topicTagView, widthSpec, heightSpec)
                h2 += helper.heightWithMargins(topicTagView)
                paywallLayoutParams.setMargins(itemSpace, itemSpace, itemSpace, 0)
                measureChildWithMargins(paywallIndicatorView, widthSpec, 0, heightSpec, h2)
                h2 += helper.heightWithMargins(paywallIndicatorView)
                fitTitleText(parentWidthDp, parentHeightDp, parentWidth, titleLength, parentHeight - h2)
                measureChildWithMargins(titleView, widthSpec, 0, heightSpec, h2)
                h2 += helper.heightWithMargins(titleView)
                var imageOrVideoWidth: Int
                var publisherAttributionViewRightMargin = 0
                // The inner side margin moves to the left for RTL, matching the mirrored placement
                // in onLayout.
                if (itemLayoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    imageOrVideoLayoutParams.setMargins(itemSpace, itemSpace, 0, 0)
                } else {
                    imageOrVideoLayoutParams.setMargins(0, itemSpace, itemSpace, 0)
                }
                val imageOrVideoTopMargin = h2
                val imageOrVideoMaxAvailableHeight = parentHeight - imageOrVideoTopMargin -
                    imageOrVideoLayoutParams.topMargin - imageOrVideoLayoutParams.bottomMargin
                // Half the width after margins, then capped by aspect. Example: parent 1080 and
                // itemSpace 24 give 528; for a 1200×800 image the height is 352, and if only 300
                // is free the width becomes 300×1200/800 = 450. Integer division truncates.
                imageOrVideoWidth = (parentWidth
                        - imageOrVideoLayoutParams.leftMargin - imageOrVideoLayoutParams.rightMargin) / 2
                val approximateImageOrVideoHeight = imageOrVideoWidth * originalHeight / originalWidth
                if (approximateImageOrVideoHeight > imageOrVideoMaxAvailableHeight) {
                    imageOrVideoWidth = imageOrVideoMaxAvailableHeight * originalWidth / originalHeight
                }
                // A stored common width overrides the computed one, so the media keeps one width
                // across passes.
                var consistentImageOrVideoWidth = commonImageWidth
                if (consistentImageOrVideoWidth == 0) {
                    consistentImageOrVideoWidth = imageOrVideoWidth
                }

                // Only show the image/video if there's enough space available
                if (consistentImageOrVideoWidth > 100) {
                    // The media and its attribution are measured only when the width exceeds 100
                    // px; otherwise both are hidden.
                    measureChildWithMargins(
                        imageAttributionView,
                        MeasureSpec.makeMeasureSpec(
                            consistentImageOrVideoWidth,
                            MeasureSpec.AT_MOST
                        ),
                        0, heightSpec, imageOrVideoTopMargin
                    )
                    imageOrVideoView.measure(
                        MeasureSpec.makeMeasureSpec(consistentImageOrVideoWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            imageOrVideoMaxAvailableHeight - helper.heightWithMargins(
                                imageAttributionView
                            ),
                            MeasureSpec.AT_MOST
                        )
                    )
                    hideOversizedVideoIcon()
                    // The media's width plus margins is recorded for narrowing the publisher and
                    // the excerpt beside it.
                    publisherAttributionViewRightMargin = helper.widthWithMargins(imageOrVideoView)
                    commonImageWidth = imageOrVideoView.measuredWidth
                } else {
                    imageOrVideoView.visibility = GONE
                    imageAttributionView.visibility = GONE
                }
                // Top margin 0 and bottom margin itemSpace, since onLayout anchors the duration to
                // the media's bottom edge.
                durationIndicatorLayoutParams.setMargins(itemSpace, 0, itemSpace, itemSpace)
                measureView(playbackDurationTextView, widthSpec, heightSpec)
                // The recorded media width is passed as used width, so the publisher fits beside
                // the media.
                measureChildWithMargins(
                    publisherAttributionView,
                    widthSpec,
                    publisherAttributionViewRightMargin,
                    heightSpec,
                    h2
                )
                h2 += helper.heightWithMargins(publisherAttributionView)
                if (parentHeight - h2 > excerptView.lineHeight * excerptView.minLines) {
                    val topRightVerticalOffset =
                        helper.heightWithMargins(imageOrVideoView) + helper.heightWithMargins(
                            imageAttributionView
                        ) - helper.heightWithMargins(publisherAttributionView)
                    val excerptViewLayoutParams =
                        excerptView.layoutParams as ViewGroup.MarginLayoutParams
                    // Passes the text width left beside the media and how far the media column
                    // extends below the excerpt's top. Example: media 376, attribution 40,
                    // publisher 60 gives an offset of 356.
                    excerptView.setExclusion(
                        FLStaticTextView.ExclusionSide.TOP_RIGHT,
                        parentWidth - publisherAttributionViewRightMargin
                                - excerptViewLayoutParams.leftMargin - excerptViewLayoutParams.rightMargin,
                        topRightVerticalOffset
                    )
                    measureChildWithMargins(
                        excerptView,
                        widthSpec,
                        0,
                        heightSpec,
                        h2
                    )
                } else {
                    excerptView.visibility = GONE
                }
            }
        }
    }

    /**
     * Like the other flags, it only affects onMeasure before a layout is fixed.
     */
    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    /**
     * Video reacts only while visible and autoplay is allowed: page state and autoplay follow the
     * flag, then it plays or pauses. A visible image view is told the same state.
     */
    override fun setCarouselPageActive(active: Boolean) {
        if (videoView.visibility == VISIBLE && allowAutoPlay) {
            videoView.setPageActive(active)
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
        if (imageView.visibility == VISIBLE) {
            imageView.setActive(active)
        }
    }

    /**
     * Read by bindCroppableImages and chooseLayout; set it before bind so the right number of
     * images is requested.
     */
    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    /**
     * Ignored when isGalleryPost is set, because chooseLayout checks galleries first.
     */
    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    /**
     * Which of the possible item layouts to use for a post.
     */
    enum class ItemLayout {
        /**
         * Single column, no image.
         */
        NO_IMAGE,

        /**
         * Two columns, image on the right.
         */
        IMAGE_RIGHT,

        /**
         * One column, image above dominates the view.
         */
        IMAGE_TOP,

        /**
         * One column, image utilizes the whole card.
         */
        FULL_BLEED
    }

    companion object {
        /**
         * Decides which layout to use based on the content values and available space.
         *
         * @param itemWidth      The pixel width available to this item.
         * @param itemHeight     The pixel height available to this item.
         * @param sectionHeight  The pixel height used as the reference for the full bleed decision.
         * @param mustFullBleed  If this item must always use the full bleed layout.
         * @param canFullBleed   If this item is allowed to use the full bleed layout.
         * @return The preferred layout for this item.
         */
        fun chooseLayout(
            itemWidth: Int,
            itemHeight: Int,
            sectionHeight: Int,
            item: FeedItem?,
            mustFullBleed: Boolean,
            canFullBleed: Boolean,
            isGalleryPost: Boolean
        ): ItemLayout {
            // An item must have content.
            if (item == null) {
                // A null item always gives NO_IMAGE, before any size check.
                return ItemLayout.NO_IMAGE
            }
            // Density comes from the application-wide manager's resources, not a view context, so
            // this works without an instance.
            val res = FlipboardManager.instance.resources
            val scale = res.displayMetrics.density
            val itemWidthDp = (itemWidth / scale).toInt()
            val itemHeightDp = (itemHeight / scale).toInt()
            // A gallery wins over mustFullBleed, and mustFullBleed wins over every size and image
            // check that follows.
            if (isGalleryPost) {
                // Always show galleries with the image on top
                return ItemLayout.IMAGE_TOP
            }
            if (mustFullBleed) {
                return ItemLayout.FULL_BLEED
            }
            val availableImage = item.availableImage
                ?: return ItemLayout.NO_IMAGE

            // Prevent invisible items
            if (itemWidth == 0 || itemHeight == 0 || itemWidthDp * itemHeightDp < 21000) {
                // Reached when either size is 0 or the dp area is under 21000; for example 150×130
                // dp is 19500 and gives NO_IMAGE, while 160×140 dp is 22400 and passes.
                return ItemLayout.NO_IMAGE
            }
            // Missing image dimensions should not crash the app.
            if (availableImage.original_width == 0 || availableImage.original_height == 0) {
                // Zero original sizes would make the ratios below divide by zero, so they end
                // here.
                return ItemLayout.NO_IMAGE
            }
            val originalWidth = availableImage.original_width
            val originalHeight = availableImage.original_height

            // Get the ratios for several objects used in the measures below to decide the layout.
            val sectionHeightDp = (sectionHeight / scale).toInt()
            // The image height when scaled to the full item width; a 1200×800 image at width 1080
            // gives 720 px.
            val imageScaledHeight = originalHeight / originalWidth.toFloat() * itemWidth
            val imageScaledHeightDp = imageScaledHeight / scale
            // The dp height left for text below that scaled image; it can be negative when the
            // image is taller than the item.
            val textAvailableHeightDp = ((itemHeight - imageScaledHeight) / scale).toInt()

            // Get the ratio between the image and the item to determine the shown size of each.
            val imageTakesHeightProportionally = imageScaledHeightDp / sectionHeightDp > 0.7
            // The original pixel width is compared with the item width in dp divided by 1.3; at
            // 360 dp, any image wider than about 277 px passes.
            val imageTakesWidthLandscapeProportionally = originalWidth > itemWidthDp / 1.3

            // Large enough image is shown large in front of the article.
            return if (canFullBleed && imageTakesHeightProportionally && imageTakesWidthLandscapeProportionally &&
                    // Disable full bleed for non-video graphic images.
                    (!availableImage.isGraphic() || item.getInlineH264VideoItem() != null)
            ) {
                // Needs canFullBleed, a scaled height over 0.7 of the section height, the width
                // check, and either a non-graphic image or an inline video.
                ItemLayout.FULL_BLEED
            } else {
                // If the title is long, we will have multiple rows of text.
                var titleEstimatedHeightDp = 0
                // A title longer than 3 characters is estimated at 40 dp and one longer than 30 at
                // 80 dp; an empty or null title needs 0.
                item.strippedTitle?.let {
                    if (it.length > 3) {
                        titleEstimatedHeightDp += 40
                        if (it.length > 30) {
                            titleEstimatedHeightDp += 40
                        }
                    }
                }

                // Ensure we have enough space to display text.
                if (textAvailableHeightDp > titleEstimatedHeightDp &&  // The image is landscape.
                    originalWidth > originalHeight &&  // Ensuring we're showing the image wide enough.
                    imageTakesWidthLandscapeProportionally
                ) {
                    // Show the image on the top if we have space for text, a landscape image and high enough
                    // scaled image.
                    ItemLayout.IMAGE_TOP
                } else if (itemHeightDp < 180 ||  // If the height is really small, do not show the image.
                    // Otherwise we're going to display the image on the right side.
                    itemHeightDp * (originalWidth / originalHeight.toFloat()) / itemWidthDp <= 0.5f) {
                    // Chosen when the item is under 180 dp tall, or when the image's
                    // width-to-height ratio times itemHeightDp over itemWidthDp is at most 0.5.
                    // Example: a 1:2 portrait image in 400×360 dp gives 360×0.5/400 = 0.45.
                    ItemLayout.NO_IMAGE
                } else {
                    // Any remaining case puts the image in the right column.
                    ItemLayout.IMAGE_RIGHT
                }
            }
        }
    }
}
