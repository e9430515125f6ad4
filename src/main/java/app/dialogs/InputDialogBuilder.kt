/*
 * Collects settings through chained setters, then builds a Material alert dialog around a
 * TextInputLayout in onCreateDialog. The field's watcher writes each change into input and runs
 * the validator, publishing the verdict on the state flow that the listener reads. Title, message,
 * buttons and listener come from ActionSheetBuilder. The positive click is rebound after the
 * dialog shows so that it doesn't dismiss the dialog.
 */
package app.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A dialog that asks for one line (or more) of text: a labelled field with a hint, an input type,
 * an optional length cap, and a validator whose verdict ([validationState]) follows the text as it
 * is typed. The positive button goes to the listener without closing the dialog, so the listener
 * decides, from [validationState], whether the input may close it.
 */
class InputDialogBuilder : ActionSheetBuilder() {

    private var inputType = InputType.TYPE_CLASS_TEXT
    /**
     * Zero or less means no length cap; the filter in onCreateDialog is added only for positive
     * values.
     */
    private var maxLength = 0
    private var singleLine = false
    private var hint: CharSequence? = null
    private var label: CharSequence? = null
    private var validator: (String) -> Boolean = { true }
    /**
     * Starts false and changes only in setValidator or on a text change. Set the validator before
     * showing the dialog when an initial verdict matters.
     */
    private val validation = MutableStateFlow(false)

    /** Whether the text typed so far passes the validator. */
    val validationState: StateFlow<Boolean> = validation

    /** The text typed so far. */
    var input: String = ""
        private set

    /**
     * The given flags are ORed onto the text class, so TYPE_TEXT_VARIATION_EMAIL_ADDRESS (0x20)
     * becomes 0x21.
     */
    fun setInputType(type: Int): InputDialogBuilder = apply { inputType = InputType.TYPE_CLASS_TEXT or type }

    fun setMaxLength(length: Int): InputDialogBuilder = apply { maxLength = length }

    fun setSingleLine(single: Boolean): InputDialogBuilder = apply { singleLine = single }

    fun setHint(text: CharSequence?): InputDialogBuilder = apply { hint = text }

    fun setLabel(text: CharSequence?): InputDialogBuilder = apply { label = text }

    fun setValidator(check: (String) -> Boolean): InputDialogBuilder = apply {
        validator = check
        // Recomputes the verdict on the text already typed, so validationState is current without
        // waiting for a keystroke.
        validation.value = check(input)
    }

    fun setDialogListener(listener: DialogActionListener?): InputDialogBuilder = apply { setListener(listener) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Converts 20 dp to pixels, truncated: at density 2.75 it gives 55 px on the sides and 27
        // px on top.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val field = TextInputEditText(context).apply {
            inputType = this@InputDialogBuilder.inputType
            isSingleLine = singleLine
            if (maxLength > 0) {
                filters = arrayOf(InputFilter.LengthFilter(maxLength))
            }
            // Runs before the watcher is added, so restoring the text neither rewrites input nor
            // re-runs the validator.
            setText(input)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    input = s?.toString().orEmpty()
                    validation.value = validator(input)
                }
            })
        }
        val layout = TextInputLayout(context).apply {
            setPadding(padding, padding / 2, padding, 0)
            // With a label, the layout floats the label and the field gets the hint as its
            // placeholder (set below). Without a label, the layout shows the hint.
            this.hint = label ?: this@InputDialogBuilder.hint
            addView(field)
        }
        if (label != null) {
            field.hint = hint
        }

        val builder = MaterialAlertDialogBuilder(context).setView(layout)
        title?.let { builder.setTitle(it) }
        message?.let { builder.setMessage(it) }
        // No click handler is set here. The real one is attached once the dialog shows, because
        // the button exists only from then on.
        positiveButton?.let { builder.setPositiveButton(it, null) }
        // Reports the negative click and lets the dialog close as usual.
        negativeButton?.let { text -> builder.setNegativeButton(text) { _, _ -> listener?.onNegative(this) } }
        val dialog = builder.create()
        dialog.setOnShowListener { shown ->
            // The positive button is handed to the listener without closing the dialog.
            (shown as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                listener?.onPositive(this)
            }
            field.requestFocus()
            listener?.onShown(this)
        }
        return dialog
    }
}
