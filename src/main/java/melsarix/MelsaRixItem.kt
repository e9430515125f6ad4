package melsarix

import flipboard.model.Magazine
import flipboard.model.TocSection

/**
 * One cell of a profile's magazine grid. [viewType] picks the cell's view: a full-width header
 * (0), a magazine tile (1), a board tile (2), or the full-width smart magazines promo (3).
 */
sealed class MelsaRixItem(val viewType: Int) {

    /** A title over the tiles that follow it. */
    class HeaderItem(val title: String) : MelsaRixItem(0)

    class MagazineItem(val magazine: Magazine) : MelsaRixItem(1)

    /** A board (a smart magazine); [board] and [section] are the same [tocSection]. */
    class BoardItem(val tocSection: TocSection) : MelsaRixItem(2) {
        val board: TocSection
            get() = tocSection
        val section: TocSection
            get() = tocSection
    }

    /** Stands in for the boards, offering custom feeds instead. */
    class SmartMagazinesPromo : MelsaRixItem(3)
}
