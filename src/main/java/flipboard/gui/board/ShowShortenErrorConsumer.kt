package flipboard.gui.board

import app.feed.text.UiUtils
import cd.e_2
import flipboard.core.R

internal class ShowShortenErrorConsumer(private val presenter: BoardCustomizePresenter) : e_2<Throwable> {

    override fun accept(it: Throwable) {
        // Any shortening error shows the same toast; the error details are not shown.
        UiUtils.showShortToastRes(presenter.activity, R.string.compose_url_shorten_error)
    }
}
