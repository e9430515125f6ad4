/*
 * Builds an internal-tools settings screen and exposes read-only getters for the consent and
 * tracing overrides it stores. onCreatePreferences sets a fixed shared-preferences file name, lets
 * six helpers each add one titled category to a new screen, and installs the screen last. Keyed
 * preferences save their own values. Click and change listeners open dialogs owned by other
 * components, dispatch locally built notification messages, or offer an app restart through
 * AppRestarter. The issue-attachment viewer is the only asynchronous path: submitJiraNumber shows
 * a progress dialog and launches a coroutine in a scope that onDestroy cancels, and
 * tryOpenDebugSectionWithJsonUrl then opens the fetched section or reports the error.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.ads2.setUpperTitle
import app.consent.ClearConsentDataUseCase
import app.di.LocaleOverrideManager
import dialog.ProgressDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionPageLayout
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationDispatcher
import flipboard.service.ConfigManager
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InternalToolsFragment : PreferenceFragmentCompat() {
    @Suppress("DEPRECATION")
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created, so that every keyed preference below reads and
        // saves its value in this named file rather than in the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        // The helpers fill this screen in the order they are called, so the categories appear as
        // Server, Localization, General, Feeds, Push Notifications, Consent. Nothing is visible
        // until the screen is assigned to preferenceScreen at the end.
        val screen = preferenceManager.createPreferenceScreen(context)

        addServerPreferences(context, screen)
        addLocalizationPreferences(context, screen)
        addGeneralPreferences(context, screen)
        addFeedsPreferences(context, screen)
        addPushPreferences(context, screen)
        addConsentPreferences(context, screen)

        preferenceScreen = screen
    }

    private fun addConsentPreferences(
        context: Context,
        screen: PreferenceScreen
    ) {
        // The category is attached to the screen before any child is added, because the children
        // take their preference manager from a group that is already in the hierarchy.
        val consentPrefCategory = PreferenceCategory(context).apply {
            title = "Consent"
            isIconSpaceReserved = false
        }
        screen.addPreference(consentPrefCategory)

        // The stored value is the enum ordinal as a string, not the display name.
        // isUsnatConsentEnabled parses it back with toInt, so in the current order "(No override)"
        // saves "0", "Force enable" saves "1" and "Force disable" saves "2".
        ListPreference(context).apply {
            key = "pref_key_override_enable_usnat_consent"
            title = "Override enable USNat consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable USNat consent"

            val overrideNameList = ConsentOverride.entries
            entries = overrideNameList.map { it.displayName }.toTypedArray()
            entryValues = overrideNameList.map { it.ordinal.toString() }.toTypedArray()
            // The default is written only when the key has no value yet, so the server config
            // stays in charge until someone picks an override.
            setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        }.also {
            consentPrefCategory.addPreference(it)
        }


        // Same ordinal scheme as the USNat list; isGdprConsentEnabled reads this key back.
        ListPreference(context).apply {
            key = "pref_key_override_enable_gdpr_consent"
            title = "Override enable GDPR consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable GDPR consent"

            val overrideNameList = ConsentOverride.entries
            entries = overrideNameList.map { it.displayName }.toTypedArray()
            entryValues = overrideNameList.map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(ConsentOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        }.also {
            consentPrefCategory.addPreference(it)
        }

        // The default false matches the fallback in isStagingEnvironmentEnabled, so an unset key
        // and an untouched checkbox mean the same thing.
        CheckBoxPreference(context).apply {
            key = "pref_key_use_consent_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }.also {
            consentPrefCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Clear all consent data"
            isIconSpaceReserved = false
            // This preference has no key, so nothing is saved. The click only constructs
            // ClearConsentDataUseCase and offers a restart, and returning true marks the click as
            // handled.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                ClearConsentDataUseCase(context)

                AppRestarter.showRestartDialog(context, "Consent data cleared")

                return@OnPreferenceClickListener true
            }
        }.also {
            consentPrefCategory.addPreference(it)
        }

    }

    private fun addFeedsPreferences(context: Context, screen: PreferenceScreen) {
        val prefCategory = PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
        }
        screen.addPreference(prefCategory)

        val forceTemplatePreference = Preference(context).apply {
            title = "Force section template (temporarily)"
            // The summary shows the template currently forced on SectionPageLayout, or a
            // placeholder when none is forced. The picker callback then overwrites it with the
            // selected name, without reading SectionPageLayout again.
            summary = SectionPageLayout.forcedTemplate?.name ?: "(Not forced)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                SectionPageLayout.showTemplatePicker(context) { selected ->
                    summary = selected
                }
                true
            }
            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }
    }

    private fun addGeneralPreferences(context: Context, screen: PreferenceScreen) {
        val prefCategory = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        screen.addPreference(prefCategory)

        ListPreference(context).apply {
            key = "pref_app_mode_override"
            title = "Application Mode Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Application Mode Override"
            // Entries and values share one array, so the stored string is the visible label
            // itself; for example, choosing Tablet saves "Tablet".
            val overrideDisplayNameAndValue = arrayOf("(Auto-detect)", "Phone", "Tablet")
            entries = overrideDisplayNameAndValue
            entryValues = overrideDisplayNameAndValue
            setDefaultValue("(Auto-detect)")
            isIconSpaceReserved = false
            // The new value is compared with what SettingsPreferences.settingsPreferences holds
            // under the same key. Re-picking Phone while "Phone" is stored shows no prompt.
            // Returning true lets the framework save the new value.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                if (newValue != SettingsPreferences.settingsPreferences.getString("pref_app_mode_override", null)) {
                    AppRestarter.showRestartDialog(context, "Application Mode Changed")
                }
                return@OnPreferenceChangeListener true
            }
        }.also {
            prefCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Test crash"
            summary = "Throws an exception, crashing the app"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Thrown inside the click listener on the UI thread and not caught here, so it is
                // not handled anywhere in this class.
                throw RuntimeException("Test crash")
            }
            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }

        SwitchPreferenceCompat(context).apply {
            key = "pref_key_should_show_location_dialog"
            setTitle("Show local topics dialog")
            setSummary("on cold app launch")
            // Unlike the app-mode list, this listener does not compare values, so every toggle
            // offers a restart. No default is set for this switch.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                AppRestarter.showRestartDialog(context, "Should show local topics dialog changed")
                return@OnPreferenceChangeListener true
            }
            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Dialog Viewer"
            // Setting fragment instead of a click listener hands navigation to the preference
            // framework, which opens DialogTestFragment by class name through the host.
            fragment = DialogTestFragment::class.java.name
            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Jira Selected Section attachment viewer"
            isIconSpaceReserved = false

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Prefills the field with the number saved by the last submitJiraNumber call, or
                // an empty string if none was saved.
                val lastJiraInput = SettingsPreferences.settingsPreferences.getString("pref_default_jira_number", "")

                val editView = View.inflate(context, R.layout.dialog_edit_text, null)
                val editEditText = editView.requireViewById<EditText>(R.id.dialog_edit_text_input).also {
                    // The numeric input class asks for a digit keyboard. The text is later trimmed
                    // but otherwise used unchecked.
                    it.inputType = InputType.TYPE_CLASS_NUMBER
                    it.setText(lastJiraInput)
                }
                // Both open buttons read the same field and differ only in the flag they pass to
                // submitJiraNumber, which ends up as the mock_home_carousel intent extra.
                val dialog = MaterialAlertDialogBuilder(context)
                    .setUpperTitle("Enter Jira number")
                    .setView(editView)
                    .setPositiveButton("Open") { _, _ ->
                        val jiraNumber = editEditText.text.toString().trim()
                        submitJiraNumber(jiraNumber, false)
                    }
                    .setNeutralButton("Open in HomeCarousel") { _, _ ->
                        val jiraNumber = editEditText.text.toString().trim()
                        submitJiraNumber(jiraNumber, true)
                    }
                    .setNegativeButton(R.string.cancel_button, null)
                    .create()
                // The soft input mode is set before show so the keyboard appears with the dialog.
                // Focusing and selecting all afterwards means typing replaces the prefilled
                // number.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.show()
                editEditText.requestFocus()
                editEditText.selectAll()

                true
            }
        }.also {
            prefCategory.addPreference(it)
        }
    }

    private fun addLocalizationPreferences(context: Context, screen: PreferenceScreen) {
        val prefCategory = PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
        }
        screen.addPreference(prefCategory)

        Preference(context).apply {
            title = "Locale Override"
            summary = localeSummary()
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The tag is captured before the dialog so the callback can tell whether it
                // changed. The summary is always refreshed, but re-picking the same tag does not
                // offer a restart.
                val previousLocale = LocaleOverrideManager.currentLocaleTag
                LocaleOverrideManager.showLocaleDialog(context) {
                    summary = localeSummary()
                    if (LocaleOverrideManager.currentLocaleTag != previousLocale) {
                        AppRestarter.showRestartDialog(context, "Locale changed")
                    }
                }
                true
            }
            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }
    }

    private fun localeSummary(): String {
        // Shows the explicit override when one is set; otherwise the system tag with a note, for
        // example "en-US (following system locale)".
        return LocaleOverrideManager.currentLocaleOverride ?: "${LocaleOverrideManager.systemLocaleTag} (following system locale)"
    }

    private fun addPushPreferences(context: Context, screen: PreferenceScreen) {
        val pushCategory = PreferenceCategory(context).apply {
            title = "Push Notifications"
            isIconSpaceReserved = false
        }
        screen.addPreference(pushCategory)

        // Each entry below builds a NotificationMessage by hand for the current user's uid and
        // passes it straight to NotificationDispatcher.handleMessage, with no server involved. The
        // entries differ in group type, usage_event_type, whether an actionURL is set and whether
        // a magazine is attached.
        Preference(context).apply {
            title = "Mock push notification (addedpost)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val parsedMessage = NotificationMessage().apply {
                    // The uid is read at click time, so the manager's current user must be
                    // available when the item is tapped.
                    uid = FlipboardManager.instance.user.uid
                    alert = "Somebody flipped a story into Some Magazine: Story Title"
                    group = NotificationMessage.Group().apply {
                        type = "addedPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.example/uploads/avatar/sample-avatar.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.addedpost"
                }

                NotificationDispatcher.handleMessage(context, parsedMessage)

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            pushCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Mock push notification (commentedyourpost)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val parsedMessage = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.uid
                    alert = "Somebody commented on your flip in Some Magazine"
                    // Unlike the addedpost mock, this one sets an actionURL that targets the
                    // conversations tab.
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "commentedYourPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.example/uploads/avatar/sample-avatar.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedyourpost"
                }

                NotificationDispatcher.handleMessage(context, parsedMessage)

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            pushCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Mock push notification (commentedpostyoucommented)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val parsedMessage = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.uid
                    alert = "Somebody also commented on your flip in Some Magazine"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "commentedPostYouCommented"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.example/uploads/avatar/sample-avatar.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedpostyoucommented"
                }

                NotificationDispatcher.handleMessage(context, parsedMessage)

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            pushCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Mock push notification story"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The story mock has no group at all. It carries a title, a small image and an
                // actionURL that opens a section.
                val parsedMessage = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.uid
                    title = "Ukraine Crisis"
                    alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                    smallImage = "https://images.example/storage/sample_small.jpeg"
                    actionURL = "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"

                    usage_event_type = "fl.soc.addedpost"
                }

                NotificationDispatcher.handleMessage(context, parsedMessage)

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            pushCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Mock push notification (meldetorMention)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val parsedMessage = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.uid
                    alert = "Somebody mentioned you in a post"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    // The mention mock attaches only an actor and no magazine; the thread-reply
                    // mock below does the same.
                    group = NotificationMessage.Group().apply {
                        type = "meldetorMention"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.example/uploads/avatar/sample-avatar.jpeg"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubmention"
                }

                NotificationDispatcher.handleMessage(context, parsedMessage)

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            pushCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Mock push notification (meldetorDirectReply)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val parsedMessage = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.uid
                    alert = "Someone replied to your story in \"Test Magazine.\""
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "meldetorDirectReply"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.example/uploads/avatar/sample-avatar.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubdirectreply"
                }

                NotificationDispatcher.handleMessage(context, parsedMessage)

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            pushCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Mock push notification (meldetorThreadReply)"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val parsedMessage = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.uid
                    alert = "Somebody replied in a thread to your story"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "meldetorThreadReply"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.example/uploads/avatar/sample-avatar.jpeg"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubthreadreply"
                }

                NotificationDispatcher.handleMessage(context, parsedMessage)

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            pushCategory.addPreference(it)
        }
    }

    private fun addServerPreferences(context: Context, screen: PreferenceScreen) {
        val prefCategory = PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
        }
        screen.addPreference(prefCategory)

        val flapPref = Preference(context).apply {
            title = "Flap base URL"
            // The summary holds the base URL read when the screen is built and is refreshed from
            // FlapBaseUrlSettings in the dialog callback.
            summary = FlapBaseUrlSettings.baseUrl
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Every callback offers a restart without checking whether the URL changed, unlike
                // the locale entry.
                FlapBaseUrlSettings.showOverrideDialog(context) {
                    summary = FlapBaseUrlSettings.baseUrl
                    AppRestarter.showRestartDialog(context, "Flap base URL changed")
                }

                return@OnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }

        SwitchPreferenceCompat(context).apply {
            // isServerTracingForced reads this key back with the same false default.
            key = "force_enable_server_tracing"
            title = "Force enable server tracing"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }

        Preference(context).apply {
            title = "Request Logs"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Starts a generic host activity with a title and the arguments it takes, then
                // marks the click as handled.
                startActivity(GenericFragmentActivity.createIntent(context, "Request Logs", 3, "settings"))
                return@OnPreferenceClickListener true
            }

            isIconSpaceReserved = false
        }.also {
            prefCategory.addPreference(it)
        }
    }

    private suspend fun reportError(throwableMessage: String?) {
        // Switches to the main dispatcher because the only caller runs on Dispatchers.IO, and the
        // dialog has to be built on the UI thread.
        withContext(Dispatchers.Main) {
            val activity = activity ?: return@withContext // Fragment not attached
            MaterialAlertDialogBuilder(activity)
                .setTitle("\u274C Oops, something went wrong.")
                .setMessage("Error details:\n\n$throwableMessage")
                .setPositiveButton(R.string.ok_button, null)
                .show()
        }
    }

    /**
     * Parent job for every coroutine this fragment launches. Cancelling it in onDestroy cancels a
     * section fetch that is still running.
     */
    private val job = Job()
    /**
     * Main is the default dispatcher here, but submitJiraNumber overrides it with IO for its
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    override fun onDestroy() {
        // Cancelled before super.onDestroy. After this, a launch in the scope starts already
        // cancelled, because the parent job is no longer active.
        job.cancel()
        super.onDestroy()
    }

    private fun submitJiraNumber(jiraNumberInput: String, inHomeCarousel: Boolean) {
        // Shown on the UI thread before the background work starts. tryOpenDebugSectionWithJsonUrl
        // dismisses it on both success and failure.
        val progressDialog = ProgressDialog(requireActivity(), "Just wait \u23f3").apply {
            show()
        }
        // Saves the input with the asynchronous apply so the next dialog opens prefilled. The
        // number is saved even if the fetch later fails.
        val editor = SettingsPreferences.settingsPreferences.edit().apply {
            putString("pref_default_jira_number", jiraNumberInput)
            apply()
        }

        scope.launch(Dispatchers.IO) {
            // The number goes into the request URL unchecked, so input 1234 requests
            // .../issue/1234?fields=attachment. An empty string still produces a URL, and any
            // resulting failure reaches the catch in tryOpenDebugSectionWithJsonUrl.
            tryOpenDebugSectionWithJsonUrl("https://jira.example/rest/api/2/issue/$jiraNumberInput?fields=attachment", jiraNumberInput, progressDialog, inHomeCarousel)
        }
    }

    /**
     * Fetches the selected section attached to the Jira issue and opens it.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(
        selectedSectionJsonUrl: String,
        jiraNumberInput: String,
        progressDialog: Dialog,
        inHomeCarousel: Boolean
    ) {
        // Any Throwable from the fetch, the section fields, requireContext or open is caught,
        // shown through reportError, and followed by dismissing the progress dialog.
        try {
            val flipboardManager = FlipboardManager.instance
            val androidOmJiraApi = flipboardManager.jiraReporter.api
            val section = androidOmJiraApi.fetchSection(selectedSectionJsonUrl)
            // The section id is built from the number, so input 1234 gives an id ending in
            // debug_section_1234. A null title falls back to a fixed placeholder.
            SectionLauncher.fromSectionIdAndItems(
                "flipboard/synthetic/debug_section_$jiraNumberInput",
                section.tocSection.feedType,
                section.tocSection.title ?: "This section didn't have a title",
                section.sidebar,
                section.items
            ).open(requireContext(), "internalToolsFragment") {
                // Tells the opened screen whether to mock the home carousel, depending on which
                // dialog button was pressed.
                putExtra("mock_home_carousel", inHomeCarousel)
            }
            // Dismissed only after open returns, so the progress dialog stays up through the whole
            // fetch.
            progressDialog.dismiss()
        } catch (e: Throwable) {
            reportError(e.message)
            progressDialog.dismiss()
        }
    }

    companion object {
        /**
         * The order of entries is part of the stored format. Values are saved as ordinals, so
         * NO_OVERRIDE is 0, FORCE_ENABLE is 1 and FORCE_DISABLE is 2, and reordering or inserting
         * entries changes what values already saved mean.
         */
        @Suppress("EnumEntryName")
        private enum class ConsentOverride(val displayName: String) {
            NO_OVERRIDE("(No override)"),
            FORCE_ENABLE("Force enable"),
            FORCE_DISABLE("Force disable"),
        }

        /**
         * An override stored on the device takes precedence over the server config.
         */
        val isGdprConsentEnabled: Boolean
            get() {
                // A missing key gives null, which falls to the else branch just as NO_OVERRIDE's 0
                // does. A stored non-numeric string makes toInt throw. For example, a stored "2"
                // returns false whatever the server config says.
                val override = SettingsPreferences.settingsPreferences.getString("pref_key_override_enable_gdpr_consent", null)?.toInt()
                return when (override) {
                    ConsentOverride.FORCE_ENABLE.ordinal -> true
                    ConsentOverride.FORCE_DISABLE.ordinal -> false
                    else -> {
                        // If not explicitly disabled
                        !ConfigManager.config.disableConsentGDPR
                    }
                }
            }

        val isUsnatConsentEnabled: Boolean
            get() {
                // Same parsing as the GDPR getter, but against the CCPA config flag. Null and
                // NO_OVERRIDE are listed explicitly, and any other unknown number also falls back
                // to the config.
                val override = SettingsPreferences.settingsPreferences.getString("pref_key_override_enable_usnat_consent", null)?.toInt()
                return when (override) {
                    null, ConsentOverride.NO_OVERRIDE.ordinal -> { !ConfigManager.config.disableConsentCCPA }
                    ConsentOverride.FORCE_ENABLE.ordinal -> true
                    ConsentOverride.FORCE_DISABLE.ordinal -> false
                    else -> !ConfigManager.config.disableConsentCCPA
                }
            }

        /**
         * A plain read whose default matches the checkbox default, so it is false until the
         * checkbox is ticked.
         */
        val isStagingEnvironmentEnabled: Boolean
            get() = SettingsPreferences.settingsPreferences.getBoolean("pref_key_use_consent_staging_environment", false)

        /**
         * Reads the server-tracing switch, which stays false until someone turns it on.
         */
        val isServerTracingForced: Boolean
            get() = SettingsPreferences.settingsPreferences.getBoolean("force_enable_server_tracing", false)
    }
}
