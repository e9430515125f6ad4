/*
 * Gives the Mastodon fragments one shared injected FlipboardManager field, which
 * MastodonFragmentInjector sets.
 */
package mastodon.ui

import androidx.fragment.app.Fragment
import flipboard.service.FlipboardManager
import javax.inject.Inject

/**
 * Base of the fragments that connect a Mastodon account; the app's graph injects the manager
 * (see MastodonFragmentInjector).
 */
abstract class MastodonFragment : Fragment() {
    /**
     * Because the field is lateinit, reading it before injection throws.
     */
    @Inject
    lateinit var flipboardManager: FlipboardManager
}
