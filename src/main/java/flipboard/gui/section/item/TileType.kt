/*
 * Keep the constants in this order: each ordinal is the attribute's value.
 */
package flipboard.gui.section.item

/**
 * The tile shape of a discovery-module carousel, in the order of the `tileType` attribute's
 * values (standard_square = 0, tall = 1).
 */
enum class TileType {
    STANDARD_SQUARE,
    TALL
}
