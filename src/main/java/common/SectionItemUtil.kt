/*
 * Answers one question about an item within its section.
 */
package common

import flipboard.model.FeedItem
import flipboard.service.Section

/** Helpers about an item as it sits in a section. */
object SectionItemUtil {

    /**
     * The id under which [item] can be taken out of [section]: only magazines (and groups, which
     * are magazines people post into) have items that can be removed, and only items with an id;
     * null otherwise.
     */
    @JvmStatic
    fun getRemovableItemId(section: Section, item: FeedItem): String? {
        // The item itself is not checked: with a magazine target its id is returned as is, null
        // when the item has none.
        if (section.meta.magazineTarget == null) {
            return null
        }
        return item.id
    }
}
