/*
 * Full-screen view of one feed item's image, shown on black and fitted inside the view's bounds.
 * All touches go through a GestureDetector, which turns a confirmed single tap into a call to the
 * registered callback.
 */
package detailviews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The detail screen of an image item: the image on black, fitted to the screen. A single tap is
 * reported to [setOnSingleTapListener] (the screen closes on it).
 */
@SuppressLint("ViewConstructor")
class ImageDetailView(context: Context, section: Section?, item: FeedItem) : FrameLayout(context) {

    private val imageView = ImageView(context)
    private var onSingleTap: (() -> Unit)? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event makes the detector receive the rest of the gesture; without it a
        // single tap could never be confirmed.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            // Counts the tap as handled only when a callback is set.
            return onSingleTap != null
        }
    })

    init {
        setBackgroundColor(Color.BLACK)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val image = item.availableImage
        // With no available image the view stays plain black.
        if (image != null) {
            ImageLoader.from(context).load(image).into(imageView)
        }
    }

    fun setOnSingleTapListener(listener: () -> Unit) {
        onSingleTap = listener
    }

    /**
     * Every touch goes to the detector, and the detector's answer decides whether the view
     * consumes the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)
}
