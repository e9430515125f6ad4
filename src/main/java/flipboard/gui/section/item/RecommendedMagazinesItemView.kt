/*
 * Shows a feed item that groups magazines. bindItem puts the item's title in the header and
 * rebuilds one text row per child item, then hands the children and their parent item to the usage
 * tracker, if one was set. The tracker has to be set before bindItem for that bind to be recorded.
 * Binding a null item leaves the previous content in place.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A group of magazines recommended to the user: the group's title over one row per magazine. The
 * magazines shown are counted as seen with the group in the section's usage tracker.
 */
class RecommendedMagazinesItemView(context: Context) : LinearLayout(context), ChildViewHolder {

    private var item: FeedItem? = null
    private var sectionViewUsageTracker: SectionUsageTracker? = null
    private val titleView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f) }
    private val rows = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        // 12 dp in pixels, truncated: at density 2.0 this is 24 px.
        val padding = (resources.displayMetrics.density * 12).toInt()
        setPadding(padding, padding, padding, padding)
        addView(titleView)
        addView(rows)
    }

    fun setSectionViewUsageTracker(tracker: SectionUsageTracker?) {
        sectionViewUsageTracker = tracker
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.item = item ?: return
        titleView.text = item.title
        // Clears the rows of the last bind, so rebinding a recycled view never stacks rows.
        rows.removeAllViews()
        val magazines = item.items.orEmpty()
        magazines.forEach { magazine ->
            rows.addView(TextView(context).apply {
                text = magazine.title
                tag = magazine
            })
        }
        sectionViewUsageTracker?.addChildRemoteIds(magazines, item)
    }
}
