/*
 * Updates the help preference's summary to the fragment's edition name each time a content guide
 * holder is emitted; the holder's contents are not read.
 */
package app.settings

import flipboard.service.ContentGuideHolder
import flipboard.model.ConfigContentGuide
import flipboard.preference.PreferenceWithContextualHelp
import io.reactivex.rxjava3.functions.Consumer

internal class ConfigGuideConsumer(
    private val help: PreferenceWithContextualHelp,
    private val fragment: SettingsFragment,
) : Consumer<ContentGuideHolder> {
    override fun accept(it: ContentGuideHolder) {
        help.summary = fragment.getEditionName()
    }
}
