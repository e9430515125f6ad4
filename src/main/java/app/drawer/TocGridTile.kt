/*
 * Renders one Section as a square grid tile: title, type icon, loading spinner, a cover or
 * briefing image, and a subtitle that is either a sign-in prompt or an attribution line. Assigning
 * `section` draws it at once. Attaching to a window subscribes to the section's event bus so the
 * tile redraws when a load finishes or fails; that subscription is tied to the view through
 * LifecycleBinder. Hover enter and exit set `isHovered`, which makes the framework call
 * onHoverChanged. That callback inflates the hover overlay on first use, loads up to three item
 * titles and fades them in over a tint taken from the cover image.
 */
package app.drawer

import kotlin.ranges.coerceAtLeast
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.math.observeOnMain
import app.rx.ApiSubscriber
import rxsupport.ItemTransformer
import app.rx.LifecycleBinder
import app.rx.MaybeObserverAdapter
import app.ads2.buildTopicHeader
import app.feed.text.UiUtils

class TocGridTile(context: Context) : ConstraintLayout(context) {

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.toc_grid_tile, this)
    }

    private val titleTextView: TextView by bindView(R.id.toc_grid_tile_title)
    val imageView: FLMediaView by bindView(R.id.toc_grid_tile_image)
    private val subtitleTextView: TextView by bindView(R.id.toc_grid_tile_subtitle)
    private val gradientOverlayView: View by bindView(R.id.toc_grid_tile_gradient_overlay)
    private val iconView: ImageView by bindView(R.id.toc_grid_tile_icon)
    private val spinnerView: ProgressBar by bindView(R.id.toc_grid_tile_spinner)
    private val typeIconView: ImageView by bindView(R.id.toc_grid_tile_type_icon)
    private val hoverViewsStub: ViewStub by bindView(R.id.toc_grid_tile_hover_views_stub)

    /**
     * Stays null until the first hover that passes the subtitle check; the stub is inflated only
     * then and the wrapper is reused afterwards.
     */
    private var hoverViews: HoverViews? = null

    /**
     * Read on every applySection that takes the non-sign-in branch, so set it before assigning
     * `section`.
     */
    var placeholderResId: Int = 0

    /**
     * Assigning null only clears the field and leaves the last drawn content on screen; a non-null
     * value is redrawn and then has its current loading state applied.
     */
    var section: Section? = null
        set(newSection) {
            field = newSection
            if (newSection != null) {
                applySection(newSection)
                applyLoading(newSection.isLoading)
            }
        }

    /**
     * Only hides the type icon; nothing here shows it again, so a later applySection is what
     * restores it.
     */
    private fun applyLoading(isLoading: Boolean) {
        spinnerView.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            typeIconView.visibility = View.GONE
        }
    }

    /**
     * Every view is rewritten on each call, so a reused tile never keeps state from a previous
     * section.
     */
    private fun applySection(section: Section) {
        imageView.reset()
        val serviceId = section.serviceId
        titleTextView.text = section.displayTitle?.let { if (section.isTopic) buildTopicHeader(it) else it }
        if (section.isThanks) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(UiUtils.getDrawableNonNull(context, R.drawable.ic_flipboard_tv_logo))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }
        // A video icon wins over the topic icon when both flags are set; the video icon drops any
        // tint and the topic icon is tinted white.
        val typeIconDrawable = when {
            section.meta.videoIcon -> {
                UiUtils.setImageTint(typeIconView, null)
                R.drawable.ic_video_indicator
            }
            section.isTopic -> {
                UiUtils.setImageTint(typeIconView, UiUtils.getColorRes(typeIconView.context, R.color.white))
                R.drawable.ic_personalize
            }
            else -> null
        }
        if (typeIconDrawable != null) {
            typeIconView.setImageResource(typeIconDrawable)
        }
        typeIconView.visibility = if (typeIconDrawable == null) View.GONE else View.VISIBLE
        // Sign-in branch: the service has a config and the user is not logged in to it. No image
        // is loaded here, and the subtitle carries the sign-in text.
        if (FlipboardManager.instance.hasConfigService(serviceId) && !FlipboardManager.instance.user.isLoggedIn(serviceId)) {
            gradientOverlayView.visibility = View.VISIBLE
            val configService = FlipboardManager.instance.getConfigService(section.serviceId)!!
            // The config colour is stored without a leading '#', so "3366CC" is parsed as
            // "#3366CC"; a null value falls back to the no-content tile colour.
            val backgroundColor = configService.tocServiceTileColor
                    ?.let { Color.parseColor("#$it") }
                    ?: UiUtils.getColorRes(context, R.color.no_content_tile_background)
            setBackgroundColor(backgroundColor)
            subtitleTextView.text = configService.tocSignInText() ?: context.getString(R.string.toc_sign_in_button_description)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // Stays INVISIBLE until an image load emits, and then doOnNext makes it VISIBLE.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            // The placeholder is shown right away and also handed to the loader, so the tile is
            // never blank while the image loads.
            val placeholderDrawable = UiUtils.getDrawableNonNull(context, placeholderResId)
            val feedItem = section.coverItem
            imageView.setDrawable(placeholderDrawable)
            val briefingImageUrl = section.meta.briefingSectionImageUrl
            // A briefing user with a briefing image URL gets that image in place of the cover
            // item. In that case the subtitle stays hidden.
            if (FlipboardManager.instance.user.isBriefingUser() && briefingImageUrl != null) {
                LifecycleBinder.bind(ImageLoader.with(context)
                        .loadUrl(briefingImageUrl)
                        .placeholder(placeholderDrawable)
                        .into(imageView), this)
                        .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                        .subscribe(ApiSubscriber())
            } else if (feedItem != null) {
                val availableImage = feedItem.availableImage
                if (availableImage != null) {
                    LifecycleBinder.bind(ImageLoader.with(context)
                            .loadImage(availableImage)
                            .placeholder(placeholderDrawable)
                            .into(imageView), this)
                            .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                            .subscribe(ApiSubscriber())
                }

                // Activity feeds show the author's username, and other feeds show the cover item's
                // attribution; setTextOrHide hides the view when the value is null.
                val subtitle = if (section.feedType == "activity")
                    section.meta.authorUsername
                else
                    FeedItemAttribution.getTitle(feedItem)
                UiUtils.setTextOrHide(subtitleTextView, subtitle)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loading events show the spinner, while done and error events redraw the whole section.
        // The explicit redraw after subscribing covers changes made while the tile was detached.
        section?.let { section ->
            LifecycleBinder.bind(section.eventBus.events().observeOnMain().doOnNext { result ->
                when (result) {
                    is Section.FeedLoadResult.LoadingEvent -> applyLoading(true)
                    is Section.FeedLoadResult.DoneEvent,
                    is Section.FeedLoadResult.ErrorEvent -> {
                        applyLoading(false)
                        applySection(section)
                    }
                }
            }, this).subscribe(ApiSubscriber())
            applyLoading(false)
            applySection(section)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hides at once, without the fade, so a reattached tile does not show a stale overlay.
        hoverViews?.hide()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            val section = section
            if (section != null) {
                if (subtitleTextView.visibility == View.VISIBLE) {
                    // Don't show a hover view in conjunction with a subtitle
                    return
                }
                // The stub can be inflated only once, so the wrapper is cached in hoverViews on
                // first use.
                val viewWrapper = hoverViews ?: HoverViews(hoverViewsStub.inflate()).apply {
                    hoverViews = this
                }

                // For a group, the first child's title is used, or the group's own title if there
                // are no children. Blank titles are dropped, and at most as many titles are kept
                // as there are title views.
                section.itemObservable().flatMap(ItemTransformer())
                        .map { item: FeedItem ->
                            if (item.isGroup) {
                                FeedItemAttribution.getTitle(item.items?.getOrNull(0) ?: item) ?: ""
                            } else {
                                FeedItemAttribution.getTitle(item) ?: ""
                            }
                        }
                        .filter { title: String -> !title.isBlank() }
                        .take(viewWrapper.titleViews.size.toLong())
                        .toList()
                        .doOnSuccess { titles ->
                            when {
                                // The list arrives asynchronously, so the subtitle is checked
                                // again in case it appeared after hovering began.
                                subtitleTextView.visibility == View.VISIBLE -> {
                                    // don't show a hovered view in conjunction with a subtitle
                                    viewWrapper.hide()
                                }
                                // Titles are drawn only if the pointer is still over the tile and
                                // the tile was not rebound to another section meanwhile.
                                isHovered && section == this.section -> {
                                    val feedItem = section.coverItem
                                    val dominantColor = feedItem
                                            ?.availableImage
                                            ?.dominantColors
                                            ?.getOrNull(0)
                                    val hoverBackgroundColor: Int
                                    if (dominantColor != null) {
                                        val color = dominantColor
                                        // Each channel is raised to at least 128, which keeps the
                                        // tint light. For example, dominant 0xFF204080 gives red
                                        // 32, green 64 and blue 128, which all become 128, so the
                                        // result is argb(150, 128, 128, 128).
                                        val minChannel = 128
                                        val filteredRed = color shr 16 and 0xFF
                                        val filteredGreen = color shr 8 and 0xFF
                                        val filteredBlue = color and 0xFF
                                        val alpha = 150
                                        hoverBackgroundColor = Color.argb(
                                                alpha,
                                                filteredRed.coerceAtLeast(minChannel),
                                                filteredGreen.coerceAtLeast(minChannel),
                                                filteredBlue.coerceAtLeast(minChannel))
                                    } else {
                                        // Used when the cover has no image or the image has no
                                        // dominant colours.
                                        hoverBackgroundColor = UiUtils.getColorRes(context, R.color.translucent_black_60)
                                    }
                                    viewWrapper.showTitles(titles, hoverBackgroundColor)
                                }
                            }
                        }
                        .subscribe(ApiSubscriber())
            }
        } else {
            // Only fades alpha to zero; visibility stays VISIBLE until hide() runs.
            hoverViews?.fadeOut()
        }
    }

    /**
     * Enter and exit are consumed and only toggle isHovered; the view then calls onHoverChanged
     * when the state actually changes. Other hover actions go to the default handling.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                true
            }

            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                true
            }

            else -> super.onHoverEvent(event)
        }
    }

    /**
     * The height spec is replaced by the width size as EXACTLY, so the tile is always square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY))
    }

    /**
     * Holds exactly three title views, and that count is the cap on hover titles fetched in
     * onHoverChanged.
     */
    private class HoverViews(private val hoverView: View) {
        val titleViews: Array<FLStaticTextView> = arrayOf(
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_1)!!,
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_2)!!,
                hoverView.findViewById<FLStaticTextView>(R.id.toc_grid_tile_hover_title_3)!!)

        fun fadeOut() {
            hoverView.animate().alpha(0f).setDuration(HOVER_ANIMATION_DURATION).withLayer().start()
        }

        /**
         * The first titles.size views are filled and the rest are set to GONE; with an empty list
         * all three are hidden, but the tinted overlay still fades in.
         */
        fun showTitles(titles: List<String>, hoverBackgroundColor: Int) {
            val numTitles = titles.size
            titleViews.forEachIndexed { index, flStaticTextView ->
                if (index < numTitles) {
                    flStaticTextView.visibility = View.VISIBLE
                    flStaticTextView.text = titles[index]
                } else {
                    flStaticTextView.visibility = View.GONE
                }
            }

            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(hoverBackgroundColor)
            hoverView.animate().alpha(1f).setDuration(HOVER_ANIMATION_DURATION).withLayer().start()
        }

        /**
         * Resetting alpha to zero makes the next showTitles fade in from fully transparent.
         */
        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }
    }

    companion object {
        /**
         * Duration in milliseconds of both the fade-in and the fade-out.
         */
        private const val HOVER_ANIMATION_DURATION = 200L
    }
}
