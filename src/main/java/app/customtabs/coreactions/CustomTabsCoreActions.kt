package app.customtabs.coreactions

import app.customtabs.CustomTabsManager

/**
 * Whether articles open in the browser's Custom Tabs (with the core actions of [CoreActionsHelper]
 * on its toolbar) and which browser provides them.
 */
object CustomTabsCoreActions {

    /** True once a Custom Tabs session with a browser is connected. */
    fun isEnabled(): Boolean = CustomTabsManager.session != null

    /** The package of the browser whose Custom Tabs are used, or "unknown" while none is connected. */
    fun getProviderName(): String = CustomTabsManager.providerPackageName ?: "unknown"
}
