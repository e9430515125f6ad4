/*
 * A feed cover card for one post, showing its title, excerpt, an image or an inline video, a small
 * attribution row, a video icon with duration and a paywall badge. bind fills the children from a
 * FeedItem and hides the ones with nothing to show. onMeasure picks a CoverLayout from the width
 * it is given, and assigning that layout restyles the children. onLayout then places the children
 * for that layout. Media visibility set in bind decides which view imageOrVideoView returns, and
 * both measure and layout read it, so bind must run before the next measure pass.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.ads2.VideoSourceResolver
import app.ads2.getFlipboardActivity
import app.math.DisplayUtils
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.FeedItemView
import flipboard.gui.ViewBindings
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.CommentsOptions
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.SectionNavParams
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.feed.text.UiUtils

class PostCoverView(context: Context) : FeedItemView(context), AdItemHost {
    /**
     * Each child is fetched lazily by id from the layout inflated in init, so none of these may be
     * read before init has run.
     */
    private val paywallIndicatorView: PaywallIndicatorView by ViewBindings.bindView(this, R.id.item_post_cover_paywall_indicator)
    private val titleView: TextView by ViewBindings.bindView(this, R.id.item_post_cover_title)
    private val excerptView: FLStaticTextView by ViewBindings.bindView(this, R.id.item_post_cover_excerpt)
    private val imageView: FLMediaViewGroup by ViewBindings.bindView(this, R.id.item_post_cover_image)
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, R.id.item_post_cover_video)
    private val videoIconView: ImageView by ViewBindings.bindView(this, R.id.item_post_cover_video_indicator)
    private val playbackDurationTextView: TextView by ViewBindings.bindView(this, R.id.item_post_cover_playback_duration)
    private val smallAttributionView: AttributionSmall by ViewBindings.bindView(this, R.id.item_post_cover_attribution_small)
    /**
     * Inset used around the media and the duration label in IMAGE_TOP, and as the duration's right
     * margin in FULL_BLEED.
     */
    private val margin: Int by ViewBindings.bindDimen(this, R.dimen.item_space)

    /**
     * Set only by a successful bind; reading it before then throws
     * UninitializedPropertyAccessException, and a bind with a null item or section leaves it
     * unchanged.
     */
    private lateinit var item: FeedItem
        private set

    override fun getItem(): FeedItem = item

    var homeCarouselCover: Boolean = false

    /**
     * Returns videoView only while bind has made it visible, and imageView in every other case,
     * even when imageView is also gone.
     */
    private val imageOrVideoView: View
        get() {
            return if (videoView.visibility == View.VISIBLE) videoView else imageView
        }

    override fun shouldIgnoreOffset(offset: Int): Boolean {
        return false
    }

    override fun getView(): PostCoverView = this

    enum class CoverLayout {
        IMAGE_TOP, FULL_BLEED
    }

    /**
     * onMeasure assigns this on every pass, so this setter runs before each child is measured and
     * the margins it writes are the ones measureChildWithMargins then reads.
     */
    private var layout = CoverLayout.IMAGE_TOP
        set(value) {
            field = value
            val isFullBleed = layout == CoverLayout.FULL_BLEED
            // The attribution is inverted only when bind left it visible.
            if (smallAttributionView.visibility != View.GONE) {
                smallAttributionView.setInverted(isFullBleed)
            }
            if (isFullBleed) {
                // imageView is gone here only when the item has no usable image and no video is
                // playing, so a solid background replaces the missing media.
                if (imageOrVideoView.visibility == View.GONE) { // fallback style
                    setBackgroundColor(UiUtils.getColorRes(context, R.color.brand_red_dark))
                } else {
                    background = null
                    // Darkening foregrounds go over the image and the video, which sit under the
                    // white title in this layout.
                    imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening, null))
                    videoView.foreground = ResourcesCompat.getDrawable(resources, R.color.image_foreground_darkening_medium, null)
                }
            } else {
                background = null
            }

            // Full bleed puts the media edge to edge, and IMAGE_TOP insets it by margin on the
            // left, top and right; the duration label keeps a right margin and also gets a bottom
            // margin in IMAGE_TOP.
            val imageMarginLayoutParams = imageOrVideoView.layoutParams as MarginLayoutParams
            val playbackDurationTextViewLayoutParams = playbackDurationTextView.layoutParams as MarginLayoutParams
            val paywallIndicatorViewLayoutParams = paywallIndicatorView.layoutParams as MarginLayoutParams
            if (isFullBleed) {
                imageMarginLayoutParams.setMargins(0, 0, 0, 0)
                playbackDurationTextViewLayoutParams.setMargins(0, 0, margin, 0)
                paywallIndicatorViewLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                imageMarginLayoutParams.setMargins(margin, margin, margin, 0)
                playbackDurationTextViewLayoutParams.setMargins(0, 0, margin, margin)
                paywallIndicatorViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            paywallIndicatorView.isOverlay = isFullBleed
            paywallIndicatorView.useSmallVariant = !isFullBleed
            titleView.setTextColor(if (isFullBleed) UiUtils.getColorRes(context, R.color.white) else UiUtils.resolveThemeColor(context, R.attr.textPrimary))
            titleView.setTypeface(if (isFullBleed) FlipboardManager.instance.fontBoldSerif else FlipboardManager.instance.fontBoldDefault)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(if (isFullBleed) R.dimen.section_post_title_small_phone else R.dimen.section_post_cover_title_narrow).toFloat())
            // This visibility is overridden again by onMeasure in the IMAGE_TOP branch, which
            // shows the excerpt only when no media is visible.
            excerptView.visibility = if (isFullBleed) View.GONE else View.VISIBLE
        }

    private var section: Section? = null
    private var useCroppableImages = false

    /**
     * Reads true only when it was set and the account is also eligible, so setting it alone does
     * not turn on inline video.
     */
    var allowAutoPlay = false
        get() = field && VideoSourceResolver.isAccountEligible


    init {
        // Inflates the phone layout straight into this view, which supplies every id bound above.
        View.inflate(context, R.layout.item_post_cover_phone, this)
    }

    /**
     * Returns without changing anything if either section is null or the item is null; the stored
     * section and the comment target both prefer parentSection when it is given.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) return
        this.section = parentSection ?: section
        this.item = item
        smallAttributionView.bind(section, item)
        // The attribution is shown only when bind gave it some visible accessory.
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleAccessories()) View.VISIBLE else View.GONE
        smallAttributionView.setOnClickListener {
            FeedActionsHandler.commentOnItem(SectionNavParams(getFlipboardActivity(), parentSection ?: section, "layout_button"), CommentsOptions.FeedItemCommentsOptions(item))
        }

        val titleText = item.strippedTitle
        if (titleText.isNullOrBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.text = titleText
            if (item.isStoryboardSection) {
                titleView.typeface = FlipboardManager.instance.fontBlack
            }
            titleView.visibility = View.VISIBLE
        }

        val excerpt = item.strippedExcerptText
        if (excerpt.isNullOrBlank()) {
            excerptView.visibility = View.GONE
        } else {
            excerptView.setText(excerpt, item.language)
            excerptView.visibility = View.VISIBLE
        }

        // Inline video replaces the image only when the item has an H264 video and autoplay is
        // allowed; otherwise the still image path below is taken.
        val inlineH264Video = item.inlineH264VideoItem
        if (inlineH264Video != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE

            // The clip URL is preferred, and h264URL is used only when it is null.
            videoView.setVideoUrl(inlineH264Video.videoClipURL
                    ?: inlineH264Video.h264URL)

            // The video's own size is used only when both sides are nonzero; otherwise it falls
            // back to the image's original size, and if there is no image no size is set.
            if (inlineH264Video.width != 0 && inlineH264Video.height != 0) {
                videoView.setVideoSize(inlineH264Video.width, inlineH264Video.height)
            } else {
                val image = item.availableImage

                if (image != null) {
                    videoView.setVideoSize(image.original_width, image.original_height)
                }
            }

            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = View.GONE
            val image = item.availableImage
            if (image != null) {
                imageView.visibility = View.VISIBLE
                // Without croppable images the single available image is wrapped in a list; the
                // empty check keeps setImages from getting an empty list.
                val croppableImages = if (useCroppableImages) item.getCroppableImages(4) else listOf(image)
                if (!croppableImages.isEmpty()) {
                    imageView.setImages(croppableImages, onImageClickListener, onImageLongClickListener)
                }
            } else {
                imageView.visibility = View.GONE
            }
        }

        // The icon is shown for an inline H264 or YouTube video, or when the item is itself a
        // video.
        val videoItem = item.inlineH264OrYoutubeVideoItem ?: if (item.isVideo()) item else null
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // Only a positive duration is formatted, as seconds: 95 gives "01:35" and 3725 gives
            // "1:02:05"; zero, a negative value or null leaves durationText null.
            val durationText = videoItem.duration
                ?.takeIf { it > 0 }
                ?.let { DateUtils.formatElapsedTime(it) }

            UiUtils.setTextOrHide(playbackDurationTextView, durationText)
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }


        // The badge appears only for paywalled items when neither the item nor its parent group
        // carries a flintAd.
        val showPaywallIndicator: Boolean = item.flintAd == null && item.parentGroup?.flintAd == null
                && item.paywall
        paywallIndicatorView.visibility = if (showPaywallIndicator) View.VISIBLE else View.GONE
    }

    /**
     * Reads measured sizes, so it must run after both the media and the icon are measured; once
     * hidden, the icon stays hidden until the next bind shows it again.
     */
    private fun hideVideoIconIfSmall() {
        if (videoIconView.visibility == View.GONE) return

        val imageMeasure = imageOrVideoView.measuredWidth
        val imageMeasureV2 = imageOrVideoView.measuredHeight
        val videoIconMeasureH = videoIconView.measuredWidth
        val videoIconMeasureV2 = videoIconView.measuredHeight
        // For example, a 100 by 100 media view with a 90 pixel wide icon hides the icon, since 90
        // is more than 80.
        if (videoIconMeasureH > 0.8f * imageMeasure || videoIconMeasureV2 > 0.8f * imageMeasureV2) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun canShowOverlay() = false

    /**
     * Taps on the media are passed on to this view's own click and long click handlers; both
     * fields are set during construction, before any bind.
     */
    private val onImageClickListener = OnClickListener { performClick() }

    private val onImageLongClickListener = OnLongClickListener { performLongClick() }

    /**
     * The media is always placed first from the top padding, with the video icon centred over it,
     * and the attribution is placed against the bottom edge; the remaining children depend on the
     * layout chosen in onMeasure.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val marginLeft = paddingLeft
        val width = r - l

        var top = paddingTop
        val helper = FeedItemView
        top += helper.layoutTop(imageOrVideoView, top, marginLeft, width, Gravity.LEFT)

        helper.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
        var bottom = b - t
        bottom -= helper.layoutBottom(smallAttributionView, bottom, marginLeft, width, Gravity.LEFT)
        val marginTitle = (titleView.layoutParams as? MarginLayoutParams)?.topMargin ?: 0
        when (layout) {
            CoverLayout.IMAGE_TOP -> {
                // In IMAGE_TOP the duration sits at the bottom right of the media, and the badge,
                // title and excerpt stack below the media in that order.
                helper.layoutBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.CENTER_HORIZONTAL or Gravity.END)

                top += helper.layoutTop(paywallIndicatorView, top, marginLeft, width, Gravity.CENTER)

                helper.layoutTop(titleView, top, marginLeft, width, Gravity.LEFT)
                helper.layoutTop(excerptView, titleView.bottom, marginLeft, width, Gravity.LEFT)
            }
            CoverLayout.FULL_BLEED -> {
                // In FULL_BLEED the title and duration share a bottom line just above the
                // attribution, over the media, and the badge sits above the title, separated from
                // it by the title's top margin.
                helper.layoutBottom(titleView, bottom, marginLeft, width, Gravity.LEFT)
                helper.layoutBottom(playbackDurationTextView, bottom, marginLeft, width, Gravity.RIGHT)
                helper.layoutBottom(paywallIndicatorView, titleView.top - marginTitle, marginLeft, width, Gravity.LEFT)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec sizes as its own size without reading the spec modes.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        val maxWidth = DisplayUtils.getScreenWidth()
        // The check is strict: on a 1080 pixel screen a 600 pixel width gives FULL_BLEED and a 540
        // pixel width gives IMAGE_TOP.
        val atLeastHalfScreenWidth = MeasureSpec.getSize(widthMeasureSpec) > maxWidth / 2
        layout = if (atLeastHalfScreenWidth) CoverLayout.FULL_BLEED else CoverLayout.IMAGE_TOP
        // we measure attribution first, because we need to know how much space it takes to reserve space for
        // overlaying UI elements like paywall and video duration
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)

        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val helper = FeedItemView
        // The attribution's outer height is passed to the later measures as height already used,
        // so the other children leave room for it at the bottom.
        val attributionBottomMargin = helper.getOuterHeight(smallAttributionView)
        when (layout) {
            CoverLayout.IMAGE_TOP -> {
                // The badge's outer height is then added to what is used, so the title and media
                // get only the remaining height.
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, attributionBottomMargin)
                val topMargin = attributionBottomMargin + helper.getOuterHeight(paywallIndicatorView)
                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // two lines of title and no excerpt
                    titleView.maxLines = 2
                    // With media, the title is capped at two lines and the media gets all height
                    // left after the attribution, the badge and the title.
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topMargin)
                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, topMargin + helper.getOuterHeight(titleView))
                    hideVideoIconIfSmall()
                    measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                    excerptView.visibility = View.GONE
                } else {
                    // full title and excerpt
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, topMargin)
                    val excerptTopMargin = topMargin + helper.getOuterHeight(titleView)
                    // Without media, there is nothing for the duration to sit on, so it is hidden,
                    // and the excerpt gets the height left under the full title.
                    playbackDurationTextView.visibility = View.GONE
                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, excerptTopMargin)
                }
            }

            CoverLayout.FULL_BLEED -> {
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                // No height is counted as used, so the media can take the full card height with
                // the text drawn over it.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideVideoIconIfSmall()

                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                val maxWidth = helper.getOuterWidth(playbackDurationTextView)
                // The title's width is reduced by the duration's outer width because both are
                // placed on the same bottom line in onLayout.
                measureChildWithMargins(titleView, widthMeasureSpec, maxWidth, heightMeasureSpec, attributionBottomMargin)
            }
        }
    }

}
