/*
 * Two fixed layout choices, plus a second name that resolves to the same enum.
 */
package flipboard.gui.section.item

/** How a discovery module lays out its child items: a sideways carousel, or a grid. */
enum class DiscoModStyle {
    CAROUSEL,
    GRID
}

/** The discovery-module style under the name the page builder uses. */
typealias FeedDiscoModStyle = DiscoModStyle
