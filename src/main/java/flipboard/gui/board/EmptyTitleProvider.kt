/*
 * Supplies a SlidingTitleLayout title provider with zero pages; every per-position query answers
 * false, null or an empty title.
 */
package flipboard.gui.board

import flipboard.model.Image

class EmptyTitleProvider internal constructor() : SlidingTitleLayout.TitleProvider {
    override fun getPageCount(): Int = 0

    override fun hasBadge(position: Int): Boolean = false

    override fun getPrimaryImage(position: Int): Image? = null

    override fun getSecondaryImage(position: Int): Image? = null

    override fun getPageTitle(position: Int): String = ""

    override fun isDismissable(position: Int): Boolean = false
}
