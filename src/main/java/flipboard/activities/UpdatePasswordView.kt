/*
 * Presents a change-password screen with two fields and a submit button that calls the content
 * service API. Per-field text watchers set errors first. A shared watcher then recomputes whether
 * the button is enabled from the text and those errors. The keyboard's done or enter key and the
 * button both lead to submit. On success the keyboard is hidden, credentials may be saved through
 * the SmartLock helper, and the activity finishes. On failure a toast gives the reason and the
 * button leaves its loading state.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.sso.SmartLock as SignInServices
import app.sso.SmartLockApiHelper
import com.google.android.material.textfield.TextInputLayout
import app.math.observeOnMain
import app.math.subscribeOnIo
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import app.rx.ApiSubscriber
import app.feed.text.UiUtils

class UpdatePasswordView(private val activity: FlipboardActivity): GenericActivity.Presenter {
    override val title: String = activity.getString(R.string.update_password)
    val key = "update_password"
    override val pageName: String get() = key

    @SuppressLint("InflateParams")
    val rootView: View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)
    override val view: View get() = rootView

    private val existingPasswordLayout: TextInputLayout = rootView.requireViewById(R.id.update_password_existing_input_layout)
    private val existingPasswordInput: EditText = rootView.requireViewById(R.id.update_password_existing)
    private val newPasswordLayout: TextInputLayout = rootView.requireViewById(R.id.update_password_new_input_layout)
    private val newPasswordInput: EditText = rootView.requireViewById(R.id.update_password_new)
    private val updateButton: IconButton = rootView.requireViewById(R.id.update_password_button)
    private val grayColor = UiUtils.getColorRes(activity, R.color.gray_medium)
    private val redColor = UiUtils.getColorRes(activity, R.color.brand_red)
    private val whiteColor = UiUtils.getColorRes(activity, R.color.white)
    private val white30Color = UiUtils.getColorRes(activity, R.color.white_30)
    /**
     * Null when the sign-in service reports it is unavailable; submit then finishes without saving
     * credentials.
     */
    private val confirmDialog = if (SignInServices.availability.isAvailable(activity)) {
        SmartLockApiHelper(activity)
    } else {
        null
    }

    init {
        val usernameRequired = activity.getString(R.string.fl_account_reason_required)
        // Formatted once here with the configured minimum length; the checks below read the config
        // on each change.
        val passwordTooShort = activity.getString(R.string.password_minimum_length_info_format, ConfigManager.config.passwordMinLength)
        existingPasswordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                // The existing password is only required to be non-blank; its length is not
                // checked.
                existingPasswordLayout.error = if (password.isBlank()) {
                    usernameRequired
                } else {
                    null
                }
            }
        })
        newPasswordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                // Blank is tested first, so empty or spaces-only input shows the required message
                // rather than the length one. With a minimum of 6, "abc" gets passwordTooShort and
                // "abcdef" clears the error.
                newPasswordLayout.error = when {
                    password.isBlank() -> usernameRequired
                    password.length < ConfigManager.config.passwordMinLength -> passwordTooShort
                    else -> null
                }
            }
        })
        // Added after the per-field watchers, so the errors it reads are already updated for the
        // same edit. It is attached to both fields, so a change in either re-evaluates both.
        val buttonEnabler = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val enabled = existingPasswordInput.text.isNotBlank()
                        && newPasswordInput.text.isNotBlank()
                        && existingPasswordLayout.error == null
                        && newPasswordLayout.error == null
                setButtonEnabled(enabled)
            }
        }
        existingPasswordInput.addTextChangedListener(buttonEnabler)
        newPasswordInput.addTextChangedListener(buttonEnabler)
        // Returns false, leaving the key to default handling, when the action is neither done nor
        // enter or when either field shows an error. Otherwise the action is consumed and submit
        // runs.
        val editorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            if ((actionId != EditorInfo.IME_ACTION_DONE && event?.keyCode != KeyEvent.KEYCODE_ENTER)
                    || existingPasswordLayout.error != null
                    || newPasswordLayout.error != null) {
                false
            } else {
                submit()
                true
            }
        }
        existingPasswordInput.setOnEditorActionListener(editorActionListener)
        newPasswordInput.setOnEditorActionListener(editorActionListener)
        updateButton.setOnClickListener { submit() }
        // Starts disabled because no watcher has fired yet on the empty fields.
        setButtonEnabled(false)
    }

    /**
     * Enabled shows white text on brand red; disabled shows 30% white on gray.
     */
    private fun setButtonEnabled(enabled: Boolean) {
        updateButton.isEnabled = enabled
        if (enabled) {
            updateButton.setTextColor(whiteColor)
            updateButton.setBackgroundTintColor(redColor)
        } else {
            updateButton.setTextColor(white30Color)
            updateButton.setBackgroundTintColor(grayColor)
        }
    }

    private fun submit() {
        if (updateButton.isClickable) {
            // Puts the button into a loading state; every result path below calls showContent to
            // restore it.
            updateButton.showLoading(activity.getString(R.string.updating_account))
            val password = newPasswordInput.text.toString()
            FlipboardManager.instance.contentService.api().changePassword(existingPasswordInput.text.toString(), password).subscribeOnIo().observeOnMain().doOnNext {
                if (it.success) {
                    UiUtils.hideKeyboard(newPasswordInput)
                    val account = FlipboardManager.instance.user.getAccount("flipboard")
                    // Email is preferred, with screen name as a fallback; if both are null the
                    // credential save is skipped.
                    val email = account?.email ?: account?.screenName
                    if (confirmDialog != null && email != null) {
                        // finish waits for the save callback, so the activity stays open until
                        // saving reports back.
                        confirmDialog.saveCredential(activity, email, password) {
                            activity.finish()
                        }
                    } else {
                        activity.finish()
                    }
                } else {
                    // Offline is checked first, then a blank server message falls back to the
                    // generic title, else the server text is shown.
                    val message = when {
                        !FlipboardManager.instance.networkManager.isConnected() -> activity.getString(R.string.network_not_available)
                        it.errormessage.isNullOrBlank() -> activity.getString(R.string.updateaccount_failed_title)
                        else -> it.errormessage
                    }
                    UiUtils.showShortToast(activity, message)
                    updateButton.showContent()
                }
            }.doOnError {
                // Restores the button on a stream error; ApiSubscriber then receives the error.
                updateButton.showContent()
            }.subscribe(ApiSubscriber())
        }
    }
}
