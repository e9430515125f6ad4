/*
 * Shows one feed post on a tablet grid as a tile with a title, an excerpt, an optional image with
 * a credit line, a source attribution and flip and overflow buttons, in one of six arrangements
 * chosen at measure time. bindItem fills the children from a FeedItem and wires the buttons.
 * onMeasure then picks an ImageLayout from the content area, the image's original size and the
 * mustFullBleed and oneUp flags, stores it in layout, sizes the title font and measures each child
 * for that arrangement. onLayout reads the same layout value and positions the children with the
 * MarginViewGroup helpers. bindItem must run before the first measure, and each onLayout relies on
 * the onMeasure that chose its arrangement.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.UiHelper
import app.ads2.getFlipboardActivity
import app.feed.text.UiUtils.getDrawableRes
import app.feed.text.resolveThemeColor
import app.feed.text.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.applyMargins
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.ActionBarConfig
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.FeedActionsHandler
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.FeedItemAttribution.getAuthorAndSource
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.Locale

/**
 * Children are reached through bindView delegates keyed by ids from the item_post_tablet layout
 * that init inflates into this view.
 */
internal class PostTabletItemView(context: Context) : MarginViewGroup(context), ChildViewHolder {
    private val excerptTextViewDelegate = bindView<FLStaticTextView>(R.id.item_post_tablet_excerpt)
    private val imageViewDelegate = bindView<FLMediaViewGroup>(R.id.item_post_tablet_image)
    private val imageAttributionTextViewDelegate = bindView<TextView>(R.id.item_post_tablet_image_attribution)
    private val titleTextViewDelegate = bindView<TextView>(R.id.item_post_tablet_title)
    private val buttonsContainerViewDelegate = bindView<ViewGroup>(R.id.item_post_tablet_buttons_container)
    private val flipButtonDelegate = bindView<FLChameleonImageView>(R.id.item_post_tablet_flip_button)
    private val overflowButtonDelegate = bindView<FLChameleonImageView>(R.id.item_post_tablet_overflow_button)
    private val attributionViewDelegate = bindView<AttributionTablet>(R.id.item_post_tablet_attribution)
    private val gapDelegate = bindDimen(R.dimen.item_space_mini)
    /**
     * Resolved once from the theme at construction; every arrangement except FULL_BLEED sets the
     * title back to this color on each measure, undoing the white used there.
     */
    private val textPrimaryColor = resolveThemeColor(context, R.attr.textPrimary)
    private val colorTitleInvertedDelegate = bindColor(R.color.white)

    private val excerptTextView: FLStaticTextView by excerptTextViewDelegate
    private val imageView: FLMediaViewGroup by imageViewDelegate
    private val imageAttributionTextView: TextView by imageAttributionTextViewDelegate
    private val titleTextView: TextView by titleTextViewDelegate
    private val buttonsContainerView: ViewGroup by buttonsContainerViewDelegate
    private val flipButton: FLChameleonImageView by flipButtonDelegate
    private val overflowButton: FLChameleonImageView by overflowButtonDelegate
    private val attributionView: AttributionTablet by attributionViewDelegate
    private val gap: Int by gapDelegate
    /**
     * White title color, used only in FULL_BLEED, where the title is placed over the darkened
     * image.
     */
    private val colorTitleInverted: Int by colorTitleInvertedDelegate
    /**
     * Set by the latest onMeasure and read by onLayout; it stays NO_IMAGE until the first measure.
     */
    private var layout: ImageLayout = ImageLayout.NO_IMAGE

    /**
     * Given to the image group, so a tap or long press on the image runs performClick or
     * performLongClick on the whole tile and reaches the tile's own listeners.
     */
    private val clickListener = OnClickListener {
        performClick()
    }

    private val longClickListener = OnLongClickListener {
        performLongClick()
    }

    /**
     * Set only by bindItem; getItem and onMeasure read it, so reading it before a bindItem with
     * non-null arguments throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem =
        feedItem

    override fun getView(): PostTabletItemView =
        this

    /**
     * Whether this item is laid out full bleed.
     */
    var mustFullBleed: Boolean = false

    /**
     * Whether the full bleed layout uses its one-up arrangement.
     */
    var oneUp: Boolean = false

    /**
     * Always declines offset handling.
     */
    override fun shouldHandleOffset(offset: Int): Boolean {
        return false
    }

    init {
        // Inflates the children directly into this view; the bindView lookups above depend on
        // these ids existing.
        LayoutInflater.from(context).inflate(R.layout.item_post_tablet, this)

        // The same padding on all sides sets the content box that onMeasure subtracts and onLayout
        // measures from.
        val paddingAmount = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(paddingAmount, paddingAmount, paddingAmount, paddingAmount)

        // The full-bleed arrangements place the image at 0,0 inside the padding, so children must
        // be allowed to draw over the padding area.
        clipToPadding = false
    }

    /**
     * Casts the child's layout params, throwing ClassCastException for a child without margin
     * params; the margin edits in onMeasure write into this params object.
     */
    private val View.marginLayoutParams: ViewGroup.MarginLayoutParams
        get() = layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Returns without touching anything when section or item is null, so the tile keeps whatever
     * it showed before.
     */
    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) return
        // Stored before any child is filled because onMeasure reads the image through getItem.
        feedItem = item

        // One direction, derived from the post's language, is applied to the tile and to both text
        // views.
        val textDirection = UiHelper.getTextDirectionForLocale(item.language)
        layoutDirection = textDirection
        titleTextView.layoutDirection = textDirection
        excerptTextView.layoutDirection = textDirection

        titleTextView.setTextOrHide(item.strippedTitle)

        (item.strippedExcerptText ?: item.primaryItem.getPlainText())?.takeIf { it.isNotBlank() }?.let { excerptText ->
            val excerpt = getAuthorAndSource(section, item)?.let { author ->
                if (author.isNotBlank()) {
                    "$author \u2022 $excerptText"
                } else {
                    excerptText
                }
            } ?: excerptText

            // The text comes from the stripped excerpt, falling back to the primary item's plain
            // text, and the view is hidden when both are null or blank. With a non-blank author
            // the shown text is the author, a bullet, then the excerpt, for example "Author • Body
            // text"; a null or blank author leaves the excerpt as it is.
            excerptTextView.setText(excerpt, item.language)
            excerptTextView.setVisibility(VISIBLE)
        } ?: run {
            // Runs when no non-blank excerpt exists, so text left from a previous bind is not
            // shown.
            excerptTextView.setVisibility(GONE)
        }

        item.availableImage?.let { image ->
            val imageList = item.getCroppableImages(4)
            // Uses the list from getCroppableImages(4), falling back to the single available image
            // when that list is empty; the image's tap and long press are forwarded to the tile.
            imageView.setImages(
                if (imageList.isEmpty()) listOf(image) else imageList,
                clickListener,
                longClickListener
            )
            // Also undoes the GONE that the IMAGE_RIGHT measure branch sets for images that would
            // be too narrow.
            imageView.setVisibility(VISIBLE)

            // The credit is upper-cased with the device's default locale, not the post's language.
            val attributionText = item.imageAttribution?.uppercase(Locale.getDefault())
            imageAttributionTextView.setTextOrHide(attributionText)
        } ?: run {
            // Without an image both the image and its credit are hidden; onMeasure then picks
            // NO_IMAGE because availableImage is null.
            imageView.setVisibility(GONE)
            imageAttributionTextView.setVisibility(GONE)
        }

        attributionView.bind(section, item)

        // The flip button shows only for items whose link can be shared; the overflow button's
        // visibility is not changed here.
        flipButton.visibility = if (item.canShareLink) VISIBLE else GONE

        // Listeners are replaced on each bind and capture that bind's section and item, so they
        // act on the most recently bound post.
        flipButton.setOnClickListener {
             FeedActionsHandler.openFlip(
                 SectionNavParams(getFlipboardActivity(), section, "layout"),
                 FlipInfo.FeedItemInfo(item, topicName = item.topicName)
             )
        }

        overflowButton.setOnClickListener {
            val config = ActionBarConfig.FeedItemActionBarConfig(item, overflowButton, true, true, true)
            FeedActionsHandler.openSection(
                SectionNavParams(getFlipboardActivity(), section, "layout"),
                config
            )
        }
    }

    /**
     * Reported from the mustFullBleed flag alone, even when onMeasure fell back to NO_IMAGE
     * because the image is missing.
     */
    override fun isFullBleed(): Boolean =
        mustFullBleed

    /**
     * Each branch reads layout as set by the preceding onMeasure and uses the children's measured
     * sizes from that pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val d = MarginViewGroup
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // width and height are the inner right and bottom edges in local coordinates, not sizes: a
        // 500 px wide tile with 16 px padding gives 484.
        val width = right - left - paddingRight
        val height = bottom - top - paddingBottom

        when (layout) {
            ImageLayout.NO_IMAGE -> {
                // title and buttons, followed by attribution view and excerpt
                var offset = paddingTop
                // Title and buttons share a row, so the offset grows by the larger of their two
                // results; each result of layoutTop is added to the running offset so the rows
                // stack downward.
                offset += maxOf(
                    d.layoutTop(titleTextView, offset, paddingLeft, width, Gravity.START),
                    d.layoutTop(buttonsContainerView, offset, paddingLeft, width, Gravity.END)
                )
                offset += d.layoutTop(attributionView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
                d.layoutTop(excerptTextView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.FULL_BLEED -> {
                // The image ignores padding and starts at the tile's top-left corner at its
                // measured size.
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                var offset = imageHeight
                // Attribution and buttons are stacked upward from the image's bottom edge, and the
                // title is placed above the taller of the two. All three sit over the lower part
                // of the image, matching the white title and darkening foreground set in
                // onMeasure.
                offset -= maxOf(
                    d.layoutBottom(attributionView, offset, paddingLeft, width, Gravity.START),
                    d.layoutBottom(buttonsContainerView, offset, paddingLeft, width, Gravity.END)
                )
                d.layoutBottom(titleTextView, offset, paddingLeft, width, Gravity.START)

                // The second stack restarts at the image's bottom edge: the image credit at END,
                // then the excerpt under it.
                offset = imageHeight
                offset += d.layoutTop(imageAttributionTextView, offset, paddingLeft, width, Gravity.END)
                d.layoutTop(excerptTextView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                // As in FULL_BLEED the image starts at 0,0; only the buttons are placed over it,
                // anchored to its bottom edge at END.
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)

                /* bottom */
                d.layoutBottom(buttonsContainerView, imageHeight, paddingLeft, width, Gravity.END)

                /* top */
                var offset = imageHeight
                // Title and attribution run down from the image's bottom edge at START, while the
                // image credit and excerpt restart at the same edge at END; onMeasure gave all
                // four half width, so the two stacks sit side by side.
                offset += d.layoutTop(titleTextView, offset, paddingLeft, width, Gravity.START)
                d.layoutTop(attributionView, offset, paddingLeft, width, Gravity.START)

                offset = imageHeight
                offset += d.layoutTop(imageAttributionTextView, offset, paddingLeft, width, Gravity.END)
                d.layoutTop(excerptTextView, offset, paddingLeft, width, Gravity.END)
            }

            ImageLayout.IMAGE_TOP -> {
                var offset = paddingTop
                // Image, credit, then the title and buttons row each advance the offset, so the
                // image heads the tile across the content width.
                offset += d.layoutTop(imageView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
                offset += d.layoutTop(imageAttributionTextView, offset, paddingLeft, width, Gravity.END)
                offset += maxOf(
                    d.layoutTop(titleTextView, offset, paddingLeft, width, Gravity.START),
                    d.layoutTop(buttonsContainerView, offset, paddingLeft, width, Gravity.END)
                )
                offset += d.layoutTop(attributionView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
                d.layoutTop(excerptTextView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
            }

            ImageLayout.IMAGE_RIGHT -> {
                var offset = paddingTop
                offset += maxOf(
                    d.layoutTop(titleTextView, offset, paddingLeft, width, Gravity.START),
                    d.layoutTop(buttonsContainerView, offset, paddingLeft, width, Gravity.END)
                )
                offset += d.layoutTop(attributionView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
                d.layoutTop(excerptTextView, offset, paddingLeft, width, Gravity.CENTER_HORIZONTAL)
                // Excerpt and image both start at the offset below the attribution; the excerpt
                // spans the full width but received a TOP_RIGHT exclusion in onMeasure, and the
                // image is placed at END in that corner with its credit beneath.
                offset += d.layoutTop(imageView, offset, paddingLeft, width, Gravity.END)
                d.layoutTop(imageAttributionTextView, offset, paddingLeft, width, Gravity.END)
            }

            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                var offset = paddingTop
                // The text column runs down from the top at START, while the image is placed at
                // the top at END independently of it.
                offset += d.layoutTop(titleTextView, offset, paddingLeft, width, Gravity.START)
                offset += d.layoutTop(attributionView, offset, paddingLeft, width, Gravity.START)
                d.layoutTop(excerptTextView, offset, paddingLeft, width, Gravity.START)

                d.layoutTop(imageView, paddingTop, paddingLeft, width, Gravity.END)

                // The credit is anchored to the inner bottom edge; onMeasure subtracted the
                // credit's height from the space it gave the image.
                offset = height
                d.layoutBottom(imageAttributionTextView, offset, paddingLeft, width, Gravity.END)

                // Buttons go at the top END corner, over the image that onMeasure darkens for this
                // arrangement.
                d.layoutTop(buttonsContainerView, paddingTop, paddingLeft, width, Gravity.END)
            }
        }
    }

    /**
     * Spec sizes are used directly, and the content area is those sizes minus padding; density
     * turns it into dp for the thresholds below.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = MarginViewGroup
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val widthInDp = contentWidth / density
        val heightInDp = contentHeight / density

        val titleTextViewLength = titleTextView.text.length
        // Small when the content is under 300 dp wide or 271 dp tall or the title exceeds 100
        // characters; large only when wider than 500 dp, taller than 271 dp and under 60
        // characters; otherwise normal. For example 600x400 dp with a 50-character title is large,
        // and 400x300 dp with 80 characters is normal. A height of exactly 271 dp is never large
        // and gives normal unless width or title length make it small.
        val titleSizeRes = if (
            widthInDp < 300 ||
            heightInDp < 271 ||
            titleTextViewLength > 100
        ) {
            R.dimen.section_post_title_small_tablet
        } else if (
            widthInDp > 500 &&
            heightInDp > 271 &&
            titleTextViewLength < 60
        ) {
            R.dimen.section_post_title_large
        } else {
            R.dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSizeRes).toFloat())

        // Read through getItem, so bindItem must have stored an item before the first measure.
        val image = item.availableImage

        // An empty content area, a missing image, or an image whose original width or height is
        // not positive gives NO_IMAGE. Otherwise mustFullBleed picks a full-bleed arrangement
        // before any aspect test, with oneUp choosing between its two forms.
        layout = if (
            contentWidth <= 0 ||
            contentHeight <= 0 ||
            image == null ||
            image.original_width <= 0 ||
            image.original_height <= 0
        ) {
            ImageLayout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) {
                ImageLayout.FULL_BLEED_ONE_UP
            } else {
                ImageLayout.FULL_BLEED
            }
        } else {
            val imageWidth = image.original_width
            val imageHeight = image.original_height

            // fillHeight is the content box's aspect ratio divided by the image's, and
            // spaceBelowImageInDp is the height left under the image when it is scaled to the
            // content width. Content of 1000x800 px at density 2 with a 1200x600 image gives (800
            // - 500) / 2 = 150 dp below and fillHeight 1.25 / 2 = 0.625, so IMAGE_RIGHT; a
            // 400x1600 image gives fillHeight 1.25 / 0.25 = 5, so IMAGE_RIGHT_FULL_HEIGHT.
            val fillHeight = contentWidth.toFloat() / contentHeight.toFloat() / (imageWidth.toFloat() / imageHeight)
            val spaceBelowImageInDp = (contentHeight.toFloat() - imageHeight * contentWidth / imageWidth.toFloat()) / density

            // Checks run in order, so an image that qualifies for IMAGE_TOP never reaches the
            // fillHeight test. Content of 1000x1600 px at density 2 with a 1200x600 image leaves
            // (1600 - 500) / 2 = 550 dp below it, and 1200 exceeds a third of 1000, giving
            // IMAGE_TOP.
            when {
                // wide images that leave enough room below them become headers
                spaceBelowImageInDp > 240f && imageWidth > imageHeight && imageWidth.toFloat() > contentWidth.toFloat() / 3f -> ImageLayout.IMAGE_TOP
                // images much taller than the available area get a full height column
                fillHeight > 2.0f -> ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                else -> ImageLayout.IMAGE_RIGHT
            }
        }

        // Margins and the excerpt exclusion are reset on every pass, so values from a previously
        // chosen arrangement do not carry over; each branch then sets only what it needs, and only
        // IMAGE_RIGHT replaces the full-width, zero-height exclusion.
        titleTextView.marginLayoutParams.setMargins(0,0,0,0)
        excerptTextView.marginLayoutParams.setMargins(0,0,0,0)
        excerptTextView.setExclusion(FLStaticTextView.ExclusionSide.TOP_RIGHT, contentWidth, 0)
        buttonsContainerView.marginLayoutParams.setMargins(0,0,0,0)

        when (layout) {
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                // updateLikeButton gets true as its second argument in exactly the three
                // arrangements that put the darkening foreground on the image, and false here and
                // in the other two.
                UiHelper.updateLikeButton(flipButton, false, false)
                UiHelper.updateLikeButton(overflowButton, false, false)
                titleTextView.setTextColor(textPrimaryColor)

                buttonsContainerView.marginLayoutParams.applyMargins(
                    gap, 0, 0, 0
                )

                // Buttons are measured first because their outer width is then reserved from the
                // title's width, keeping both on one row.
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val buttonsContainerViewWidth = d.getOuterWidth(buttonsContainerView)
                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec, buttonsContainerViewWidth,
                    heightMeasureSpec, 0
                )

                measureView(attributionView, widthMeasureSpec, heightMeasureSpec)
                val attrOuterHeight = d.getOuterHeight(attributionView)
                val buttonsOuterHeight = d.getOuterHeight(buttonsContainerView)
                val titleOuterHeight = d.getOuterHeight(titleTextView)
                // The excerpt is left the height remaining after the taller of title and buttons
                // plus the attribution, matching the rows onLayout stacks above it.
                val maxOuterHeight = maxOf(buttonsOuterHeight, titleOuterHeight) + attrOuterHeight
                measureChildWithMargins(
                    excerptTextView,
                    widthMeasureSpec, 0,
                    heightMeasureSpec, maxOuterHeight
                )
            }
            ImageLayout.FULL_BLEED -> {
                imageView.setMediaViewGroupForeground(
                    getDrawableRes(context, R.color.image_foreground_darkening)
                )
                attributionView.setInverted(true)
                UiHelper.updateLikeButton(flipButton, true, false)
                UiHelper.updateLikeButton(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)

                excerptTextView.marginLayoutParams.topMargin = gap

                buttonsContainerView.marginLayoutParams.applyMargins(
                    gap, 0, 0, gap
                )

                // The image takes the tile's full width, ignoring padding, and at most four fifths
                // of the full height; a 1000 px tall tile allows up to 800 px.
                val imageWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                val imageHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    height.times(4).div(5),
                    MeasureSpec.AT_MOST
                )

                d.measureChild(imageView, imageWidthMeasureSpec, imageHeightMeasureSpec)

                measureView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                // attributionViewHeight holds the image plus image credit outer heights, which
                // together with bottom padding are reserved from the excerpt's height limit.
                val attributionViewHeight = d.getOuterHeight(imageView) +
                    d.getOuterHeight(imageAttributionTextView)

                val excerptTextViewWidthMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)

                // Measures excerpt text to be as big as possible up to the bottom.
                d.measureChildWithSpecs(
                    excerptTextView,
                    excerptTextViewWidthMeasureSpec, 0,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
                    attributionViewHeight + getPaddingBottom()
                )

                // Buttons are measured before the attribution so their outer width can be reserved
                // beside it, matching the shared bottom row in onLayout.
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                measureChildWithMargins(
                    attributionView,
                    widthMeasureSpec, d.getOuterWidth(buttonsContainerView),
                    heightMeasureSpec, 0
                )

                measureView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(
                    getDrawableRes(context, R.color.image_foreground_darkening)
                )
                attributionView.setInverted(false)
                UiHelper.updateLikeButton(flipButton, true, false)
                UiHelper.updateLikeButton(overflowButton, true, false)
                titleTextView.setTextColor(textPrimaryColor)

                // Only title, excerpt and buttons get a gap margin here; the attribution sits
                // directly under the image's bottom edge.
                titleTextView.marginLayoutParams.topMargin = gap
                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.bottomMargin = gap

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The halves split the content width minus one gap: 1000 px of content and a 16 px
                // gap give 492 px, used for the attribution, title, image credit and excerpt.
                val halfSurfaceWidth = (contentWidth - gap) / 2
                val halfWidthMeasureSpec = MeasureSpec.makeMeasureSpec(halfSurfaceWidth, MeasureSpec.EXACTLY)
                d.measureChild(attributionView, halfWidthMeasureSpec, heightMeasureSpec)

                val attrOuterHeight = d.getOuterHeight(attributionView)

                d.measureChildWithSpecs(
                    titleTextView,
                    halfWidthMeasureSpec, 0,
                    heightMeasureSpec, attrOuterHeight
                )

                val titleOuterHeight = d.getOuterHeight(titleTextView)

                // measures image squeezed in.
                d.measureChildWithSpecs(
                    imageView,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0,
                    heightMeasureSpec, attrOuterHeight + titleOuterHeight
                )

                // The image is measured at full tile width with the attribution and title heights
                // reserved, so the stack under it fits; the height left below the image, less
                // bottom padding, then bounds the credit and the excerpt.
                val imageOuterHeight = d.getOuterHeight(imageView)

                val texViewsHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    height - imageOuterHeight - getPaddingBottom(),
                    MeasureSpec.AT_MOST
                )

                d.measureChild(
                    imageAttributionTextView,
                    halfWidthMeasureSpec,
                    texViewsHeightMeasureSpec
                )

                val imageAttrOuterHeight = d.getOuterHeight(imageAttributionTextView)

                // The excerpt also gives up the credit's height within that bound, since the two
                // stack in the END column.
                d.measureChildWithSpecs(
                    excerptTextView,
                    halfWidthMeasureSpec, 0,
                    texViewsHeightMeasureSpec, imageAttrOuterHeight
                )
            }
            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                UiHelper.updateLikeButton(flipButton, false, false)
                UiHelper.updateLikeButton(overflowButton, false, false)
                titleTextView.setTextColor(textPrimaryColor)

                titleTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.applyMargins(
                    gap, gap, 0, 0
                )

                // The image is exactly the content width and at most three fifths of the content
                // height, so up to 480 px of an 800 px content area.
                d.measureChild(
                    imageView,
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight.times(3).div(5), MeasureSpec.AT_MOST)
                )

                measureView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                val imageTopOuterHeight = d.getOuterHeight(imageView) +
                    d.getOuterHeight(imageAttributionTextView)

                measureChildWithMargins(
                    attributionView, widthMeasureSpec, 0, heightMeasureSpec, imageTopOuterHeight
                )

                // Used heights accumulate the image, its credit, the attribution and then the
                // taller of title and buttons, so the excerpt gets whatever content height
                // remains.
                var bottom = imageTopOuterHeight + d.getOuterHeight(attributionView)

                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec, d.getOuterWidth(buttonsContainerView),
                    heightMeasureSpec, bottom
                )

                bottom += maxOf(
                    d.getOuterHeight(buttonsContainerView),
                    d.getOuterHeight(titleTextView)
                )

                measureChildWithMargins(
                    excerptTextView,
                    widthMeasureSpec, 0,
                    heightMeasureSpec, bottom
                )
            }
            ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                UiHelper.updateLikeButton(flipButton, false, false)
                UiHelper.updateLikeButton(overflowButton, false, false)
                titleTextView.setTextColor(textPrimaryColor)

                buttonsContainerView.marginLayoutParams.applyMargins(
                    gap, 0, 0, 0
                )
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureView(attributionView, widthMeasureSpec, heightMeasureSpec)

                // top starts at the attribution's height and then grows by the title row; the
                // image gets what remains below that.
                var top = d.getOuterHeight(attributionView)

                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec, d.getOuterWidth(buttonsContainerView),
                    heightMeasureSpec, top
                )
                top += maxOf(
                    d.getOuterHeight(buttonsContainerView),
                    d.getOuterHeight(titleTextView)
                )

                // photo image view on top right

                var imageWidth: Int = (contentWidth - gap) / 2
                // The image is fit into a carve of half the content width minus a gap, by the
                // height under the text rows. When its aspect ratio is at least the carve's it
                // keeps the carve width and becomes shorter, otherwise it keeps the carve height
                // and narrows. Content of 1000x800 px, a 16 px gap and top 200 give a 492x600
                // carve; ratio 1.5 yields 492x328, while ratio 0.19 yields width 114, under 120,
                // so image and credit are hidden.
                var imageHeight = contentHeight - top
                val carveWidth = imageWidth.toFloat()
                val carveHeight = imageHeight.toFloat()
                // The image is non-null here because a null image already selected NO_IMAGE.
                val imageAspectRatio = image!!.aspectRatio()
                if (imageAspectRatio >= carveWidth/carveHeight) {
                    imageHeight = (carveWidth / imageAspectRatio).toInt()
                } else {
                    imageWidth = (carveHeight * imageAspectRatio).toInt()

                    // skip displaying tiny images
                    if (imageWidth < 120) {
                        imageView.visibility = GONE
                        imageAttributionTextView.visibility = GONE
                    }
                }

                d.measureChild(
                    imageView,
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
                )

                val imageOuterWidth = d.getOuterWidth(imageView)
                val imageOuterHeight = d.getOuterHeight(imageView)

                // The credit is at most as wide as the image, with the text rows plus the image
                // reserved from the content height.
                d.measureChildWithSpecs(
                    imageAttributionTextView,
                    MeasureSpec.makeMeasureSpec(imageOuterWidth, MeasureSpec.AT_MOST), 0,
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST),
                    top + imageOuterHeight
                )

                // The excerpt spans the full width but gets a TOP_RIGHT exclusion with spaceOnLeft
                // as width and the image plus credit height, the corner where onLayout places the
                // image.
                val spaceOnLeft = contentWidth - (gap + imageOuterWidth)
                excerptTextView.setExclusion(
                    FLStaticTextView.ExclusionSide.TOP_RIGHT,
                    spaceOnLeft,
                    imageOuterHeight + d.getOuterHeight(imageAttributionTextView)
                )
                measureChildWithMargins(
                    excerptTextView,
                    widthMeasureSpec, 0,
                    heightMeasureSpec, top
                )
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(
                    getDrawableRes(context, R.color.image_foreground_darkening)
                )
                attributionView.setInverted(false)
                UiHelper.updateLikeButton(flipButton, true, false)
                UiHelper.updateLikeButton(overflowButton, true, false)
                titleTextView.setTextColor(textPrimaryColor)

                buttonsContainerView.marginLayoutParams.applyMargins(
                    0, gap, gap, 0
                )
                measureView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val carveWidth: Int = (contentWidth - gap) / 2
                val halfWidthMeasureSpec = MeasureSpec.makeMeasureSpec(carveWidth, MeasureSpec.AT_MOST)
                val fullHeightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)

                // The credit is measured twice: first at half width to learn how much height to
                // reserve under the image, then again at the image's measured width.
                d.measureChild(
                    imageAttributionTextView,
                    halfWidthMeasureSpec,
                    fullHeightMeasureSpec
                )

                d.measureChildWithSpecs(
                    imageView,
                    halfWidthMeasureSpec, 0,
                    fullHeightMeasureSpec,
                    d.getOuterHeight(imageAttributionTextView)
                )

                val imageOuterWidth = d.getOuterWidth(imageView)
                d.measureChild(
                    imageAttributionTextView,
                    MeasureSpec.makeMeasureSpec(imageOuterWidth, MeasureSpec.AT_MOST),
                    fullHeightMeasureSpec
                )
                // Attribution, title and excerpt each give up the image width plus one gap,
                // forming the START column, and their used heights accumulate down that column.
                val imagePlusGap = imageOuterWidth + gap

                measureChildWithMargins(attributionView, widthMeasureSpec, imagePlusGap, heightMeasureSpec, 0)

                val attributionViewOuterHeight = d.getOuterHeight(attributionView)

                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec, imagePlusGap,
                    heightMeasureSpec, attributionViewOuterHeight
                )

                val titleTextViewOuterHeight = d.getOuterHeight(titleTextView)

                measureChildWithMargins(
                    excerptTextView,
                    widthMeasureSpec, imagePlusGap,
                    heightMeasureSpec, attributionViewOuterHeight + titleTextViewOuterHeight
                )
            }
        }

        // The size comes from the spec sizes whatever their mode; each branch fits the children
        // into that area instead of growing it.
        setMeasuredDimension(width, height)
    }

    /**
     * One value per arrangement; onMeasure and onLayout each switch over all six values, so a new
     * value needs a branch in both.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }

    companion object
}
