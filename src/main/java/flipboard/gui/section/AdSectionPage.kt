/*
 * Section page showing an Ad: creating it hides any inherited header view and flags the page as an
 * image page, and drawContent draws nothing on the canvas.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

/**
 * A page that displays an ad.
 */
class AdSectionPage(
    context: Context,
    group: Group,
    section: Section,
    parentSection: Section?,
    navFrom: String,
    val ad: Ad
) : SectionPageView(context = context, group = group, section = section, parentSection = parentSection, usageTracker = null, navFrom = navFrom) {
    init {
        headerView?.visibility = View.GONE
        setImagePage(true)
    }

    override fun drawContent(canvas: Canvas, textPaint: Paint) {}
}
