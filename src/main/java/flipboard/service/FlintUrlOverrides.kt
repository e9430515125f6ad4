/*
 * Stores Flint debug overrides in settings preferences and supplies dialogs to edit them: an ad
 * override, an order override, a chosen base URL and a user-built set of extra base URLs. baseUrl
 * resolves the effective host and falls back to defaultBaseUrl when no override is stored. The ad
 * and order dialogs share one pattern: seed an edit field, then save on Confirm or clear on
 * Remove, and run the caller's callback. The base URL flow loops: the chooser lists the default,
 * custom and built-in URLs, and picking the add-custom item opens an input dialog whose dismissal
 * reopens the chooser.
 */
package flipboard.service

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import app.feed.text.PreferenceDelegates
import app.feed.text.UiUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R
import app.ads2.setUpperTitle
import app.math.Lazy
import util.emptyToNull

object FlintUrlOverrides {
    @JvmStatic
    val defaultBaseUrl = "https://ad.service.example"
    /**
     * Insertion-ordered built-in URLs. They fill the chooser after any custom URLs, and
     * addCustomBaseUrl refuses to store a copy of one of them.
     */
    private val defaultBaseUrls = linkedSetOf(
        defaultBaseUrl,
        "https://ad-beta.service.example"
    )

    var adOverride: String? by Lazy.of { adOverridePreference() }
    var orderOverride: String? by Lazy.of { orderOverridePreference() }
    /**
     * Holds the text of the chooser option the user confirmed, or null for the app default.
     */
    private var baseUrlOverride: String? by Lazy.of { baseUrlOverridePreference() }
    private var baseUrlCustomOverrides: Set<String>? by Lazy.of { baseUrlCustomOverridesPreference() }

    private fun adOverridePreference(): PreferenceDelegates.PreferenceDelegate<String?> {
        return with(PreferenceDelegates) { settingsPreferences.stringPref("ad_override") }
    }

    private fun baseUrlCustomOverridesPreference(): PreferenceDelegates.PreferenceDelegate<Set<String>?> {
        return with(PreferenceDelegates) {
            settingsPreferences.stringSetPref("pref_key_flint_base_url_custom_overrides_set")
        }
    }

    private fun baseUrlOverridePreference(): PreferenceDelegates.PreferenceDelegate<String?> {
        return with(PreferenceDelegates) { settingsPreferences.stringPref("pref_key_flint_base_url_override") }
    }

    private fun orderOverridePreference(): PreferenceDelegates.PreferenceDelegate<String?> {
        return with(PreferenceDelegates) { settingsPreferences.stringPref("order_override") }
    }

    @JvmStatic
    val baseUrl: String get() = baseUrlOverride ?: defaultBaseUrl

    private fun saveAdOverride(
        input: EditText,
        onAdOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Uses the same trim, emptyToNull and change check as the other save helpers; the callback
        // fires only when the stored ad override differs.
        val adOverride = input.text.toString().trim().emptyToNull()
        if (this.adOverride != adOverride) {
            this.adOverride = adOverride
            onAdOverrideChanged.invoke()
        }
    }

    private fun clearAdOverride(
        onAdOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Runs the callback even when there was no override to clear.
        adOverride = null
        onAdOverrideChanged.invoke()
    }

    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        // Seeding the field with the current value and selecting it all lets typing replace it.
        // Cancel has no listener and only closes the dialog.
        input.setText(adOverride)
        input.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter ad override")
            .setView(view)
            .setPositiveButton(
                R.string.confirm_button
            ) { dialogInterface, i ->
                saveAdOverride(input, onAdOverrideChanged, dialogInterface, i)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { dialogInterface, i ->
                clearAdOverride(onAdOverrideChanged, dialogInterface, i)
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    private fun addCustomBaseUrl(
        input: EditText,
        context: Context,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        val baseUrl = input.text.toString().trim()
        if (baseUrl.toHttpUrlOrNull() == null) {
            UiUtils.showLongToast(context, "Custom Flint base URL is invalid!")
            return
        }
        // A URL equal to a built-in is skipped without notice, since the chooser lists built-ins
        // anyway. A new custom URL is only added as an option; it does not become the override
        // until it is picked and Done is pressed.
        if (!defaultBaseUrls.contains(baseUrl)) {
            // Builds a new set from the stored one, so the preference delegate is assigned a fresh
            // Set.
            baseUrlCustomOverrides = (baseUrlCustomOverrides?.toMutableSet() ?: mutableSetOf()).apply {
                add(baseUrl)
            }
        }
    }

    private fun onBaseUrlDialogDismiss(
        context: Context,
        onBaseUrlChanged: () -> Unit,
        dialogInterface: DialogInterface
    ) {
        // Reopening the chooser on every dismissal (Add, Cancel or back) returns the user to the
        // list. The list then includes the URL just added, because the button handler runs before
        // the dismissal.
        showBaseUrlChooser(context, onBaseUrlChanged)
    }

    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        input.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        input.setText(StringBuilder()
            .append("https://")
            .append(".service.example").toString(), TextView.BufferType.EDITABLE)
        // Place the cursor right after "https://"
        input.setSelection(8)
        // Unlike the other dialogs this one has a dismiss listener, so any way of closing it leads
        // back to the chooser.
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter custom Flint base URL")
            .setView(view)
            .setPositiveButton(
                R.string.add_button
            ) { dialogInterface, i -> addCustomBaseUrl(input, context, dialogInterface, i) }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener { dialogInterface ->
                onBaseUrlDialogDismiss(context, onBaseUrlChanged, dialogInterface)
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    fun showBaseUrlChooser(context: Context, onBaseUrlChanged: () -> Unit) {
        // Option order is fixed: index 0 means follow the default, then come the custom URLs, then
        // the built-ins, and the last index is the add-custom action. The LinkedHashSet drops
        // repeats while keeping this order.
        val baseUrls = LinkedHashSet<String>().apply {
            add("(Follow app default):\n$defaultBaseUrl")
            baseUrlCustomOverrides?.let { this += it }
            this += defaultBaseUrls
            add("(Add custom URL…)")
        }
        val options = baseUrls.toTypedArray()
        // With no custom URLs the options are [default label, ad URL, ad-beta URL, add action], so
        // a stored ad-beta override gives index 2. An override not among the options gives -1, so
        // no item starts checked.
        var selectedIndex = if (baseUrlOverride != null) options.indexOf(baseUrlOverride) else 0
        MaterialAlertDialogBuilder(context)
            .setUpperTitle("Override Flint base URL")
            .setSingleChoiceItems(options, selectedIndex) { dialog, i ->
                selectedIndex = i
                // Only the last item acts at once. Other picks just move selectedIndex until Done
                // is pressed.
                if (i == options.lastIndex) {
                    dialog.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(R.string.done_button) { dialog, which ->
                val previousBaseUrl = baseUrl
                // Index 0 maps to null, and any other index stores that option's text. Picking
                // index 1, the default URL itself, stores it explicitly, but the effective baseUrl
                // is unchanged, so no callback runs. With nothing checked (-1), getOrNull yields
                // null and the override is cleared.
                baseUrlOverride = if (selectedIndex == 0) null else options.getOrNull(selectedIndex)
                if (previousBaseUrl != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") {dialog, which ->
                baseUrlCustomOverrides = null
                // Reset drops every custom URL and the override. The callback runs only if the
                // effective URL was not already the default.
                val previousBaseUrl = baseUrl
                baseUrlOverride = null
                if (previousBaseUrl != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun saveOrderOverride(
        input: EditText,
        onOrderOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Uses the same trim, emptyToNull and change check as saveAdOverride, applied to the order
        // override.
        val orderOverride = input.text.toString().trim().emptyToNull()
        if (this.orderOverride != orderOverride) {
            this.orderOverride = orderOverride
            onOrderOverrideChanged()
        }
    }

    private fun clearOrderOverride(
        onOrderOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Always runs the callback, even if no order override was stored.
        orderOverride = null
        onOrderOverrideChanged()
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        // This only hints at a numeric keyboard; the text is stored as a string without being
        // parsed.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        input.setText(orderOverride)
        input.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter order override")
            .setView(view)
            .setPositiveButton(
                R.string.confirm_button
            ) { dialogInterface, i ->
                saveOrderOverride(input, onOrderOverrideChanged, dialogInterface, i)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { dialogInterface, i ->
                clearOrderOverride(onOrderOverrideChanged, dialogInterface, i)
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }
}
