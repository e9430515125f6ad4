/*
 * Gates the feature only on whether the current user is logged in, checked again on every call.
 */
package features

import flipboard.service.FlipboardManager

/**
 * Whether magazine update notifications can be offered: they are subscriptions of the signed-in
 * account, kept on the server.
 */
object NotificationFeature {

    @JvmStatic
    fun isEnabled(): Boolean = FlipboardManager.instance.user.isLoggedIn()
}
