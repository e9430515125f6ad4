/*
 * Adds two calls to the plain-view pager adapter that leave tearing down and rebuilding a
 * FlipView's pages to the view itself.
 */
package pager

import flipboard.flip.FlipView

/**
 * The adapter of a [FlipView]'s pages. Besides the [ViewPagerAdapter] calls it can take every
 * page out of the view and build them again, which the view does after a long animated jump.
 */
abstract class FlipPagerAdapter : ViewPagerAdapter() {

    /** Destroys every page this adapter made in [view]. */
    fun detachView(view: FlipView) {
        view.destroyItems()
    }

    /** Builds the pages around [view]'s current page. */
    fun attachView(view: FlipView) {
        // Meant to follow detachView, so the pages are built anew around the current one.
        view.populate()
    }
}
