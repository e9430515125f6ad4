package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

/**
 * An item view that shows a section's pagebox: a sidebar group whose render hints pick the
 * layout (list, grid or a single call to action).
 */
public interface PageboxView extends ChildViewHolder {

    /** Shows the given pagebox group; its render hints say how. */
    void setPagebox(SidebarGroup pagebox);
}
