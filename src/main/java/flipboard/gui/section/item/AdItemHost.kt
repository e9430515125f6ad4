package flipboard.gui.section.item

/** The item cell of a section page, under the name that the page builder and ad views use. */
typealias AdItemHost = ChildViewHolder
