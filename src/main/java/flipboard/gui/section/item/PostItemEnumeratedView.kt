/*
 * A horizontal row puts a large number column beside a weighted column of title, excerpt and
 * source. setNumber and bindItem are independent: the number is whatever the caller last set, and
 * binding never changes it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A post of a numbered section (a list such as "top 10"): its number in the section in front of
 * its title, excerpt and source.
 */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChildViewHolder {

    private var item: FeedItem? = null
    private val numberView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f) }
    private val titleView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f) }
    private val excerptView = TextView(context)
    private val sourceView = TextView(context)

    init {
        orientation = HORIZONTAL
        val padding = (resources.displayMetrics.density * 12).toInt()
        setPadding(padding, padding, padding, padding)
        // Only right padding, 12 dp, on the number, to separate it from the text column.
        numberView.setPadding(0, 0, padding, 0)
        addView(numberView)
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(titleView)
            addView(excerptView)
            addView(sourceView)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /** The post's display number in the section. */
    fun setNumber(number: Int) {
        numberView.text = number.toString()
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item returns early and leaves the previous texts in place.
        this.item = item ?: return
        titleView.text = item.title
        excerptView.text = item.strippedExcerptText
        // The excerpt is hidden when it is null or empty, so it leaves no gap between title and
        // source.
        excerptView.visibility = if (item.strippedExcerptText.isNullOrEmpty()) GONE else VISIBLE
        sourceView.text = item.authorDisplayName ?: item.sourceDomain
    }
}
