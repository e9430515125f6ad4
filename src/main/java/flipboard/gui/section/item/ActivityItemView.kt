/*
 * Stacks a padded text line over one replaceable child view. Binding sets the line and forwards
 * the referred item to the child, so the child has to be set before binding for that item to
 * appear.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An activity on an item (someone flipped, liked or commented on it): a line saying who did what
 * above the view of the item it refers to (the child view).
 */
class ActivityItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChildViewHolder {

    private var item: FeedItem? = null
    private var childView: ChildViewHolder? = null
    private val activityTextView = TextView(context)

    init {
        orientation = VERTICAL
        val padding = (resources.displayMetrics.density * 12).toInt()
        activityTextView.setPadding(padding, padding, padding, 0)
        addView(activityTextView)
    }

    /** The view of the item the activity refers to, shown under the activity line. */
    fun setChildView(childViewHolder: ChildViewHolder) {
        // The previous child is removed first, so the layout never holds more than one child under
        // the text line.
        childView?.let { removeView(it.getView()) }
        childView = childViewHolder
        // Height 0 with weight 1 lets the child fill the height the text line leaves.
        addView(childViewHolder.getView(), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns early and leaves the previous item and text in place.
        this.item = item ?: return
        activityTextView.text = item.getPlainText() ?: item.text ?: item.authorDisplayName
        val refersTo = item.refersTo
        // When there is no referred item, the child is not rebound and keeps what it showed
        // before.
        if (refersTo != null) {
            childView?.bind(parentSection, section, refersTo)
        }
    }
}
