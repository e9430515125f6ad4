/*
 * Sealed sidebar rows: a title holding titleRes, or a section with a favorite flag.
 */
package flipboard.gui.board

import flipboard.service.Section

public sealed class SidebarItem {
    public class TitleItem(val titleRes: Int) : SidebarItem()
    public class SectionToggleItem(val section: Section, val isFavorite: Boolean) : SidebarItem()
}
