/*
 * Fills a one-line text view with the item's source name and colours it for a plain or image
 * background.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import app.feed.text.UiUtils
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The publisher line of an item cell: the name of the site the story comes from. It stays empty
 * when the item names no source, and its cell then hides it.
 */
class AttributionPublisher @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle), AttributionView {

    init {
        maxLines = 1
        // Starts in the secondary theme text colour until a cell over an image inverts it to
        // white.
        setInverted(false)
    }

    override fun bind(section: Section, item: FeedItem) {
        // The source name is read from the primary item, and a null name becomes empty text.
        text = FeedItemAttribution.getSourceName(item.primaryItem).orEmpty()
    }

    override fun setInverted(inverted: Boolean) {
        setTextColor(
            if (inverted) UiUtils.getColorRes(context, R.color.white)
            else UiUtils.resolveThemeColor(context, R.attr.textSecondary)
        )
    }
}
