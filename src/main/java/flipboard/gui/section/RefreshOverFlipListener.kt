package flipboard.gui.section

import flipboard.flip.FlipView
import flipboard.service.FeedUpdater

class RefreshOverFlipListener internal constructor(private val page: PullToRefreshPage, private val presenter: SectionPresenter) : FlipView.OverFlipListener {
    /**
     * Uses the same 0.9 threshold as onOverFlip, so the refresh happens exactly when the page
     * showed it would.
     */
    override fun onOverFlipRelease(lastOverFlipAmount: Float) {
        if (lastOverFlipAmount > 0.9f) { // only refresh when we're at least 90% down
            FeedUpdater.refreshSection(presenter.section, false, false)
        }
    }

    /**
     * Updates the page indicator on every drag step, before release decides anything.
     */
    override fun onOverFlip(overFlipAmount: Float) {
        page.setWillRefresh(overFlipAmount > 0.9f) // only refresh when we're at least 90% down
    }

}
