/*
 * Builds a screen of rows that each open a dialog, so every mix of title, message, buttons and
 * choice list can be looked at. onCreatePreferences adds one row for a validated text-input
 * dialog, then calls addDialogVariants five times. Each call makes nine categories through
 * addDialogCase, one per pairing of no, short or long title with no, short or long message. Each
 * category holds seven rows, one per non-empty set of positive, negative and neutral buttons. A
 * row's click handler picks the button labels and hands everything to showDialog, which builds an
 * ActionSheetBuilder or an AlertDialogBuilder.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.ads2.setUpperTitle
import dialog.AlertDialogBuilder
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import app.dialogs.InputDialogBuilder
import app.feed.text.UiUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R

class DialogTestFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file name is set before any preference is created from this manager, so anything the
        // rows store goes to that named file rather than the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Top category holding only the text-input dialog row; the generated dialog categories
        // follow it on the same screen.
        val category = PreferenceCategory(context).apply {
            title = "Test validate edit text"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        val testEditTextDialog = Preference(context).apply {
            title = "Dialog with edit text"
            setOnPreferenceClickListener {
                // The hard cast throws if the host activity is not the type showInputDialog takes,
                // so this row works only inside such an activity.
                val fragmentActivity = activity as FlipboardActivity
                showInputDialog(fragmentActivity)
                // Returning true marks the click as handled.
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(testEditTextDialog)

        // These make five groups of 63 rows each. The first three are plain dialogs with no
        // choices, a single-choice list and a multi-choice list; the last two use the fragment
        // path with no choices and with a single-choice list. At 9 categories per group, this adds
        // 45 categories and 315 rows after the input row.
        addDialogVariants(context, screen,"No choices", null, null, false)
        addDialogVariants(context, screen,"Single choice", ChoiceOptions.options, null, false)
        addDialogVariants(context, screen,"Multiple choice", null, ChoiceOptions.options, false)
        addDialogVariants(context, screen,"Dialog fragment with no choices", null, null, true)
        addDialogVariants(context, screen,"Dialog fragment with single choices", ChoiceOptions.options, null, true)

        preferenceScreen = screen
    }

    /**
     * Sink for single-choice clicks from the plain dialog; the selected index is not read
     * anywhere.
     */
    private fun ignoreSingleChoice(dialog: DialogInterface, which: Int) {
    }

    /**
     * Sink for multi-choice toggles from the plain dialog; the position and new checked state are
     * dropped.
     */
    private fun ignoreMultiChoice(dialog: DialogInterface, which: Int, isChecked: Boolean) {
    }

    /**
     * Configures the input builder as a non-cancelable dialog with OK and Cancel. It attaches a
     * listener that holds the same builder so it can read its validation state, then shows it
     * under the "edit_dialog" tag.
     */
    private fun showTestDialog(inputDialog: InputDialogBuilder, flipboardActivity: FlipboardActivity) {
        inputDialog.setTitle("This is a test")
        // With cancel turned off, closing is left to the listener: Cancel always dismisses, OK
        // only when the input validates.
        inputDialog.setCancelable(false)

        inputDialog.setPositiveButton(R.string.ok_button)
        inputDialog.setNegativeButton(R.string.cancel_button)

        inputDialog.setDialogListener(DialogTestListener(inputDialog))

        inputDialog.show(flipboardActivity, "edit_dialog")
    }

    /**
     * Button handler for the input dialog; it keeps the builder so onPositive can check the latest
     * validation result.
     */
    class DialogTestListener(private val inputDialog: InputDialogBuilder) : DialogActionListener() {
        override fun onPositive(dialog: DialogFragment) {
            // When validationState is false, OK does nothing and the dialog stays up.
            if (inputDialog.validationState.value) {
                dialog.dismiss()
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        /**
         * Hides the soft keyboard using the dialog's view; a dialog with no view skips this.
         */
        override fun onDismiss(dialog: DialogFragment) {
            dialog.view?.let { UiUtils.hideKeyboard(it) }
        }
    }

    /**
     * Adds nine categories for one choice setup, covering every pairing of no, short or long title
     * with no, short or long message. The heading is appended to each category title, e.g. "Dialog
     * with no title and short message: Single choice".
     */
    private fun addDialogVariants(context: Context, screen: PreferenceScreen, heading: String, singleChoices: Array<String>?, multipleChoices: Array<String>?, useFragment: Boolean) {

        addDialogCase(context, screen,"Dialog with short title and no message: $heading", useFragment,"This title is short", null, singleChoices, multipleChoices)
        addDialogCase(context, screen, "Dialog with short title and short message: $heading", useFragment, "This title is short", "This message is short", singleChoices, multipleChoices)
        // The long messages repeat one sentence fifteen times, three lines of five, to give a long
        // text.
        addDialogCase(
            context, screen, "Dialog with short title and long message: $heading", useFragment, "This title is short",
                "This message is long This message is long This message is long This message is long This message is long " +
                "This message is long This message is long This message is long This message is long This message is long " +
                "This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices
        )

        addDialogCase(context, screen, "Dialog with no title and short message: $heading", useFragment, null, "This message is short", singleChoices, multipleChoices)
        addDialogCase(
            context, screen, "Dialog with no title and long message: $heading", useFragment, null,
                "This message is long This message is long This message is long This message is long This message is long " +
                "This message is long This message is long This message is long This message is long This message is long " +
                "This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices
        )
        addDialogCase(context, screen, "Dialog with no title and no message: $heading", useFragment, null, null, singleChoices, multipleChoices)

        addDialogCase(
            context, screen, "Dialog with long title and short message: $heading", useFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is short", singleChoices, multipleChoices
        )
        addDialogCase(
            context, screen, "Dialog with long title and long message: $heading", useFragment, "This title is long, it's for sure longer than the short title. Including this count",
                "This message is long This message is long This message is long This message is long This message is long " +
                "This message is long This message is long This message is long This message is long This message is long " +
                "This message is long This message is long This message is long This message is long This message is long ", singleChoices, multipleChoices
        )
        addDialogCase(context, screen, "Dialog with long title and no message: $heading", useFragment, "This title is long, it's for sure longer than the short title. Including this count", null, singleChoices, multipleChoices)
    }

    /**
     * Adds one category titled with heading and seven rows under it, one per non-empty set of
     * positive, negative and neutral buttons. Each row's listener captures the same title, message
     * and choice arrays, so the dialog content is fixed when the screen is built.
     */
    private fun addDialogCase(context: Context, screen: PreferenceScreen, heading: String, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        val category = PreferenceCategory(context).apply {
            title = heading
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        // Each listener forwards the clicked Preference as it; the handlers ignore it and only
        // choose the button labels.
        val positiveButton = Preference(context).apply {
            title = "Dialog with positive button"
            setOnPreferenceClickListener { onPositiveClick(context, useFragment, dialogTitle, dialogMessage, singleChoices, multipleChoices, it) }
            isIconSpaceReserved = false
        }
        category.addPreference(positiveButton)

        val negativeButton = Preference(context).apply {
            title = "Dialog with negative button"
            setOnPreferenceClickListener { onNegativeClick(context, useFragment, dialogTitle, dialogMessage, singleChoices, multipleChoices, it) }
            isIconSpaceReserved = false
        }
        category.addPreference(negativeButton)

        val neutralButton = Preference(context).apply {
            title = "Dialog with Neutral button"
            setOnPreferenceClickListener { onNeutralClick(context, useFragment, dialogTitle, dialogMessage, singleChoices, multipleChoices, it) }
            isIconSpaceReserved = false
        }
        category.addPreference(neutralButton)

        val positiveNegative = Preference(context).apply {
            title = "Dialog with positive and negative"
            setOnPreferenceClickListener { onPositiveNegativeClick(context, useFragment, dialogTitle, dialogMessage, singleChoices, multipleChoices, it) }
            isIconSpaceReserved = false
        }
        category.addPreference(positiveNegative)

        val positiveNeutral = Preference(context).apply {
            title = "Dialog with positive and neutral"
            setOnPreferenceClickListener { onPositiveNeutralClick(context, useFragment, dialogTitle, dialogMessage, singleChoices, multipleChoices, it) }
            isIconSpaceReserved = false
        }
        category.addPreference(positiveNeutral)

        val negativeNeutral = Preference(context).apply {
            title = "Dialog with Negative and neutral"
            setOnPreferenceClickListener { onNegativeNeutralClick(context, useFragment, dialogTitle, dialogMessage, singleChoices, multipleChoices, it) }
            isIconSpaceReserved = false
        }
        category.addPreference(negativeNeutral)

        val allButtons = Preference(context).apply {
            title = "Dialog with three buttons"
            setOnPreferenceClickListener { onThreeButtonsClick(context, useFragment, dialogTitle, dialogMessage, singleChoices, multipleChoices, it) }
            isIconSpaceReserved = false
        }
        category.addPreference(allButtons)
    }

    /**
     * Neutral only: null positive and negative labels tell showDialog to leave those buttons out.
     */
    private fun onNeutralClick(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?, it: Preference): Boolean {
        showDialog(context, useFragment, dialogTitle, dialogMessage, null, null, "Neutral", singleChoices, multipleChoices)
        return true
    }

    /**
     * Positive and negative, with the neutral label null.
     */
    private fun onPositiveNegativeClick(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?, it: Preference): Boolean {
        showDialog(context, useFragment, dialogTitle, dialogMessage, "Positive", "Negative", null, singleChoices, multipleChoices)
        return true
    }

    private fun onPositiveNeutralClick(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?, it: Preference): Boolean {
        showDialog(context, useFragment, dialogTitle, dialogMessage, "Positive", null, "Neutral", singleChoices, multipleChoices)
        return true
    }

    /**
     * Negative and neutral, with the positive label null.
     */
    private fun onNegativeNeutralClick(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?, it: Preference): Boolean {
        showDialog(context, useFragment, dialogTitle, dialogMessage, null, "Negative", "Neutral", singleChoices, multipleChoices)
        return true
    }

    private fun onThreeButtonsClick(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?, it: Preference): Boolean {
        showDialog(context, useFragment, dialogTitle, dialogMessage, "Positive", "Negative", "Neutral", singleChoices, multipleChoices)
        return true
    }

    /**
     * Positive only; like every handler here it returns true so the click counts as handled.
     */
    private fun onPositiveClick(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?, it: Preference): Boolean {
        showDialog(context, useFragment, dialogTitle, dialogMessage, "Positive", null, null, singleChoices, multipleChoices)
        return true
    }

    private fun onNegativeClick(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?, it: Preference): Boolean {
        showDialog(context, useFragment, dialogTitle, dialogMessage, null, "Negative", null, singleChoices, multipleChoices)
        return true
    }

    /**
     * Builds the one-field input dialog with a 140-character limit by setMaxLength, hint and label
     * text, and isValidInput as the validator. It then hands the builder to showTestDialog for
     * buttons and display.
     */
    private fun showInputDialog(flipboardActivity: FlipboardActivity) {
        val inputDialog = InputDialogBuilder()
        // The three text flags are or-ed into one input type: no suggestions, multi-line and
        // capitalised words.
        inputDialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        inputDialog.setMaxLength(140)
        inputDialog.setSingleLine(true)
        inputDialog.setHint("This is a test")
        inputDialog.setLabel("Field Name")
        inputDialog.setValidator { input -> isValidInput(input) }
        showTestDialog(inputDialog, flipboardActivity)
    }

    /**
     * Valid means at least one non-whitespace character and a length under 140. For example, "  "
     * fails, "a" passes, 139 characters pass and 140 do not.
     */
    private fun isValidInput(input: String): Boolean {
        return input.isNotBlank() && input.length < 140
    }

    /**
     * A null title, message or button text leaves that part out, so one method covers all 63
     * layouts of a group. singleChoices and multipleChoices are null unless the group supplies
     * ChoiceOptions.options.
     */
    private fun showDialog(context: Context, useFragment: Boolean, dialogTitle: String?, dialogMessage: String?, positiveText: String?, negativeText: String?, neutralText: String?, singleChoices: Array<String>?, multipleChoices: Array<String>?) {
        // useFragment picks the builder. True shows an ActionSheetBuilder through
        // parentFragmentManager; false builds an AlertDialogBuilder on the given context and shows
        // it directly.
        if (useFragment) {
            val dialog = ActionSheetBuilder().apply {
                dialogTitle?.let { title = it }
                dialogMessage?.let { message = it }
                positiveText?.let { positiveButton = it }
                negativeText?.let { negativeButton = it }
                neutralText?.let { neutralButton = it }
                // Item 0 starts selected, so with ChoiceOptions the entry "one" is preselected.
                singleChoices?.let { setSingleChoiceItems(it, 0) }
            }
            // A null tag adds the sheet to the fragment manager without a lookup name.
            dialog.show(parentFragmentManager, null)
        } else {
            val dialog = AlertDialogBuilder(context).apply {
                // The title is applied through setUpperTitle on this builder rather than through a
                // title setter.
                dialogTitle?.let { setUpperTitle(this, it) }
                dialogMessage?.let { setMessage(it) }
                // Buttons are given only a label and a null click listener.
                positiveText?.let { setPositiveButton(it, null) }
                negativeText?.let { setNegativeButton(it, null) }
                neutralText?.let { setNeutralButton(it, null) }
                singleChoices?.let {
                    // Same preselection of item 0 as the fragment path; clicks are routed to
                    // ignoreSingleChoice.
                    setSingleChoiceItems(it, 0) { dialog, which -> ignoreSingleChoice(dialog, which) }
                }
                multipleChoices?.let {
                    // Every choice starts unchecked
                    val checked = it.map { false }.toBooleanArray()
                    // checked has one entry per item, three for ChoiceOptions; toggles pass the
                    // position and new state to ignoreMultiChoice.
                    setMultiChoiceItems(it, checked) { dialog, position, boolean -> ignoreMultiChoice(dialog, position, boolean) }
                }
            }
            dialog.show()
        }
    }
}
