package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdUnitOverrides

/**
 * Debug picker for the GAM ad unit id that ad requests use instead of the section's. It lists "no
 * override" and the custom ids added so far, checks the one in use, and adds new ids through the
 * custom-id dialog. Choosing a row writes the override; AdSettingsFragment's preference listener
 * then refreshes the picker row's summary.
 */
class AdUnitIdOverrideFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
        buildChoices()
    }

    /** Rebuilds the rows from the stored ids, so an id added or chosen shows at once. */
    private fun buildChoices() {
        val ctx = requireContext()
        val screen: PreferenceScreen = preferenceScreen
        screen.removeAll()
        val category = PreferenceCategory(ctx).apply {
            setTitle("GAM Ad Unit ID Override")
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        category.addPreference(createChoice(ctx, "(No override)", null, null))
        // Sorted so the list keeps its order between visits; the stored set has none.
        AdUnitOverrides.unitIdCustomOverrides.orEmpty().sorted().forEach { unitId ->
            category.addPreference(createChoice(ctx, unitId, unitId, "Custom"))
        }

        val addCustom = Preference(ctx).apply {
            setTitle("Add custom unit ID")
            setOnPreferenceClickListener {
                AdUnitOverrides.showCustomUnitIdDialog(ctx) { buildChoices() }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(addCustom)
    }

    /** A row that makes [unitId] (null for none) the override, under the name [name], when chosen. */
    private fun createChoice(ctx: Context, title: String, unitId: String?, name: String?): Preference {
        return CheckBoxPreference(ctx).apply {
            isPersistent = false
            setTitle(title)
            isSingleLineTitle = false
            isChecked = AdUnitOverrides.unitIdOverride == unitId
            // The row's own check state is not stored; the override is, and the rebuild shows it.
            setOnPreferenceChangeListener { _, _ ->
                AdUnitOverrides.unitIdOverrideName = name
                AdUnitOverrides.unitIdOverride = unitId
                buildChoices()
                false
            }
            isIconSpaceReserved = false
        }
    }
}
