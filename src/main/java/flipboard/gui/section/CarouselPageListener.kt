/*
 * Contract for telling a carousel page whether it is currently the active page.
 */
package flipboard.gui.section

interface CarouselPageListener {
    fun setCarouselPageActive(pageActive: Boolean)
}
