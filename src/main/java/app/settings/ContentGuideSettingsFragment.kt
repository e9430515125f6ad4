/*
 * Builds a screen of radio rows from ContentGuideRepository's editions and checks the one that
 * matches the current edition. The click handlers share one local, selectedPref, which tracks the
 * checked row so that a click can uncheck the previous row. A new pick then goes through
 * selectEdition, which updates the repository before it loads the guide.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.math.applySchedulers
import app.rx.ApiSubscriber
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideRepository

/**
 * The edition of the content guide (the regional choice of topics and sources): one radio button
 * per edition. Picking one makes it the current edition, stores its locale and language, and
 * loads that edition's guide, which tells the content guide's listeners.
 */
class ContentGuideSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        val current = ContentGuideRepository.getCurrentEdition()
        var selectedPref: CheckBoxPreference? = null

        for (edition in ContentGuideRepository.getEditions()) {
            val pref = RadioButtonPreference(ctx).apply {
                title = edition.displayName
                isPersistent = false
                // A row is checked if it is the current edition object, or if it has the same
                // locale as the current edition. When several rows match, selectedPref keeps the
                // last one.
                setChecked(edition === current || current != null && edition.locale == current.locale)
                if (isChecked) {
                    selectedPref = this
                }
                setOnPreferenceClickListener { _ ->
                    if (selectedPref != this) {
                        selectedPref?.setChecked(false)
                        selectedPref = this
                        selectEdition(edition)
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            screen.addPreference(pref)
        }
        preferenceScreen = screen
    }

    private fun selectEdition(edition: ConfigEdition) {
        // This clears the currentEdition flag on every other edition, so only the picked one is
        // marked.
        ContentGuideRepository.getEditions().forEach { it.currentEdition = it === edition }
        edition.locale?.let { ContentGuideRepository.setContentGuideLocale(it) }
        edition.language?.let { ContentGuideRepository.setContentGuideLanguage(it) }
        ContentGuideRepository.setCurrentEdition(edition)
        // The load starts only after the locale, the language and the current edition are stored.
        ContentGuideRepository.loadContentGuide().applySchedulers().subscribe(ApiSubscriber())
    }
}
