/*
 * Clickable text span that opens the item's author section when tapped and draws its text in the
 * span's color.
 */
package flipboard.gui.section

import android.text.TextPaint
import android.view.View
import flipboard.model.FeedItem
import app.ads2.AutoSizeText

class AuthorLinkSpan internal constructor(color: Int, private val item: FeedItem, private val attribution: ItemActionBarAttribution) :
    AutoSizeText.ColoredClickableSpan(color) {

    override fun onClick(widget: View) {
        // When the item has no author section link, a tap does nothing; otherwise the link's
        // handler is launched from the attribution's context with "layout".
        val authorSectionLink = item.authorSectionLink
        authorSectionLink?.let {
            SectionLinkHandler.getSectionLinkHandler(authorSectionLink)
                .launch(attribution.context, "layout")
        }
    }

    /**
     * The superclass's drawing state is not applied, so only the text color is set on the paint.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = getColor()
    }
}
