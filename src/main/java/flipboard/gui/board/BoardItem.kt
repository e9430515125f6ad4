/*
 * Defines the closed set of carousel pages, a creator entry or a section page, each holding a
 * mutable index.
 */
package flipboard.gui.board

import flipboard.service.Section
import ads.reporting.ScrollToTopHandler

public sealed class CarouselPage(var index: Int) {
    public class CreatorItem(index: Int) : CarouselPage(index) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    public class SectionCarouselPage(index: Int, val section: Section) : CarouselPage(index) {
        /**
         * Starts null and is assigned from outside.
         */
        var page: ScrollToTopHandler? = null

        override fun toString(): String {
            return section.displayTitle + " : " + section.identifier
        }
    }
}
