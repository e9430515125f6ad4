package app.ads2

import flipboard.service.FlipboardManager

/**
 * The kind of account the user has right now.
 */
object AccountState {
    /** No Flipboard account yet: the user reads anonymously. */
    fun isAnonymous(): Boolean = FlipboardManager.instance.user.isAnonymous
}
