/*
 * Lays out a status vertically as author, text and image, and fills them in bindItem from a feed
 * item. The three views are protected so subclasses can reach them, and a subclass can add views
 * around them, as VenetiaNotesItemView does. A null item returns at once and leaves the last bind
 * showing.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A status update (a post of a social service or a note) on a section page: its author, its text
 * and, when it has one, its image.
 */
open class StatusItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChildViewHolder {

    private var item: FeedItem? = null
    protected val authorView = TextView(context)
    protected val textView = TextView(context)
    protected val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        adjustViewBounds = true
    }

    init {
        orientation = VERTICAL
        val padding = (resources.displayMetrics.density * 12).toInt()
        setPadding(padding, padding, padding, padding)
        addView(authorView)
        addView(textView)
        addView(imageView)
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item ?: return
        authorView.text = item.authorDisplayName
        // Prefers the item's plain text and falls back to its raw text when that is null.
        textView.text = item.getPlainText() ?: item.text
        val image = item.availableImage
        // GONE rather than INVISIBLE, so an item with no image takes no space below its text.
        imageView.visibility = if (image != null) VISIBLE else GONE
        if (image != null) {
            ImageLoader.with(context).load(image).into(imageView)
        }
    }
}
