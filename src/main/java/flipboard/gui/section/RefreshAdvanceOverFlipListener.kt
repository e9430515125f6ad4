/*
 * Over-flip handler for a pull-to-refresh page: on a release past 90% it requests a section update
 * and moves forward one page when the paginator has another page.
 */
package flipboard.gui.section

import flipboard.flip.FlipView
import flipboard.service.FeedUpdater

class RefreshAdvanceOverFlipListener internal constructor(private val page: PullToRefreshPage, private val presenter: SectionPresenter) : FlipView.OverFlipListener {
    override fun onOverFlipRelease(lastOverFlipAmount: Float) {
        if (lastOverFlipAmount > 0.9f) { // only advance when we're at least 90% down
            // The update is requested even when there is no next page to flip to.
            FeedUpdater.updateSection(presenter.section, false)
            if (presenter.paginator.hasNextPage()) {
                presenter.flipView.setCurrentPage(presenter.flipView.currentPageIndex + 1, true)
            }
        }
    }

    override fun onOverFlip(overFlipAmount: Float) {
        // Keeps the page's will-refresh state in step with the 0.9 threshold used on release.
        page.setWillRefresh(overFlipAmount > 0.9f)
    }

}
