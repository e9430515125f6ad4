package app.settings

import common.Optional
import flipboard.model.ConfigContentGuide
import flipboard.preference.PreferenceWithContextualHelp
import io.reactivex.rxjava3.functions.Consumer

/**
 * Ignores the delivered guide and reads the edition name back from the fragment, so it only
 * triggers a refresh of the help text.
 */
internal class ConfigGuideConsumer(
    private val help: PreferenceWithContextualHelp,
    private val fragment: SettingsFragment,
) : Consumer<Optional<ConfigContentGuide>> {
    override fun accept(it: Optional<ConfigContentGuide>) {
        help.J0(fragment.getEditionName())
    }
}
