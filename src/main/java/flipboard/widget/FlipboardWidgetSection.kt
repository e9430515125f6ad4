/*
 * Wraps one widget's Section together with the items the widget can show. The list is rebuilt only
 * when loadPrimaryItems is called, so it stays as it was between loads even if the section's items
 * change.
 */
package flipboard.widget

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The section that one home-screen widget shows, with the items that the widget steps through
 * with its previous and next buttons.
 */
class FlipboardWidgetSection(val section: Section) {

    /** The section's items flattened out of their groups, keeping those a widget can show. */
    var primaryWidgetItems: List<FeedItem> = emptyList()
        private set

    /** Flattens the section's loaded items into [primaryWidgetItems]. */
    fun loadPrimaryItems() {
        // Works on a copy of the section's items and expands groups one level deep, treating a
        // null child list as none. The first occurrence of each id is kept. Example: [A, group(B,
        // A), C with blank title] becomes [A, B].
        primaryWidgetItems = section.items.toList()
            .flatMap { item -> if (item.isGroup) item.items.orEmpty() else listOf(item) }
            .filter { isWidgetItem(it) }
            .distinctBy { it.id }
    }

    /**
     * Items with a null id are dropped here, so distinctBy never groups null ids together.
     */
    private fun isWidgetItem(item: FeedItem): Boolean {
        // A widget shows a title over the item's image: section covers, sidebars, ads and items
        // without a title have nothing to show there.
        return item.id != null
            && !item.title.isNullOrBlank()
            && !item.isSectionCover
            && !item.isSidebar
            && !item.isNativeAd
            && !item.isMraidAd
            && !item.isVideoAd
            && !item.isPromoted()
    }
}
