package flipboard.gui.section.item

/** How a discovery module lays out its items: a sideways carousel or a grid. */
enum class DiscoModStyle {
    CAROUSEL,
    GRID
}
