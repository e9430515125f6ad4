/*
 * Measures its single child at the wrapper's size divided by 1.44, keeping each measure mode. It
 * then draws the child scaled by 1.44 from its top-left corner, so the child measures smaller but
 * fills the wrapper on screen. Adding a second child throws, and a child must be added before the
 * first measure because onMeasure reads the lateinit field.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * This class forces the DfpMediaView from a dfp ad to scale up the original high resolution image.
 */
class DfpMediaViewUpscaleWrapper(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    companion object {
        /**
         * Truncates toward zero: 720 px becomes 500.
         */
        private fun scaleDownDimension(value: Int) = (value / SCALE_DOWN_VALUE).toInt()
        private const val SCALE_DOWN_VALUE = 1.44f
    }

    lateinit var child: View

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val scaleDownWidth = MeasureSpec.getSize(widthMeasureSpec)
        val scaleDownHeight = MeasureSpec.getSize(heightMeasureSpec)
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            scaleDownDimension(scaleDownWidth),
            MeasureSpec.getMode(widthMeasureSpec)
        )
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            scaleDownDimension(scaleDownHeight),
            MeasureSpec.getMode(heightMeasureSpec)
        )
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        // The wrapper keeps the full size it was offered; the child's scale makes up the
        // difference.
        setMeasuredDimension(scaleDownWidth, scaleDownHeight)
    }

    override fun onViewAdded(child: View) {
        if (childCount > 1) {
            throw IllegalStateException("This view can only have one child")
        }
        this.child = child
        child.pivotX = 0.0f
        child.pivotY = 0.0f
        child.scaleX = SCALE_DOWN_VALUE
        child.scaleY = SCALE_DOWN_VALUE
    }
}
