/*
 * Custom view that draws a notification dot: a filled circle in brand red with a white ring on
 * top, centered and sized to fit the shorter side of the view.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import flipboard.core.R
import app.feed.text.UiUtils
import kotlin.math.min

class NotificationBadgeView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    // fill paint is for the red notification dot
    private val fillPaint: Paint = Paint().apply {
        @ColorInt val brandRedColor = UiUtils.getColorRes(context, R.color.brand_red)
        color = brandRedColor
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    // stroke paint is for the white border around the notification dot
    private val strokePaint: Paint = Paint().apply {
        // -1 is the ARGB int 0xFFFFFFFF, opaque white.
        color = -1
        style = Paint.Style.STROKE
        // The border thickness is read as whole pixels from a dimension resource, and onDraw also
        // uses it to shrink the dot's radius.
        strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        val viewCenterX = width / 2f
        val viewCenterY = height / 2f
        // Subtracting the stroke width keeps the ring, which is drawn centered on the circle's
        // edge, inside the view: for a 40x30 view with a 4px stroke the radius is (30 - 4) / 2 =
        // 13, so the outer edge reaches 15.
        val radius = (min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(viewCenterX, viewCenterY, radius, fillPaint) // draw red fill
        // The stroke is drawn after the fill so the white ring covers the red edge.
        canvas.drawCircle(viewCenterX, viewCenterY, radius, strokePaint) // draw stroke
        super.onDraw(canvas)
    }
}
