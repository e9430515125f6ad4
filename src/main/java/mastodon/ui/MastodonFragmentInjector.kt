/*
 * A static setter, callable from Java, for MastodonFragment's manager field.
 */
package mastodon.ui

import flipboard.service.FlipboardManager

/**
 * Sets the injected fields of a [MastodonFragment].
 */
object MastodonFragmentInjector {
    @JvmStatic
    fun injectFlipboardManager(instance: MastodonFragment, flipboardManager: FlipboardManager) {
        instance.flipboardManager = flipboardManager
    }
}
