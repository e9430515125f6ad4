package app.customtabs.coreactions

import app.customtabs.CustomTabsManager
import app.settings.ItemDisplayModeSettingsFragment

/**
 * Whether articles open in the browser's Custom Tabs (with the core actions of [CoreActionsHelper]
 * on its toolbar) and which browser provides them.
 */
object CustomTabsCoreActions {

    /** True when articles open in a Custom Tab (Settings > Item display, with a browser's session connected). */
    fun isEnabled(): Boolean = ItemDisplayModeSettingsFragment.isEnabled()

    /** The package of the browser whose Custom Tabs are used, or "unknown" while none is connected. */
    fun getProviderName(): String = CustomTabsManager.providerPackageName ?: "unknown"
}
