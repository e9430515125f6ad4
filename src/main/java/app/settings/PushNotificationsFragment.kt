/*
 * Shows push notification switches, grouped by server config, and saves any changed states when
 * the fragment is destroyed. Each switch writes into the user's subscriptionStates map and submits
 * a usage event. settingsChanged decides whether onDestroy saves. When the feature flag is on, the
 * content group also gets a magazine link row. That row starts disabled with a loading summary.
 * updateMagazineLinkPreference enables it after the subscribed magazines load, and again after a
 * fragment result removes some of them. The fetch is launched from init, but its body waits until
 * the lifecycle reaches STARTED, and by then the preference screen has been created.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.flipboard.data.models.Magazine
import app.magazine.DataSource
import flipboard.core.AppResources
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ads2.UiHelper

class PushNotificationsFragment : HiltPreferenceFragmentAlt() {

    @Inject
    lateinit var magazineRepository: DataSource

    /**
     * Filled by the fetch and shrunk by fragment results. Its current contents are passed as
     * extras when the link row is tapped.
     */
    private val subscribedMagazines = mutableListOf<Magazine>()
    /**
     * This is read once at construction. If it is null, the safe calls skip recording toggles, and
     * the null map is what gets saved.
     */
    private val subscriptionStates = FlipboardManager.instance.user.subscriptionStates
    /**
     * Set by any toggle and never reset, so one toggle is enough to cause a single save in
     * onDestroy.
     */
    private var settingsChanged = false

    init {
        fetchMagazineSubscriptions()
    }

    private fun addMagazineLinkPreference(context: Context, category: PreferenceCategory) {
        // When the flag is off, no link row exists, so updateMagazineLinkPreference finds nothing
        // and does nothing.
        if (FeatureSettingsFragment.isVenetiaSubscriptionsEnabled) {
            val prefs = Preference(context).apply {
                setTitle(AppResources.string.push_notification_settings_magazines_label)
                setSummary(AppResources.string.loading)
                // Stays disabled until updateMagazineLinkPreference runs, so the user cannot tap
                // it while the magazines are loading.
                isEnabled = false
                isIconSpaceReserved = false
                setKey("pref_key_magazine_page_link")
            }
            category.addPreference(prefs)
        }
    }

    private fun addSettingsCategory(context: PreferenceScreen, title: Int, groupSettings: List<String>?) {
        // A null or empty group adds no category. For the content group, that also means no
        // magazine link row.
        if (groupSettings.isNullOrEmpty()) return

        val category = PreferenceCategory(context.context).apply {
            setTitle(title)
            isIconSpaceReserved = false
        }
        context.addPreference(category)

        groupSettings.forEach { setting ->
            val pref = SwitchPreferenceCompat(context.context).apply {
                setTitle(FlipboardManager.instance.getDynamicString(setting))
                // A setting missing from the map starts unchecked.
                setChecked(subscriptionStates?.get(setting) ?: false)
                // The switch flips before the click listener runs, so isChecked already holds the
                // new state here.
                setOnPreferenceClickListener { onSubscriptionToggled(setting, this, it) }
                isIconSpaceReserved = false
            }
            category.addPreference(pref)
        }

        // Only the content group gets the link row, and it is placed after that group's switches.
        if (title == AppResources.string.push_notification_settings_group_title_content) {
            addMagazineLinkPreference(context.context, category)
        }
    }

    private fun onSubscriptionToggled(setting: String, preference: SwitchPreferenceCompat, clicked: Preference): Boolean {
        subscriptionStates?.put(setting, preference.isChecked)
        settingsChanged = true
        // The event type comes from the visible title; for example, "Breaking News" becomes
        // "breaking_news".
        UsageEvent.create(
            if (preference.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
            UsageEvent.EventCategory.push_message
        ).set(
            UsageEvent.CommonEventData.type,
            preference.title.toString().lowercase().replace(" ", "_")
        ).submit()
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // A null grouped config leaves the screen empty.
        ConfigManager.getConfig().pushNotificationSettingsGrouped?.let { settings ->
            addSettingsCategory(
                screen,
                AppResources.string.push_notification_settings_group_title_content,
                settings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )
            addSettingsCategory(
                screen,
                AppResources.string.push_notification_settings_group_title_social,
                settings.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }

        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        ).set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.notification_settings
        ).submit()

        listenForSubscriptionResponse()
    }

    private fun fetchMagazineSubscriptions() {
        if (!FeatureSettingsFragment.isVenetiaSubscriptionsEnabled) return
        lifecycleScope.launch {
            whenStarted {
                val subscribed = magazineRepository.fetchSubscribedMagazines()
                // Clearing before adding keeps a repeated fetch from duplicating entries; a null
                // or empty result leaves the list empty.
                subscribedMagazines.clear()
                if (!subscribed.isNullOrEmpty()) {
                    subscribedMagazines.addAll(subscribed)
                }
                // Preferences are view state, so the row is updated on the main dispatcher.
                withContext(Dispatchers.Main) {
                    updateMagazineLinkPreference()
                }
            }
        }
    }

    private fun listenForSubscriptionResponse() {
        setFragmentResultListener("response_key_subscribed_magazines") { key, bundle ->
            onMagazineSubscriptionResponse(key, bundle)
        }
    }

    private fun onMagazineSubscriptionResponse(key: String, bundle: Bundle?) {
        // The key is checked again even though the listener is registered for this key only.
        if (key == "response_key_subscribed_magazines") {
            val updatedList = bundle?.getStringArray("response_data_subscribed_magazines") ?: emptyArray()
            // Removes every magazine whose remoteid appears in the returned array. For example,
            // [a, b, c] with [b] becomes [a, c]. A missing bundle or array removes nothing.
            subscribedMagazines.removeIf { magazine ->
                updatedList.firstOrNull { it == magazine.remoteid } != null
            }
            updateMagazineLinkPreference()
        }
    }

    private fun updateMagazineLinkPreference() {
        val prefs = preferenceScreen.findPreference<Preference>("pref_key_magazine_page_link")
        prefs?.apply {
            // The row is enabled whatever the count, so the empty case can still respond to taps.
            isEnabled = true
            if (subscribedMagazines.isNotEmpty()) {
                // Setting the fragment class and extras makes a tap open
                // MagazineSubscriptionFragment with the current array.
                fragment = MagazineSubscriptionFragment::class.java.name
                extras.putSerializable(
                    "extra_data_subscribed_magazines",
                    subscribedMagazines.toTypedArray()
                )
                setSummary(
                    getString(
                        AppResources.string.push_notification_settings_magazines_summary,
                        subscribedMagazines.size
                    )
                )
            } else {
                setSummary(getString(AppResources.string.push_notification_settings_magazines_summary, 0))
                // With no subscriptions, a tap shows a message for 3000 ms instead of navigating
                // anywhere.
                setOnPreferenceClickListener {
                    UiHelper.showSnackbarText(
                        view,
                        getString(AppResources.string.push_notification_settings_magazines_no_subscriptions_message),
                        3000
                    )
                    true
                }
            }
        }
    }

    override fun onDestroy() {
        // States are saved once on destroy, and only if at least one switch was toggled.
        if (settingsChanged) {
            FlipboardManager.instance.user.saveSubscriptionStates(subscriptionStates)
        }
        super.onDestroy()
    }

    companion object {
        /** The test of [FilterPredicate]: [function] applied to [obj]. */
        @JvmStatic
        fun testPredicate(function: (Any?) -> Boolean, obj: Any?): Boolean = function(obj)
    }
}
