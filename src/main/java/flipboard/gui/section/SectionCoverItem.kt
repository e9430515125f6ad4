/*
 * Wraps a prebuilt cover ViewGroup as an AdItemHost. It returns that view, holds no feed item,
 * ignores binding, is non-interactive and contains no offset.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.item.AdItemHost
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionCoverItem(private val sectionCover: ViewGroup) : AdItemHost {
    override fun getItem(): Nothing? = null
    override fun getView(): View = sectionCover

    override fun bindItem(parentSection: Section?, section: Section, item: FeedItem) = Unit
    override fun isInteractive() = false
    override fun containsOffset(offset: Int) = false
}
