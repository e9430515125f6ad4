/*
 * Draws the image through an image matrix that scales it to fill the view and shifts it left by an
 * offset clamped to the overflow width. startPanning drives the offset with an endless linear
 * animator that reverses direction at either end. panBy moves it from a drag at a reduced rate,
 * and both paths clamp through moveBy. A new drawable or a size change recomputes the matrix, and
 * detaching stops the animator.
 */
package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * An image that fills the view's height and is wider than the view, and that slowly pans from one
 * side to the other and back while panning is on. A drag can move it by hand ([panBy]); the
 * storyboard uses it as the background of a multi-page item.
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    private val drawMatrix = Matrix()

    /** How far the image is moved to the left, in pixels, between 0 and [maxOffset]. */
    private var offset = 0f
    private var scale = 1f
    private var animator: ValueAnimator? = null

    /** Direction of the automatic panning: 1 moves the image to the left, -1 to the right. */
    private var direction = 1

    init {
        // MATRIX makes the view draw with the imageMatrix built in updateMatrix.
        scaleType = ScaleType.MATRIX
    }

    /** Loads the image into the view; null clears it. */
    fun setImage(image: Image?) {
        if (image == null) {
            setImageDrawable(null)
        } else {
            ImageLoader.with(context).load(image).into(this)
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // A new image starts at its left edge.
        offset = 0f
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    /** Starts panning automatically from where the image is; nothing happens while it runs. */
    fun startPanning() {
        if (animator?.isRunning == true) {
            return
        }
        // Each frame's step is scaled by this captured range, while moveBy clamps against the
        // range at that moment.
        val range = maxOffset()
        if (range <= 0f) {
            return
        }
        // A full sweep over the range takes PAN_MILLIS_PER_PIXEL per pixel.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            // For example, a range of 200 px gives 8000 ms per repeat.
            duration = (range * PAN_MILLIS_PER_PIXEL).toLong()
            repeatCount = ValueAnimator.INFINITE
            var lastFraction = 0f
            addUpdateListener {
                val fraction = it.animatedValue as Float
                // The fraction restarts at 0 on each repeat; only the step since the last frame is
                // applied.
                val step = if (fraction >= lastFraction) fraction - lastFraction else fraction
                lastFraction = fraction
                moveBy(direction * step * range, bounce = true)
            }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Moves the image with a drag of [delta] pixels (positive to the left). */
    fun panBy(delta: Int) {
        moveBy(delta * DRAG_FACTOR, bounce = false)
    }

    override fun onDetachedFromWindow() {
        // Stops the endless animator so it does not keep updating a detached view.
        stopPanning()
        super.onDetachedFromWindow()
    }

    private fun moveBy(delta: Float, bounce: Boolean) {
        val range = maxOffset()
        var next = offset + delta
        // For example, offset 190, delta 20 and range 200 give 210. A panning move flips direction
        // to -1, and both kinds of move stop at 200.
        if (next > range || next < 0f) {
            // The automatic panning turns around at either end; a drag just stops there.
            if (bounce) direction = -direction
            next = next.coerceIn(0f, range)
        }
        offset = next
        updateMatrix()
    }

    private fun maxOffset(): Float {
        val d = drawable ?: return 0f
        // A drawable without an intrinsic width, such as a plain color, or a zero height gives no
        // range, so panning never starts. The result uses the scale set by the last updateMatrix.
        if (d.intrinsicWidth <= 0 || height == 0) return 0f
        return (d.intrinsicWidth * scale - width).coerceAtLeast(0f)
    }

    private fun updateMatrix() {
        val d = drawable
        if (d == null || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0 || width == 0 || height == 0) {
            return
        }
        // Fill the height (and at least the width), like centerCrop, but keep the horizontal
        // offset free.
        scale = maxOf(height.toFloat() / d.intrinsicHeight, width.toFloat() / d.intrinsicWidth)
        // Clamping here keeps the offset valid after the size or image changed.
        offset = offset.coerceIn(0f, maxOffset())
        drawMatrix.reset()
        drawMatrix.setScale(scale, scale)
        drawMatrix.postTranslate(-offset, (height - d.intrinsicHeight * scale) / 2f)
        imageMatrix = drawMatrix
        invalidate()
    }

    private companion object {
        const val PAN_MILLIS_PER_PIXEL = 40f

        /** The background moves slower than the finger, for a parallax effect. */
        const val DRAG_FACTOR = 0.3f
    }
}
