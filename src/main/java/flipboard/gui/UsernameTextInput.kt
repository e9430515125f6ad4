/*
 * Validates a username as it is typed, showing either helper text or an error, and asks the server
 * whether pattern-valid names are available. Each edit revalidates at once; a debounced request
 * later stores a successful response in lastCheckResponse and revalidates again. onStateChanged is
 * called after every validation so owners can read hasValidInput.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import app.rx.ApiSubscriber
import app.math.observeOnMain
import app.math.subscribeOnIo
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
    /**
     * Last successful availability answer; it counts only while its username equals the current
     * text.
     */
    private var lastCheckResponse: CheckUsernameResponse? = null

    /** Whether to treat an empty text as valid */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validateUsername()
            onStateChanged()
        }

    /**
     * Stays true until the first validation runs.
     */
    var hasValidInput = true
        private set

    var onStateChanged: () -> Unit = {}

    /**
     * Keeps only one of helper text and error visible; forceAsHelperText shows a failing state
     * without error styling.
     */
    private fun showValidationMessage(isAccepted: Boolean, @StringRes stringRes: Int,
                                      forceAsHelperText: Boolean = false) {
        if (isAccepted || forceAsHelperText) {
            helperText = context.getString(stringRes)
            error = null
        } else {
            helperText = null
            error = context.getString(stringRes)
        }
    }

    /**
     * Checks run in order and the first match wins: e.g. "ab" is too short, "ab-c" has invalid
     * characters, and "abc" shows "checking" until a response for "abc" arrives, then available or
     * taken.
     */
    private fun validateUsername(): Boolean {
        val username = editText?.text?.toString() ?: ""
        // Local copy gives the null-safe checks a stable value; reaching the available branch
        // means it is non-null, since a null response makes the previous check true.
        val lastCheckResponse = lastCheckResponse
        val isAccepted = when {
            username == FlipboardManager.instance.user.getUserByUsername("flipboard") -> {
                showValidationMessage(true, R.string.fl_account_username_status_current)
                true
            }
            username.isEmpty() -> {
                if (allowEmptyInput) {
                    showValidationMessage(true, R.string.optional)
                    true
                } else {
                    showValidationMessage(false, R.string.fl_account_reason_required)
                    false
                }
            }
            username.length < 3 -> {
                showValidationMessage(false, R.string.fl_account_reason_too_short)
                false
            }
            username.length > 15 -> {
                showValidationMessage(false, R.string.fl_account_reason_too_long)
                false
            }
            !matchesUsernamePattern(username) -> {
                showValidationMessage(false, R.string.fl_account_reason_invalid_characters)
                false
            }
            // Covers both no response yet and a response for older text.
            username != lastCheckResponse?.username -> {
                showValidationMessage(false, R.string.fl_account_username_status_checking, true)
                false
            }
            lastCheckResponse.available -> {
                showValidationMessage(true, R.string.fl_account_username_status_available)
                true
            }
            else -> {
                showValidationMessage(false, R.string.fl_account_reason_taken)
                false
            }
        }
        hasValidInput = isAccepted
        return isAccepted
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        editText?.let { editText ->
            editText.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
            // Only text matching the full pattern is sent, after 500 ms without edits; switchMap
            // drops the in-flight request when newer text arrives.
            editText.textChanges()
                    .doOnNext {
                        validateUsername()
                        onStateChanged()
                    }
                    .filter { matchesUsernamePattern(it) }
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .switchMap { input ->
                        FlipboardManager.instance.contentService.api.checkUsername(input.toString())
                                .subscribeOnIo()
                                // A failed request ends only this check, not the checks of later edits
                                .onErrorComplete()
                                // Drop responses for text that has changed since the request
                                .filter { checkUsernameResponse -> editText.text.toString() == checkUsernameResponse.username }
                                .observeOnMain()
                                .doOnNext { checkUsernameResponse ->
                                    if (checkUsernameResponse.success) {
                                        // Failed responses are not stored, so the text stays in
                                        // the checking state.
                                        lastCheckResponse = checkUsernameResponse
                                    }
                                    validateUsername()
                                    onStateChanged()
                                }
                    }
                    .subscribe(ApiSubscriber())
        }
    }

    companion object {
        /**
         * Whole text must be 3 to 15 letters, digits or underscores.
         */
        internal val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val partialPattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        val partialUsernamePattern: Pattern
            get() = partialPattern

        private fun matchesUsernamePattern(username: CharSequence): Boolean {
            return username.isNotBlank() && usernamePattern.matcher(username).matches()
        }
    }
}
