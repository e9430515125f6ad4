/*
 * Shows one switch per magazine handed in through fragment arguments, sorted by title, and records
 * the switches turned off. onMagazineToggled keeps unsubscribedMagazineIds current. onStop then
 * publishes that list as a fragment result and asks the injected magazineRepository to update
 * subscriptions in a coroutine. sentUnsubscribedIds carries the last sent list from one stop to
 * the next, so ids switched back on can be told apart.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.ads2.UiHelper
import app.magazine.DataSource
import com.flipboard.data.models.Magazine
import flipboard.core.R
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Lists the magazines passed in arguments as switches, all on; the ones turned off are
 * unsubscribed when the screen stops, and the ones turned back on after that are subscribed again.
 */
class MagazineSubscriptionFragment: HiltPreferenceFragment() {

    @Inject
    lateinit var magazineRepository: DataSource

    /**
     * Ids currently switched off, in toggle order; this is the list sent as the fragment result.
     */
    private val unsubscribedMagazineIds = mutableListOf<String>()
    /** The ids unsubscribed at the last stop; those switched back on since are subscribed again. */
    private var sentUnsubscribedIds = listOf<String>()
    private var showEmptyMessage = false

    // A magazine switched off is collected for unsubscribing; switching it back on removes it again
    private fun onMagazineToggled(magazine: Magazine, preference: Preference, newValue: Any?): Boolean {
        if (newValue == false) {
            unsubscribedMagazineIds.add(magazine.remoteid)
        } else {
            unsubscribedMagazineIds.remove(magazine.remoteid)
        }
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // A missing or differently typed argument becomes an empty array, which sets
        // showEmptyMessage and returns before any switch is built.
        val magazines = (arguments?.get("extra_data_subscribed_magazines") as? Array<Magazine>) ?: emptyArray()
        if (magazines.isEmpty()) {
            showEmptyMessage = true
            return
        }
        if (magazines.size > 1) {
            // sortWith sorts the array in place.
            magazines.sortWith(MagazineNameComparator())
        }

        for (magazine in magazines) {
            val magazineSubscriptionItem = SwitchPreferenceCompat(context).apply {
                title = magazine.title
                // Every switch starts on; only changes from that state reach onMagazineToggled.
                isChecked = true
                isIconSpaceReserved = false
                setOnPreferenceChangeListener { preference, newValue -> onMagazineToggled(magazine, preference, newValue) }
            }
            screen.addPreference(magazineSubscriptionItem)
        }
        preferenceScreen = screen
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (showEmptyMessage) {
            view?.let {
                UiHelper.showSnackbarText(it, getString(R.string.push_notification_settings_magazines_no_subscriptions_message), 5_000)
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStop() {
        // The result is set at every stop, even when the list is empty.
        val resultData = Bundle().apply { putStringArray("response_data_subscribed_magazines", unsubscribedMagazineIds.toTypedArray()) }
        setFragmentResult("response_key_subscribed_magazines", resultData)
        val unsubscribedIds = unsubscribedMagazineIds.toList()
        // Example: a first stop with a and b off sends false for [a, b]. If a is then switched
        // back on, the next stop sends true for [a] and false for [b].
        val resubscribedIds = sentUnsubscribedIds - unsubscribedIds
        if (unsubscribedIds.isNotEmpty() || resubscribedIds.isNotEmpty()) {
            // The coroutine runs in the activity's lifecycleScope, not the fragment's.
            activity?.lifecycleScope?.launch {
                magazineRepository.setUnsubscribedMagazines(true, resubscribedIds)
                magazineRepository.setUnsubscribedMagazines(false, unsubscribedIds)
            }
        }
        // Stored even when nothing was sent, so the next stop compares against this stop's list.
        sentUnsubscribedIds = unsubscribedIds
        super.onStop()
    }

    class MagazineNameComparator: Comparator<Magazine> {
        /**
         * compareValues orders titles in plain string order, with a null title first, so "Zoo"
         * sorts before "apple".
         */
        override fun compare(first: Magazine, second: Magazine): Int = compareValues(first.title, second.title)
    }
}
