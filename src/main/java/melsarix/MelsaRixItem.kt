/*
 * A closed set of grid cells, each fixing its view type in its constructor so an adapter can
 * switch on viewType.
 */
package melsarix

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * A cell of the profile's magazine grid (MelsaRixController). viewType picks the cell: 0 a header
 * row over the full width, 1 a magazine tile, 2 a board tile, 3 the smart magazines promo row.
 */
sealed class MelsaRixItem(val viewType: Int) {
    class HeaderItem(val title: String) : MelsaRixItem(0)

    class MagazineItem(val magazine: Magazine) : MelsaRixItem(1)

    /**
     * section and board both return tocSection itself, with no copy or lookup.
     */
    class BoardItem(val tocSection: TocSection) : MelsaRixItem(2) {
        /** The board's section entry (the same TocSection). */
        val section: TocSection
            get() = tocSection

        val board: TocSection
            get() = tocSection
    }

    /**
     * This cell carries no data; its view type alone selects the promo row.
     */
    class SmartMagazinesPromo : MelsaRixItem(3)
}
