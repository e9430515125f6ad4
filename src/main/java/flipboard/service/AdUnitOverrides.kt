/*
 * Keeps ad-unit debug overrides in settings preferences and offers dialogs to edit them: an ad
 * unit id with a display name, a pre-roll unit id, a set of custom unit ids and an FLCPM value.
 * Each var reads and writes through a string or string-set preference delegate obtained via
 * Lazy.of, so an assignment is persisted. Each show…Dialog inflates the shared edit-text layout,
 * seeds it from the current value, and routes its buttons to a private save, clear or add helper.
 * Those helpers write the preference and then run the caller's callback, so the caller can refresh
 * whatever depends on the value.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import app.feed.text.PreferenceDelegates
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R
import app.ads2.setUpperTitle
import app.math.Lazy
import util.emptyToNull
import util.takeIfNotEmpty

object AdUnitOverrides {
    /**
     * Nothing in this object assigns unitIdOverride or unitIdOverrideName. Here they are only
     * read, by unitIdSummary and getUnitIdOverride2.
     */
    var unitIdOverride: String? by Lazy.of { unitIdOverridePreference() }
    var unitIdOverrideName: String? by Lazy.of { unitIdOverrideNamePreference() }
    var prerollUnitIdOverride: String? by Lazy.of { prerollUnitIdOverridePreference() }
    /**
     * The whole set is reassigned on each change (see addCustomUnitId) rather than mutated in
     * place.
     */
    var unitIdCustomOverrides: Set<String>? by Lazy.of { unitIdCustomOverridesPreference() }
    var flcpmOverride: String? by Lazy.of { flcpmOverridePreference() }

    /** [flcpmOverride], under the name the video ad code reads. */
    val flcpmOverride2: String?
        get() = flcpmOverride

    /** [prerollUnitIdOverride], under the name the video ad code reads. */
    val prerollUnitIdOverride2: String?
        get() = prerollUnitIdOverride

    /** The ad unit id that ad requests use instead of the section's, null when none is set. */
    fun getUnitIdOverride2(): String? = unitIdOverride

    /**
     * Changing a key string in these helpers makes the property read a different preference entry
     * from the one already saved.
     */
    private fun unitIdCustomOverridesPreference(): PreferenceDelegates.PreferenceDelegate<Set<String>?> {
        return with(PreferenceDelegates) {
            settingsPreferences.stringSetPref("pref_key_gam_unit_id_custom_overrides_set")
        }
    }


    private fun unitIdOverrideNamePreference(): PreferenceDelegates.PreferenceDelegate<String?> {
        return with(PreferenceDelegates) { settingsPreferences.stringPref("pref_key_gam_unit_id_override_name") }
    }

    private fun unitIdOverridePreference(): PreferenceDelegates.PreferenceDelegate<String?> {
        return with(PreferenceDelegates) { settingsPreferences.stringPref("pref_key_gam_unit_id_override") }
    }


    private fun flcpmOverridePreference(): PreferenceDelegates.PreferenceDelegate<String?> {
        return with(PreferenceDelegates) { settingsPreferences.stringPref("pref_key_flcpm_override") }
    }

    private fun prerollUnitIdOverridePreference(): PreferenceDelegates.PreferenceDelegate<String?> {
        return with(PreferenceDelegates) {
            settingsPreferences.stringPref(
                "pref_key_preroll_ad_unit_id_override"
            )
        }
    }

    private fun saveFlcpmOverride(
        input: EditText,
        onFlcpmOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Trimming first means input such as "  250 " is stored as "250", and whitespace-only
        // input reaches emptyToNull as an empty string.
        val flcpmOverride = input.text.toString().trim().emptyToNull()
        // The callback fires only when the stored value actually changes, so confirming an
        // unchanged value does nothing.
        if (this.flcpmOverride != flcpmOverride) {
            this.flcpmOverride = flcpmOverride
            onFlcpmOverrideChanged.invoke()
        }
    }

    private fun clearFlcpmOverride(
        onFlcpmOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Unlike the save path, clearing always runs the callback, even when the override was
        // already null.
        this.flcpmOverride = null
        onFlcpmOverrideChanged.invoke()
    }


    private fun savePrerollAdOverride(
        input: EditText,
        onPrerollAdOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Uses the same trim, emptyToNull and change check as saveFlcpmOverride, applied to the
        // pre-roll unit id.
        val prerollUnitId = input.text.toString().trim().emptyToNull()
        if (prerollUnitIdOverride != prerollUnitId) {
            prerollUnitIdOverride = prerollUnitId
            onPrerollAdOverrideChanged.invoke()
        }
    }

    private fun clearPrerollAdOverride(
        onPrerollAdOverrideChanged: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        prerollUnitIdOverride = null
        onPrerollAdOverrideChanged.invoke()
    }

    fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val view =
            View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        // Seeding the field with the current value and selecting it all lets one keystroke replace
        // it; a null value leaves the field empty.
        input.setText(prerollUnitIdOverride)
        input.selectAll()
        // Confirm saves and Remove clears. Cancel has no listener, so it only closes the dialog.
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter pre-roll ad override")
            .setView(view)
            .setPositiveButton(
                R.string.confirm_button
            ) { dialogInterface, i ->
                savePrerollAdOverride(input, onPrerollAdOverrideChanged, dialogInterface, i)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { dialogInterface, i ->
                clearPrerollAdOverride(onPrerollAdOverrideChanged, dialogInterface, i)
            }
            .create()
        // The soft keyboard is requested on the window before show() so it opens with the dialog.
        // Focus is requested after show().
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    val unitIdSummary: String
        get() {
            // Example: name "Sports" and id "/1234/sports" give "Sports\n/1234/sports", and an id
            // alone gives just the id. When both are null the list is empty and the "(No
            // override)" fallback is used.
            return listOfNotNull(unitIdOverrideName, unitIdOverride).takeIfNotEmpty()?.joinToString("\n") ?: "(No override)"
        }

    private fun addCustomUnitId(
        input: EditText,
        onCustomUnitIdAdded: () -> Unit,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        // Every space is removed, not only the outer ones, so " /1234/ my unit " becomes
        // "/1234/myunit".
        val unitId = input.text.toString().trim().replace(" ", "")
        // Copies the stored set, or starts an empty one, so the delegate is assigned a new Set
        // instead of a mutated stored one.
        val unitIds = unitIdCustomOverrides?.toMutableSet() ?: mutableSetOf()
        // A duplicate id leaves the set untouched and skips the callback.
        if(unitIds.contains(unitId).not()) {
            unitIds.add(unitId)
            unitIdCustomOverrides = unitIds
            onCustomUnitIdAdded()
        }
    }

    fun showCustomUnitIdDialog(context: Context, onCustomUnitIdAdded: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        // The placeholder is seeded as editable text with the cursor at its end, so the user types
        // the rest of the path after the trailing slash.
        input.setText("/YOUR_NETWORK_CODE/", TextView.BufferType.EDITABLE)
        input.setSelection(input.text.length)
        // Add passes the raw field text to addCustomUnitId; Cancel only closes the dialog.
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter custom GAM unit ID")
            .setView(view)
            .setPositiveButton(
                R.string.add_button
            ) { dialogInterface, i -> addCustomUnitId(input, onCustomUnitIdAdded, dialogInterface, i) }
            .setNegativeButton(R.string.cancel_button, null)
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val view =
            View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        // setRawInputType asks for a numeric keyboard but does not restrict which characters the
        // field accepts.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        input.setText(flcpmOverride)
        input.selectAll()
        val dialog = MaterialAlertDialogBuilder(context)
            .setUpperTitle("Enter FLCPM override")
            .setView(view)
            .setPositiveButton(
                R.string.confirm_button
            ) { dialogInterface, i ->
                saveFlcpmOverride(input, onFlcpmOverrideChanged, dialogInterface, i)
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { dialogInterface, i ->
                clearFlcpmOverride(onFlcpmOverrideChanged, dialogInterface, i)
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        input.requestFocus()
    }
}
