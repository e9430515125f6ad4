package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A [TextInputEditText] with input validators and hint handling.
 */
class FLTextInputEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {
    private val validators = mutableListOf<FieldValidator>()

    fun addValidator(validator: FieldValidator): FLTextInputEditText {
        validators.add(validator)
        return this
    }

    /**
     * Runs all validators over the input.
     *
     * @param parentLayout If given, sets or clears the error message in that layout.
     * @return `true` if all validators passed, `false` otherwise.
     */
    /** Whether every validator passes, with no error shown. */
    fun isValid(): Boolean = validators.all { it.validate(text.toString()) }

    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        val value = text.toString()

        // Stops at the first failing validator, so only that validator's message is shown. With no
        // validators the input always passes and any previous error is cleared.
        validators.forEach {
            if (!it.validate(value)) {
                parentLayout?.error = it.errorMessage
                return false
            }
        }

        // Clears an error left by an earlier failed run.
        parentLayout?.error = null

        return true
    }

    /**
     * Sets hints in [parentLayout].
     *
     * @param shortHint A hint text for labeling the [parentLayout].
     * @param longHint A hint text for this [FLTextInputEditText] that is longer than [shortHint].
     */
    fun setHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        // This replaces any focus listener set earlier on this field.
        setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                parentLayout.hint = shortHint
                hint = " "
            } else {
                // On losing focus with blank text, the layout label is blanked and the field shows
                // the long hint again. If text is present, the short label stays.
                if (text == null || text.isNullOrBlank()) {
                    parentLayout.hint = " "
                } else {
                    parentLayout.hint = shortHint
                }
                hint = longHint
            }
        }
    }
}
