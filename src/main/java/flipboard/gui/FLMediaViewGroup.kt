/*
 * Lays out up to four images as an album grid, each image in its own FLMediaView child.
 * setDisplayables, which setImages calls after turning Image models into Displayables, picks a
 * layout from the item count and, for three items, from whether the first is wide. The chosen
 * fractional rects then drive both onMeasure and onLayout, which index layoutRects by child
 * position. bindView gives each child its image size and the current active flag, then starts the
 * load. setActive forwards the flag to every child.
 */
package flipboard.gui

import flipboard.gui.Activatable
import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.view.ViewGroup
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.model.Image
import flipboard.model.toValidImage
import flipboard.util.ImageLoader
import kotlin.math.min
import state.ActiveViews
import app.feed.text.UiUtils

class FLMediaViewGroup : ViewGroup, Activatable {

    private var active: Boolean = false
    /**
     * Fractional cells, 0 to 1 on each axis, one per shown child.
     */
    private var layoutRects = emptyArray<RectF>()
    /**
     * Pixel gap between neighbouring cells; each side of a shared edge gives up half.
     */
    private val photoMargin = resources.getDimensionPixelSize(R.dimen.section_item_album_photo_margin)
    /**
     * One placeholder drawable, made from a background color and shared by all requests for images
     * without colors.
     */
    private val placeholder = UiUtils.getDrawableRes(context, R.color.lightgray_background)
    private val mediaViews = mutableListOf<FLMediaView>()
    /**
     * Items actually shown, parallel to mediaViews. This can be fewer than were passed in.
     */
    private val displayables = mutableListOf<Displayable>()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // Set images of provided types to the FLMediaView for processing
    fun setDisplayables(images: List<Displayable>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) {
        // A single item replacing a single shown view reuses that view after reset. It keeps its
        // existing listeners and foreground, and the listeners passed here are not applied.
        if (images.size == 1 && mediaViews.size == 1) {
            mediaViews.first().also {
                it.reset()
                bindView(it, images.first())
            }
            return
        }

        // Otherwise all children are rebuilt. An empty list leaves no children.
        removeAllViews()
        mediaViews.clear()
        displayables.clear()

        if (images.isNotEmpty()) {
            // One or two items show only the first, three show all three, and four or more show
            // the first four. Example: 2 items give 1 with LAYOUT_SINGLE; 7 items give 4 with
            // LAYOUT_FOUR.
            val numImages = if (images.size == 1 || images.size == 2) 1 else min(images.size, 4)
            displayables.addAll(images.subList(0, numImages))
            layoutRects = when (numImages) {
                1 -> LAYOUT_SINGLE
                // With three items, a wide first image takes the full-width top half; otherwise it
                // takes the full-height left half.
                3 -> if (displayables[0].isWide) {
                    // Wide image on top
                    LAYOUT_THREE_TOP
                } else {
                    // Wide image on left
                    LAYOUT_THREE_LEFT
                }
                else -> LAYOUT_FOUR
            }
        }

        // Trust the rects from the calculation, they'll throw if there are more images than #ofRects
        displayables.forEachIndexed { index, image ->
            FLMediaView(context).also {
                it.setForeground(UiUtils.getDrawableRes(context, R.drawable.rich_item_white_selector))
                if (onClickListener != null) {
                    it.setOnClickListener(onClickListener)
                }

                if (onLongClickListener != null) {
                    it.setOnLongClickListener(onLongClickListener)
                }
                addView(it)
                mediaViews.add(it)
                bindView(it, image)
            }
        }
    }

    // Sets images from [Image] models, skipping those with neither a drawable nor a valid image
    fun setImages(images: List<Image>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) {
        val displayables = images.mapNotNull { img ->
            img.drawable?.let { Displayable.DrawableDisplayable(it) }
                ?: img.toValidImage()?.let { Displayable.ImageDisplayable(it) }
        }
        setDisplayables(displayables, onClickListener, onLongClickListener)
    }

    override fun setActive(active: Boolean): Boolean {
        this.active = active
        // Passed through ActiveViews to each current child; bindView applies the same flag to
        // children bound later.
        mediaViews.forEach { ActiveViews.setActive(it, active) }
        return active
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val myWidth = r - l
        val myHeight = b - t
        val halfMargin = photoMargin / 2
        // Each child starts at its cell's fractional origin, pushed in by half the margin unless
        // it sits on the left or top edge. Example: width 1000 and photoMargin 10 put a cell
        // starting at 0.5 at x = 505.
        for (i in 0 until displayables.size) {
            val rect = layoutRects[i]
            val left = if (rect.left == 0f) {
                0
            } else {
                (rect.left * myWidth + halfMargin).toInt()
            }
            val top = if (rect.top == 0f) {
                0
            } else {
                (rect.top * myHeight + halfMargin).toInt()
            }
            val child = mediaViews[i]
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A single child gets the parent's specs unchanged, so its own aspect-ratio measuring
        // decides the group's size.
        if (mediaViews.size == 1) {
            val v = mediaViews.first()
            v.measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(v.measuredWidth, v.measuredHeight)
            return
        }

        // With several children the group takes the spec sizes as given, whatever their modes.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val halfMargin = photoMargin / 2
        for (i in 0 until mediaViews.size) {
            val rect = layoutRects[i]
            // Half the margin comes off each side that is not on the outer edge. Example: with
            // width 1000 and margin 10, a left half-width cell is 500 - 5 = 495 wide and its
            // neighbour starts at 505, leaving a 10 px gap.
            var rWidth = rect.width() * width
            if (rect.left != 0f) {
                rWidth -= halfMargin.toFloat()
            }
            if (rect.right != 1f) {
                rWidth -= halfMargin.toFloat()
            }
            var rHeight = rect.height() * height
            if (rect.top != 0f) {
                rHeight -= halfMargin.toFloat()
            }
            if (rect.bottom != 1f) {
                rHeight -= halfMargin.toFloat()
            }

            val childWidthSpec = MeasureSpec.makeMeasureSpec(rWidth.toInt(), MeasureSpec.EXACTLY)
            val childHeightSpec = MeasureSpec.makeMeasureSpec(rHeight.toInt(), MeasureSpec.EXACTLY)
            mediaViews[i].measure(childWidthSpec, childHeightSpec)
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Sets the foreground of the embedded [FLMediaView] instances.
     */
    fun setMediaViewGroupForeground(drawable: Drawable?) {
        // Affects only the current children; a later rebuild gives new children the selector
        // again.
        mediaViews.forEach { mediaView ->
            mediaView.setForeground(drawable)
        }
    }

    sealed class Displayable {
        class DrawableDisplayable(val drawable: Drawable) : Displayable() {
            override val isWide: Boolean
                get() = drawable.intrinsicWidth * 1f / drawable.intrinsicHeight >= 1.6f
        }

        class ImageDisplayable(val validImage: ValidImage) : Displayable() {
            override val isWide: Boolean
                get() = validImage.isWide
        }

        abstract val isWide: Boolean
    }

    companion object {
        private val LAYOUT_SINGLE = arrayOf(RectF(0f, 0f, 1f, 1f))

        private val LAYOUT_THREE_LEFT = arrayOf(
            RectF(0f, 0f, 0.5f, 1f),
            RectF(0.5f, 0f, 1f, 0.5f),
            RectF(0.5f, 0.5f, 1f, 1f))

        private val LAYOUT_THREE_TOP = arrayOf(
            RectF(0f, 0f, 1f, 0.5f),
            RectF(0f, 0.5f, 0.5f, 1f),
            RectF(0.5f, 0.5f, 1f, 1f))

        private val LAYOUT_FOUR = arrayOf(
            RectF(0f, 0f, 0.5f, 0.5f),
            RectF(0.5f, 0f, 1f, 0.5f),
            RectF(0f, 0.5f, 0.5f, 1f),
            RectF(0.5f, 0.5f, 1f, 1f))
    }

    private fun bindView(mediaView: FLMediaView, displayable: Displayable) {
        when(displayable) {
            is Displayable.ImageDisplayable -> {
                val image = displayable.validImage
                // Fit-center images get the matching scale type both on the view and, below, on
                // the request.
                if (image.isFitCenter) {
                    mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
                // The size and the active flag are set before loading, so the view can measure to
                // the image's ratio before any pixels arrive.
                mediaView.setImageSize(image.width, image.height)
                ActiveViews.setActive(mediaView, active)
                ImageLoader.with(mediaView.context).load(image).also { request ->
                    if (image.colors.isEmpty()) {
                        // Use placeholder if the image has no colors
                        request.placeholder(placeholder)
                    }
                    if (image.isFitCenter) {
                        request.fitCenter()
                    }

                    request.into(mediaView)
                }
            }
            is Displayable.DrawableDisplayable -> mediaView.setDrawable(displayable.drawable)
        }
    }
}
