/*
 * Turns any error from a stream into the same short toast on the given activity, ignoring the
 * throwable's type and message.
 */
package flipboard.service

import app.feed.text.showShortToastRes
import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/**
 * Shows a generic error toast for any error.
 */
class ErrorToastConsumer(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        showShortToastRes(activity, R.string.something_wrong_error_message)
    }
}
