/*
 * Builds the change-email screen from an inflated layout, shows the account's current address, and
 * validates the new email and password as the user types. Per-field watchers set error text, and a
 * shared watcher added after them reads those errors to enable or disable the submit button.
 * Submitting, by button click or the keyboard's done or enter action, hides the keyboard, shows a
 * loading state and calls updateUserEmail off the main thread, handling the response on it. On
 * success the user's services are replaced and, when Smart Lock is available, the credential is
 * saved before the activity finishes; on failure a toast is shown and the button restored.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.rx.ApiSubscriber
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import app.sso.SmartLock
import app.sso.SmartLockApiHelper
import app.feed.text.UiUtils
import app.math.observeOnMain
import app.math.subscribeOnIo

/**
 * Controller for changing email of current account user.
 *
 */
class ChangeEmailController(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override val title = activity.getString(R.string.change_email)
    override val pageName = "change_email"
    /**
     * Inflated with a null parent, so layout params from the XML root are not applied; the
     * SuppressLint silences the lint warning about that.
     */
    @SuppressLint("InflateParams") override val view =
            LayoutInflater.from(activity).inflate(R.layout.change_email, null)

    private val currentEmailView: TextView = view.requireViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = view.requireViewById(R.id.change_email_new_input_layout)
    private val newEmailInput: TextView = view.requireViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = view.requireViewById(R.id.change_email_password_input_layout)
    private val passwordInput: TextView = view.requireViewById(R.id.change_email_password)
    private val submitButton: IconButton = view.requireViewById(R.id.change_email_button)
    private val disabledBackgroundColor = UiUtils.getColorRes(activity, R.color.gray_medium)
    private val enabledBackgroundColor = UiUtils.getColorRes(activity, R.color.brand_red)
    private val enabledTextColor = UiUtils.getColorRes(activity, R.color.white)
    private val disabledTextColor = UiUtils.getColorRes(activity, R.color.white_30)

    /**
     * Null when Smart Lock is unavailable on this device; the success path then finishes without
     * saving a credential.
     */
    private val authHelper: SmartLockApiHelper? =
            if (SmartLock.availability.isAvailable(activity)) SmartLockApiHelper(activity) else null

    /**
     * Read once at construction and may be null when there is no flipboard account, in which case
     * the equality check below never matches.
     */
    private val currentEmail = FlipboardManager.getInstance().user.getAccount("flipboard")?.email

    init {
        currentEmailView.text = currentEmail
        val reasonRequired = activity.getString(R.string.fl_account_reason_required)
        val invalidEmail = activity.getString(R.string.fl_account_reason_invalid_email)

        newEmailInput.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val newEmail = editable.toString()
                // Checks run in order, so blank input reports the required reason before the
                // format check: "" gives reasonRequired, "abc" gives invalidEmail, and a valid
                // address equal to currentEmail also gives invalidEmail.
                newEmailLayout.error = when {
                    newEmail.isBlank() -> reasonRequired
                    !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches() -> invalidEmail
                    newEmail == currentEmail -> invalidEmail
                    else -> null
                }
            }
        })

        passwordInput.addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val password = editable.toString()
                passwordLayout.error = if (password.isBlank()) reasonRequired else null
            }
        })

        // Added to each field after its error watcher, so when it runs the edited field's error
        // has already been recomputed for the current text.
        val submitEnabledTextWatcher = object: SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val hasValues = newEmailInput.text.isNotBlank() && passwordInput.text.isNotBlank()
                val noErrors = newEmailLayout.error == null && passwordLayout.error == null
                applySubmitState(hasValues && noErrors)
            }
        }
        newEmailInput.addTextChangedListener(submitEnabledTextWatcher)
        passwordInput.addTextChangedListener(submitEnabledTextWatcher)

        // Returning true consumes the action only when a submit actually happened; otherwise the
        // default IME handling proceeds.
        val editorActionListener = TextView.OnEditorActionListener {
            _, actionId, event -> isSubmitAction(actionId, event)
        }
        newEmailInput.setOnEditorActionListener(editorActionListener)
        passwordInput.setOnEditorActionListener(editorActionListener)
        submitButton.setOnClickListener { onSubmitClick(it) }

        // Start disabled: both fields are empty but no watcher has run yet, so their errors are
        // still null and could not disable the button on their own.
        applySubmitState(false)
    }

    /**
     * Repeats the button's enable check so the keyboard path cannot submit while the button would
     * be disabled; either a done action or an enter key event counts.
     */
    private fun isSubmitAction(actionId: Int, event: KeyEvent?): Boolean {
        val hasValues = newEmailInput.text.isNotBlank() && passwordInput.text.isNotBlank()
        val noErrors = newEmailLayout.error == null && passwordLayout.error == null
        val isSubmit = hasValues && noErrors && (actionId == EditorInfo.IME_ACTION_DONE ||
                event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)

        if (isSubmit) {
            submitEmailChange()
        }

        return isSubmit
    }

    private fun onSubmitClick(view: View) {
        submitEmailChange()
    }

    private fun submitEmailChange() {
        // Proceeds only while the button reports itself clickable; both the click and keyboard
        // paths come through here.
        if (submitButton.isClickable) {
            UiUtils.hideKeyboard(view)
            this.submitButton.showLoading(activity.getString(R.string.updating_account))
            val password = passwordInput.text.toString()
            val changeEmailObservable = FlipboardManager.getInstance()
                    .contentService
                    .apiService
                    .updateUserEmail(newEmailInput.text.toString(), password)
            // The network call runs on the IO scheduler and its result is handled on the main
            // thread, since the handlers touch views and the activity.
            changeEmailObservable.subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.success) {
                            // Store the returned services first so the account read next reflects
                            // the new email; the email, or the screen name when the email is null,
                            // names the saved credential.
                            FlipboardManager.getInstance().user.setServices(response.myServices)
                            val flipboardAccount = FlipboardManager.getInstance().user.getAccount("flipboard")
                            val credentialName = flipboardAccount?.email ?: flipboardAccount?.screenName
                            if (authHelper != null && credentialName != null) {
                                // finish waits for the save callback so the activity outlives the
                                // credential save.
                                authHelper.saveCredential(activity, credentialName, password) {
                                    activity.finish()
                                }
                            } else {
                                activity.finish()
                            }
                        } else {
                            // Being offline takes priority over any server message; a blank or
                            // missing server message falls back to a generic failure title.
                            val errorMessage = when {
                                !FlipboardManager.getInstance().networkManager.isConnected() -> activity.getString(R.string.network_not_available)
                                response.errormessage.isNullOrBlank() -> activity.getString(R.string.updateaccount_failed_title)
                                else -> response.errormessage
                            }
                            UiUtils.showShortToast(activity, errorMessage)
                            this.submitButton.showContent()
                        }
                    }
                    .doOnError {
                        // On a stream error only the button is restored; no toast is shown here.
                        this.submitButton.showContent()
                    }
                    .subscribe(ApiSubscriber())
        }
    }

    /**
     * Toggles the enabled state and recolors text and background tint together: red with white
     * text when enabled, gray with faded white when not.
     */
    private fun applySubmitState(enabled: Boolean) {
        submitButton.isEnabled = enabled

        if (enabled) {
             submitButton.setTextColor(enabledTextColor)
             submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }
}
