/*
 * Keeps a developer-chosen locale override in the settings preferences and applies it to contexts.
 * The override string lives under "locale_override". applyLocaleOverride first records the system
 * locale, then reads the override, makes it the JVM default and returns a context reconfigured to
 * it. showLocaleDialog and showCustomLocaleDialog write the override through
 * currentLocaleOverride. They call the caller's callback only when the value changes, and leave it
 * to the caller to reapply the override.
 */
package app.di

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.ads2.setUpperTitle
import app.feed.text.PreferenceDelegates
import app.feed.text.UiUtils
import app.math.Lazy
import app.math.nullIfBlank
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.service.SettingsPreferences
import java.util.Locale

/**
 * Lets a developer override the app locale with a locale stored in the settings preferences.
 */
object LocaleOverrideManager {
    /**
     * currentLocaleOverride reads and writes the "locale_override" setting through the delegate
     * that createOverrideDelegate builds, wrapped in Lazy.
     */
    private val overrideDelegate = Lazy { createOverrideDelegate() }
    var currentLocaleOverride: String? by overrideDelegate

    // Locales offered in the override dialog
    private val localeNames = arrayOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    )

    /**
     * Holds the string form of Locale.US until applyLocaleOverride records the real system locale.
     */
    var systemLocaleTag: String = Locale.US.toString()
        private set

    /**
     * A set override wins over the saved system locale.
     */
    @JvmStatic
    val currentLocaleTag: String get() = currentLocaleOverride ?: systemLocaleTag

    private fun createOverrideDelegate() =
        PreferenceDelegates.preferenceNonFinal(SettingsPreferences.getSettingsPrefs(), "locale_override")

    /**
     * Checks the JVM default locale, which applyLocaleOverride replaces whenever an override is
     * stored.
     */
    @JvmStatic
    val isEnglishLocale: Boolean get() = Locale.getDefault().language == Locale.ENGLISH.language

    /**
     * @return the stored locale override, or null if none is set
     */
    private fun readLocaleOverride(settingsSharedPrefs: SharedPreferences): Locale? {
        // Reads the same key that currentLocaleOverride is bound to, but from whichever
        // preferences the caller passes.
        val localeName = settingsSharedPrefs.getString("locale_override", null)
        localeName?.split("_")?.let {
            // "fr_CA" gives language fr and region CA, while "fr" alone gives an empty region. Any
            // segments after the second are ignored.
            return Locale(it[0], it.getOrElse(1) { "" })
        }

        return null
    }

    /**
     * Applies the currently-defined locale to a context that will then be used for any resource access
     */
    @JvmStatic
    fun applyLocaleOverride(context: Context, sharedPreferences: SharedPreferences, saveSystemLocale: Boolean = true): Context {
        // Save the system locale before applying the locale override
        if (saveSystemLocale) {
            // When saveSystemLocale is false, the tag saved earlier is kept.
            systemLocaleTag = UiUtils.getLocaleCompat(context.resources.configuration).toString()
        }

        // Retrieve locale, set it as the JVM default, and update the context's configuration
        return readLocaleOverride(sharedPreferences)?.let { locale ->
            Locale.setDefault(locale)
            // The configuration is copied, so the passed context's own configuration stays
            // unchanged. With no override, the same context comes back and the JVM default is not
            // touched.
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            context.createConfigurationContext(config)
        } ?: context
    }

    fun showLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val currentLocaleOverride = currentLocaleOverride

        // Options run in this order: the follow-system entry, the current override if it is not
        // one of localeNames, localeNames, then the custom entry. Listing an unlisted override
        // keeps it selectable and preselected.
        val options = mutableListOf("(Follow system locale)").also { list ->
            currentLocaleOverride?.let {
                if (!localeNames.contains(it)) {
                    list.add(it)
                }
            }
            list.addAll(localeNames)
            list.add("(Add custom…)")
        }
        // Example: an override "xx_YY" that is not in localeNames is inserted at index 1, so
        // indexOf returns 1. With no override, the follow-system entry at index 0 is preselected.
        val preselectedIndex = if (currentLocaleOverride != null) options.indexOf(currentLocaleOverride) else 0

        AlertDialogBuilder(context)
            .setUpperTitle("Locale Override")
            .setSingleChoiceItems(options.toTypedArray(), preselectedIndex) { dialog, which ->
                onLocaleOptionSelected(options, context, onLocaleOverrideChanged, dialog, which)
            }
            .show()
    }

    private fun onLocaleOptionSelected(
        options: MutableList<String>,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        // which indexes the same options list the dialog was built from, so the chosen label maps
        // back to an action by its text.
        when (val option = options[which]) {
            "(Add custom…)" -> showCustomLocaleDialog(context, onLocaleOverrideChanged)
            "(Follow system locale)" -> if (currentLocaleOverride != null) {
                // The override is cleared, and the callback fired, only when an override was set;
                // picking the follow-system entry with none set does nothing.
                currentLocaleOverride = null
                onLocaleOverrideChanged()
            }
            else -> if (currentLocaleOverride != option) {
                currentLocaleOverride = option
                onLocaleOverrideChanged()
            }
        }
        // The list closes in every case, including right after the custom-entry dialog has been
        // opened.
        dialog.dismiss()
    }

    private fun showCustomLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        @SuppressLint("InflateParams")
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val inputView = view.findViewById<EditText>(R.id.dialog_edit_text_input)

        AlertDialogBuilder(context)
            .setUpperTitle("Enter custom locale override")
            .setView(view)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                val inputText = inputView.text.toString().trim().nullIfBlank()?.let {
                    // A locale without a region gets its language as the region, e.g. "jp" becomes "jp_JP"
                    val segments = it.split("_")
                    if (segments.size == 1) {
                        val segment0 = segments[0]
                        "${segment0}_${segment0.uppercase()}"
                    } else {
                        it
                    }
                }

                // Blank input reopens the list rather than clearing the override, and so does the
                // cancel button. Input equal to the current override is ignored without calling
                // back.
                if (inputText == null) {
                    showLocaleDialog(context, onLocaleOverrideChanged)
                } else if (currentLocaleOverride != inputText) {
                    currentLocaleOverride = inputText
                    onLocaleOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button) { _, _ ->
                showLocaleDialog(context, onLocaleOverrideChanged)
            }
            .create().apply {
                // Asks for the soft keyboard to show with the dialog, and the text field gets
                // focus once the dialog is shown.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            }
            .show()
         .also { inputView.requestFocus() }

    }
}
