/*
 * Builds a debug screen where each row clears the stored state behind one education prompt or
 * hint. Five rows remove keys from SettingsPreferences or mark a UserCommentSeenStore entry as
 * unseen. Of those, the first two give no feedback and the other three show a Snackbar. The last
 * row writes a new privacy policy prompt time and offers an app restart.
 */
package app.settings

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.UserCommentSeenStore
import com.google.android.material.snackbar.Snackbar
import flipboard.service.SettingsPreferences
import onboarding.OnboardingManager

class ResetEduFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        val readerVisitedReset = Preference(ctx).apply {
            setTitle("Reset Reader View Edu state")
            // The KTX edit block uses apply() by default, so the removal is written
            // asynchronously, and later reads of the key fall back to their defaults.
            setOnPreferenceClickListener { pref ->
                SettingsPreferences.getSettingsPreferences().edit {
                    // This row and the next give no visual confirmation; only the later rows show
                    // a Snackbar or dialog.
                    remove("reader_view_visited")
                }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(readerVisitedReset)

        val resetPaywallIndicatorHint = Preference(ctx).apply {
            setTitle("Reset Paywall Indicator hint state")
            setOnPreferenceClickListener { pref ->
                SettingsPreferences.getSettingsPreferences().edit {
                    remove("pref_key_auto_show_paywall_indicator_hint")
                }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(resetPaywallIndicatorHint)

        val resetViewHistoryEdu = Preference(ctx).apply {
            setTitle("Reset View History EDU")
            setOnPreferenceClickListener { pref ->
                val sp = SettingsPreferences.getSettingsPreferences()
                sp.edit {
                    // Both keys are removed in one edit, so they are cleared together in a single
                    // apply.
                    remove(VIEW_HISTORY_EDU_SEEN_KEY)
                    remove(VIEW_HISTORY_HOME_EDU_SEEN_KEY)
                }
                // When the fragment has no view, the state is still cleared but no Snackbar
                // appears.
                view?.let { Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(resetViewHistoryEdu)

        val resetPersonalizeFeedEdu = Preference(ctx).apply {
            setTitle("Reset Personalize EDU")
            // Passing false marks this entry as not seen instead of removing a key as the rows
            // above do.
            setOnPreferenceClickListener { pref ->
                UserCommentSeenStore.setHasSeen("personalize_for_you", false)
                view?.let { Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show() }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(resetPersonalizeFeedEdu)

        val resetSearchMoreTopicsPrompt = Preference(ctx).apply {
            setTitle("Reset Search more Topics prompt")
            setOnPreferenceClickListener { pref ->
                UserCommentSeenStore.setHasSeen("search_more_topics_tooltip", false)
                view?.let { Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show() }
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(resetSearchMoreTopicsPrompt)

        val resetPrivacyPolicyUpdatedState = Preference(ctx).apply {
            setTitle("Reset Privacy Policy Updated prompt")
            // The time is set to 0L, then the dialog notes that the prompt only appears on a cold
            // launch, where Close App restarts at once.
            setOnPreferenceClickListener { pref ->
                OnboardingManager.setPrivacyPolicyPromptTime(0L)
                AppRestarter.showRestartDialog(
                    ctx,
                    title = "Privacy Policy Updated prompt state cleared",
                    messageOverride = "Prompt only appears on cold launch"
                )
                true
            }
            isIconSpaceReserved = false
        }
        screen.addPreference(resetPrivacyPolicyUpdatedState)

        setPreferenceScreen(screen)
    }

    /**
     * These names must match the keys the view history education code reads, or the reset above
     * removes nothing it checks.
     */
    private companion object {
        private const val VIEW_HISTORY_EDU_SEEN_KEY = "view_history_edu_seen"
        private const val VIEW_HISTORY_HOME_EDU_SEEN_KEY = "view_history_home_edu_seen"
    }
}
