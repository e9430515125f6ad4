/*
 * Resolves the Flap base URL from an optional preference override, falling back to the prod
 * default. It also offers a debug picker dialog over that override. The override dialog lists a
 * follow-default entry, saved custom URLs, the built-in URLs and an add-custom entry. Choosing the
 * last entry opens the custom-URL dialog, which saves a valid URL and then reopens the picker so
 * the new entry appears. The caller's callback runs only when the effective base URL actually
 * changes.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ads2.setUpperTitle
import flipboard.core.R
import app.feed.text.PreferenceDelegates
import app.feed.text.UiUtils
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.math.lazyDelegate

object FlapBaseUrlSettings {
    /**
     * linkedSetOf keeps insertion order, so the built-in URLs appear in the dialog in this order.
     */
    private val defaultBaseUrls = linkedSetOf("https://prod.feeds.example", "https://dev.feeds.example", "https://staging.feeds.example")

    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: "https://prod.feeds.example"

    /**
     * Null means no override, so baseUrl returns the prod default.
     */
    private var baseUrlOverride: String? by lazyDelegate { with(PreferenceDelegates) { SettingsPreferences.getSettingsPreferences().stringPref("pref_key_flap_base_url_override") } }

    private var baseUrlCustomOverrides: Set<String>? by lazyDelegate { with(PreferenceDelegates) { SettingsPreferences.getSettingsPreferences().stringSetPref("pref_key_flap_base_url_custom_overrides_set") } }

    fun showOverrideDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // A LinkedHashSet drops duplicates while keeping order. Index 0 is always follow-default
        // and the last index is always add-custom.
        val baseUrls = LinkedHashSet<String>()
        baseUrls.add("(Follow app default):\nhttps://prod.feeds.example")
        baseUrlCustomOverrides?.let { baseUrls.addAll(it) }
        baseUrls.addAll(defaultBaseUrls)
        baseUrls.add("(Add custom URL…)")

        val baseUrlsArray = baseUrls.toTypedArray()

        // indexOf gives -1 when the stored override is not in the list, so no item starts checked.
        var selectedItem = if (baseUrlOverride != null) {
            baseUrlsArray.indexOf(baseUrlOverride)
        } else {
            0
        }

        MaterialAlertDialogBuilder(context)
                .setUpperTitle("Override Flap base URL")
                .setSingleChoiceItems(baseUrlsArray, selectedItem) { dialog, which ->
                    selectedItem = which

                    // Tapping the add-custom entry leaves this dialog at once without saving, and
                    // hands off to the custom-URL dialog.
                    if (which == baseUrlsArray.lastIndex) {
                        dialog.dismiss()
                        showCustomUrlDialog(context, onBaseUrlChanged)
                    }
                }
                .setPositiveButton(R.string.done_button) { dialog, which ->
                    val existingBaseUrl = baseUrl
                    // Index 0 clears the override. Explicitly picking prod instead stores it as an
                    // override, yet baseUrl stays the same.
                    baseUrlOverride = if (selectedItem == 0) {
                        null
                    } else {
                        baseUrlsArray.getOrNull(selectedItem)
                    }
                    // Compares effective URLs, not selections. For example, with no override,
                    // choosing staging turns prod into staging and fires the callback, while
                    // choosing prod fires nothing.
                    if (existingBaseUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton("Reset") { dialog, which ->
                    baseUrlCustomOverrides = null
                    // Reset also forgets every saved custom URL. The callback runs only if an
                    // override was actually in effect.
                    val existingBaseUrl = baseUrl
                    baseUrlOverride = null
                    if (existingBaseUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                }
                .show()
    }

    private fun showCustomUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val layoutView = View.inflate(context, R.layout.dialog_edit_text, null)
        val editText: EditText = layoutView.findViewById(R.id.dialog_edit_text_input)
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        editText.setText("https://" + ".feeds.example", TextView.BufferType.EDITABLE)
        editText.setSelection("https://".length)
        val alertDialog = MaterialAlertDialogBuilder(context)
                .setUpperTitle("Enter custom Flap base URL")
                .setView(layoutView)
                .setPositiveButton(R.string.add_button) { dialog, which ->
                    val baseUrl = editText.text.toString().trim()
                    // toHttpUrlOrNull returns null for text that is not a valid http or https URL,
                    // so nothing is saved.
                    if (baseUrl.toHttpUrlOrNull() == null) {
                        UiUtils.showLongToast(context, "Custom Flap base URL is invalid!")
                    } else if (baseUrl !in defaultBaseUrls) {
                        // The preference set is copied before the add, and the whole set is then
                        // written back.
                        val customOverrides = baseUrlCustomOverrides?.toMutableSet() ?: LinkedHashSet()
                        customOverrides.add(baseUrl)
                        baseUrlCustomOverrides = customOverrides
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setOnDismissListener {
                    // The picker reopens on any dismissal: after add, cancel, or back.
                    showOverrideDialog(context, onBaseUrlChanged)
                }.create()
        // Shows the soft keyboard immediately, so the user can type without tapping the field.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        alertDialog.show()
        editText.requestFocus()
    }
}
