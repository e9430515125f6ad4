/*
 * A view that draws an outline segment with a notch in it. A thick top line is interrupted between
 * diagonalLeft and diagonalRight. A thin vertical line drops from the start of the gap, and a
 * diagonal rises from its bottom back to the end of the gap. The colour is taken from the theme
 * unless inverted is set.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import flipboard.core.R
import app.feed.text.UiUtils

class CommentBoxDecorationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Stroke widths are raw pixels and are not scaled by density.
     */
    private val horizontalStrokeWidth = 5f
    private val diagonalStrokeWidth = 2f
    /**
     * Assigning a value recolours the paint and invalidates the view, so the next onDraw uses the
     * new colour.
     */
    var inverted: Boolean = false
        set(value) {
            field = value
            paint.color = if (value) {
                UiUtils.getColorRes(context, R.color.white)
            } else {
                UiUtils.themeColor(context, R.attr.textPrimary)
            }
            invalidate()
        }

    init {
        paint.color = UiUtils.themeColor(context, R.attr.textPrimary)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val top = paddingTop.toFloat()
        val bottom = (height - paddingBottom).toFloat()
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        // The gap starts at 12.5% of the full width, ignoring paddingLeft. It is as wide as the
        // view is tall. Example: width 200 and height 40 give a gap from 25 to 65.
        val diagonalLeft = (width * 0.125).toFloat()
        val diagonalRight = diagonalLeft + height.toFloat()

        paint.strokeWidth = horizontalStrokeWidth
        canvas.drawLine(left, top, diagonalLeft, top, paint)
        canvas.drawLine(diagonalRight, top, right, top, paint)

        paint.strokeWidth = diagonalStrokeWidth
        path.reset()
        path.moveTo(diagonalLeft, top)
        path.lineTo(diagonalLeft, bottom)
        // The diagonal spans height horizontally but only height minus the vertical padding
        // vertically, so it is at 45 degrees only when the vertical padding is zero.
        path.moveTo(diagonalLeft, bottom)
        path.lineTo(diagonalRight, top)
        canvas.drawPath(path, paint)
    }
}
