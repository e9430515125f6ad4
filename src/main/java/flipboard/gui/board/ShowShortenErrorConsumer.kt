/*
 * Shows a short toast with the URL-shorten error message on the presenter's activity for any
 * error, ignoring the error itself.
 */
package flipboard.gui.board

import app.feed.text.UiUtils
import io.reactivex.rxjava3.functions.Consumer
import flipboard.core.R

internal class ShowShortenErrorConsumer(private val presenter: BoardCustomizePresenter) : Consumer<Throwable> {

    override fun accept(error: Throwable) {
        UiUtils.showShortToastRes(presenter.activity, R.string.compose_url_shorten_error)
    }
}
