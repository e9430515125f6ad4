/*
 * Passes sidebar groups to the guide to be added into a held item list, then returns that same
 * list object.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Function
import flipboard.model.SidebarGroup

internal class SidebarGroupsMapper(private val guide: SectionContentGuide, private val items: MutableList<ViewTypedItem>?) :
    Function<List<SidebarGroup>, List<ViewTypedItem>> {
    override fun apply(sidebarGroups: List<SidebarGroup>): List<ViewTypedItem> {
        // A null list throws NullPointerException here, so this mapper must be built with a
        // non-null list.
        guide.addSidebarItems(items!!, sidebarGroups)
        return items
    }

}
