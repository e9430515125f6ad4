/*
 * Keeps the onboarding state as an int in settings preferences, defaulting to -1 when unset,
 * through a lazily created preference delegate. Values 0 and 3 count as onboarding. clearState
 * deletes the key directly from preferences.
 */
package app.ads2

import androidx.core.content.edit
import app.feed.text.PreferenceDelegates.intPref
import app.math.LazyDelegates
import flipboard.service.SettingsPreferences

object OnboardingState {

    /**
     * Java sees this property as getState2 and updateState, which leaves the name setState for the
     * explicit method below.
     */
    @JvmStatic
    @get:JvmName("getState2")
    @set:JvmName("updateState")
    var state: Int by LazyDelegates.lazyIntPref(::getStatePref)

    @JvmStatic
    fun setState(state: Int) {
        this.state = state
    }

    val isInOnboardingState : Boolean
        get() {
            val current = state
            // For example, the unset default -1 gives false, as does any state other than 0 or 3.
            return current == 0 || current == 3
        }

    /** The same as [isInOnboardingState]. */
    val isNewUserState: Boolean
        get() = isInOnboardingState

    private fun getStatePref() = SettingsPreferences.getSettingsPreferences().intPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", -1)

    fun clearState() {
        SettingsPreferences.getSettingsPreferences().edit {
            remove("flipboard.app.PREF_KEY_ONBOARDING_STATE")
        }
    }
}
