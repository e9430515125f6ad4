/*
 * Base view for discovery modules. bind stores the item and section, then calls the subclass's
 * bindContent to draw them. getItem reads a lateinit field, so calling it before the first bind
 * throws.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.gui.Activatable

abstract class DiscoveryModuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), AdItemHost, Activatable {

    // Tracking
    var sectionViewUsageTracker: SectionUsageTracker? = null

    // Data
    protected lateinit var feedItem: FeedItem
    protected var section: Section? = null

    /**
     * Called from bind after feedItem and section are set, so implementations can read both.
     */
    abstract fun bindContent()

    override fun setTopMargin(topMargin: Int): Boolean = false

    /**
     * Does nothing beyond echoing the requested state back.
     */
    override fun setActive(value: Boolean): Boolean {
        return value
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section
        bindContent()
    }

    override fun allowsPrefetch(): Boolean = false

}
