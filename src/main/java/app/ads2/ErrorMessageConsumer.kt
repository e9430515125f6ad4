/*
 * Turns any Throwable into a user-facing message and passes it to onError. The throwable's content
 * is ignored: the text depends only on whether the network manager reports a connection.
 */
package app.ads2

import flipboard.core.AppResources
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Consumer

internal class ErrorMessageConsumer(private val onError: (String) -> Unit) : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        // Connected gives the "try again later" text; offline gives the offline login message.
        val message = if (FlipboardManager.instance.networkManager.isConnected()) {
            FlipboardManager.instance.context.getString(AppResources.string.please_try_again_later)
        } else {
            FlipboardManager.instance.context.getString(AppResources.string.fl_account_login_failed_offline_message)
        }
        onError(message)
    }
}
