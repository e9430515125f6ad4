/*
 * Where navigation goes: either a single feed item or a whole section.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

sealed class NavTarget {
    class ItemNavTarget(val item: FeedItem): NavTarget()
    class SectionNavTarget(val section: Section): NavTarget()

}
