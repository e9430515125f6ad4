/*
 * Renders a feed item as a video card with a title, publisher attribution and an inverted action
 * bar. bindItem stores the section and item, fills the subviews, and uses allowAutoPlay to choose
 * between the video player with a progress spinner and a static preview image with a play button.
 * A subscription to the player's state events shows or hides the spinner. Carousel activation
 * plays or pauses the video. onMeasure stacks the action bar, a video sized to the item's aspect
 * ratio and the text lines, dropping text that does not fit. onLayout pins the action bar to the
 * bottom and centres the media and text above it. bindItem must run before measuring or
 * activation, because both read the lateinit item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.ads2.CrashReporter
import app.ads2.VideoSourceResolver
import app.feed.text.getColorRes
import app.feed.text.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateEvent
import flipboard.gui.FLMediaView
import flipboard.gui.FeedItemView
import flipboard.gui.ViewBindings
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPageListener
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.max
import flipboard.gui.Activatable
import app.rx.ApiSubscriber

class AutoplayVideoItemView(context: Context) : FeedItemView(context), CarouselPageListener, AdItemHost, Activatable {
    var sectionViewUsageTracker: SectionUsageTracker? = null

    /**
     * Reading this before bindItem throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
        private set

    override fun getItem(): FeedItem = item
    private lateinit var section: Section
    private var _allowAutoPlay: Boolean = true
    private val videoView: FLFlippableVideoView by ViewBindings.bindView(this, R.id.autoplay_video_view)
    private val titleTextView: TextView by ViewBindings.bindView(this, R.id.autoplay_video_title)
    private val publisherAttributionView: AttributionPublisher by ViewBindings.bindView(this, R.id.autoplay_video_publisher)
    private val previewImageView: FLMediaView by ViewBindings.bindView(this, R.id.autoplay_video_image)
    private val progressBar: ProgressBar by ViewBindings.bindView(this, R.id.autoplay_progress_bar)
    private val playButton: ImageView by ViewBindings.bindView(this, R.id.autoplay_play_button)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, R.id.autoplay_video_action_bar)
    private val itemSpace: Int by ViewBindings.bindDimension(this, R.dimen.item_space)
    /**
     * Set through setScrollOffset. It moves the measuring start point and the layout top down by
     * this many pixels.
     */
    private var scrollOffset: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)
        // Tapping the play button acts as a click on the whole item view.
        playButton.setOnClickListener { performClick() }
    }

    override fun getView(): AutoplayVideoItemView =
        this

    override fun setScrollOffset(offset: Int): Boolean {
        scrollOffset = offset
        return true
    }

    var allowAutoPlay: Boolean
        get() = _allowAutoPlay && VideoSourceResolver.isAccountEligible
        set(allowAutoPlay) {
            _allowAutoPlay = allowAutoPlay
        }

    override fun onActiveChanged(active: Boolean): Boolean {
        // Only switches autoplay on, never off, and skips items whose parent group is a
        // storyboard. The active flag is returned unchanged.
        if (item.parentGroup?.isStoryBoard != true && allowAutoPlay) {
            videoView.setAutoPlay(true)
        }
        return active
    }

    override fun isSwipeable(): Boolean {
        return true
    }

    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        if (FlipboardManager.instance.isTabletMode) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)
        setTextOrHide(titleTextView, item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item, this)
        itemActionBar.setInverted(true)
        val availableImage = item.availableImage
        previewImageView.setBackgroundColor(getColorRes(context, R.color.gray_dark))
        if (availableImage != null) {
            ImageLoader.with(context).placeholder(R.color.gray_dark).load(availableImage).into(previewImageView)
        }
        // When autoplay is on, the player and spinner are shown. Otherwise only the preview image
        // and play button are shown.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        if (allowAutoPlay) {
            val videoClipURL: String? = item.videoClipURL
            // Uses the clip URL when there is one, otherwise the H.264 URL.
            videoView.setVideoUrl(videoClipURL ?: item.h264URL)
        }
        videoView.setIconVisible(false)
        // The spinner shows while the video is preparing or buffering and hides once it plays,
        // pauses, stops or finishes buffering. Errors are reported to the crash reporter, not
        // shown on screen.
        videoView.videoStateObservable.subscribe(object : ApiSubscriber<VideoStateEvent>() {
            override fun onNext(videoStateMessage: VideoStateEvent) {
                when (videoStateMessage.type) {
                    VideoState.Playing, VideoState.Paused, VideoState.Stopped, VideoState.Buffered -> progressBar.visibility = GONE
                    VideoState.Preparing, VideoState.Buffering -> progressBar.visibility = VISIBLE
                    VideoState.Error -> CrashReporter.logException(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })
    }

    override fun setCarouselPageActive(pageActive: Boolean) {
        // Page state always reaches the player, but play and pause are only sent when autoplay is
        // allowed.
        videoView.setPageActive(pageActive)
        if (allowAutoPlay) {
            videoView.setAutoPlay(pageActive)
            if (pageActive) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val containerWidth = MeasureSpec.getSize(widthMeasureSpec)
        val containerHeight = MeasureSpec.getSize(heightMeasureSpec)
        var width = containerWidth - paddingLeft - paddingRight
        val availableHeight = containerHeight - paddingTop - paddingBottom
        var yPos = scrollOffset
        measureChildView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(playButton, widthMeasureSpec, heightMeasureSpec)
        // action bar
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        yPos += FeedItemView.getOuterHeight(itemActionBar)

        // calculate video height
        val videoAspectRatio: Double = (if (item.width != 0) {
            if (item.height != 0) {
                item.width.toDouble() / item.height
            } else 16.0 / 9.0
        } else 16.0 / 9.0)
        // With a width of 1080 and a 16:9 ratio, the height is 607. If only 500 px remain below
        // the action bar, the height becomes 500 and the width 888, so the ratio is kept.
        var height = (width.toDouble() / videoAspectRatio).toInt()
        val bottom = availableHeight - yPos
        if (height > bottom) {
            height = bottom
            width = (height.toDouble() * videoAspectRatio).toInt()
        }
        measureChildView(videoView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        measureChildView(previewImageView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        yPos += height
        // Visibility is reset on each pass, so text hidden by an earlier, smaller measure can come
        // back.
        titleTextView.visibility = VISIBLE
        publisherAttributionView.visibility = VISIBLE
        // If the title overflows, both the title and the publisher are hidden. If only the
        // publisher overflows, just the publisher is hidden.
        if (yPos < availableHeight) {
            measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            yPos += FeedItemView.getOuterHeight(titleTextView)
            if (yPos > availableHeight) {
                titleTextView.visibility = GONE
                publisherAttributionView.visibility = GONE
            } else {
                measureChildView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                yPos += FeedItemView.getOuterHeight(publisherAttributionView)
                if (yPos > availableHeight) {
                    publisherAttributionView.visibility = GONE
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        top += scrollOffset
        // Action bar
        var yPos = bottom - FeedItemView.layoutBottom(itemActionBar, bottom, left, right, Gravity.CENTER)
        var availableHeight = yPos - top
        // Preview images, progress bar, play button
        val containerHeight = max(FeedItemView.getOuterHeight(videoView), FeedItemView.getOuterHeight(previewImageView))
        // Uses the title's maxHeight rather than its measured height, so centring always reserves
        // room for the tallest title.
        var blockHeight = containerHeight + titleTextView.maxHeight + FeedItemView.getOuterHeight(publisherAttributionView)
        // Centres the block in the space. For example, 1000 px of space, an 800 px block and a top
        // of 0 give yPos 100.
        yPos = availableHeight / 2 - blockHeight / 2 + top
        FeedItemView.layoutTop(previewImageView, yPos, left, right, Gravity.CENTER)
        FeedItemView.layoutTop(videoView, yPos, left, right, Gravity.CENTER)
        // The spinner and play button are centred over the media area, whichever of the two media
        // views is visible.
        FeedItemView.layoutCentered(progressBar, left, yPos, right, yPos + containerHeight)
        FeedItemView.layoutCentered(playButton, left, yPos, right, yPos + containerHeight)
        yPos += containerHeight
        // Title, publisher attribution
        yPos += FeedItemView.layoutTop(titleTextView, yPos, left, right, Gravity.START)
        FeedItemView.layoutTop(publisherAttributionView, yPos, left, right, Gravity.START)
    }
}
