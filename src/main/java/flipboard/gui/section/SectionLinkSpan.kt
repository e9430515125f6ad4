/*
 * Clickable span that launches the handler for one fixed section link from the attribution's
 * context and draws its text in the span's color.
 */
package flipboard.gui.section

import android.text.TextPaint
import android.view.View
import flipboard.model.FeedSectionLink
import app.ads2.AutoSizeText

class SectionLinkSpan internal constructor(color: Int, private val link: FeedSectionLink, private val attribution: ItemActionBarAttribution) :
    AutoSizeText.ColoredClickableSpan(color) {

    override fun onClick(view: View) {
        val handler = SectionLinkHandler.getSectionLinkHandler(link)
        handler.launch(attribution.context, "layout")
    }

    override fun updateDrawState(ds: TextPaint) {
        // The superclass's drawing state is not applied, so only the color is set.
        ds.color = getColor()
    }
}
