/*
 * Lets the user edit the name, username, bio and avatar of their "flipboard" account, and set
 * whether the account is private. onCreate fills the fields from that account. It wires the name
 * and bio text watchers and the username input's state callback to updateSaveButtonState, which
 * runs the validators and enables or greys out the save button. Tapping save runs saveProfile. It
 * sends the trimmed values through updateUserProfile behind a progress dialog, then either copies
 * them into the local account and closes the screen, or shows a toast. The private switch does not
 * go through saveProfile; AccountPromptHelper handles it on its own.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.ads2.Navigation
import app.feed.text.UiUtils
import app.math.RxUtils
import com.google.android.material.textfield.TextInputLayout
import dialog.ProgressDialog
import flipboard.core.R
import flipboard.gui.AvatarChooser
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindIntegerRes
import flipboard.gui.bindView
import flipboard.service.AccountPromptHelper
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import app.rx.bindToLifecycle as bindLifecycle

class EditProfileActivity : FlipboardActivity() {

    private val nameEditText by bindView<EditText>(R.id.edit_profile_name_edit_text)
    private val usernameEditText by bindView<EditText>(R.id.edit_profile_username_edit_text)
    private val bioEditText by bindView<EditText>(R.id.edit_profile_bio_edit_text)
    private val nameTextInput by bindView<TextInputLayout>(R.id.edit_profile_name_text_input)
    private val usernameTextInput by bindView<UsernameTextInput>(R.id.edit_profile_username_text_input)
    private val bioTextInput by bindView<TextInputLayout>(R.id.edit_profile_bio_text_input)
    private val privateToggleContainer by bindView<View>(R.id.edit_profile_toggle_private_container)
    private val privateToggleSwitch by bindView<CompoundButton>(R.id.edit_profile_toggle_private)
    private val actionBarButton by bindView<TextView>(R.id.edit_profile_save_button)

    /**
     * Both validators compare these limits against the raw text length, before any trimming.
     */
    private val userFullNameMaxLength by bindIntegerRes(R.integer.user_full_name_max_length)
    private val userBioMaxLength by bindIntegerRes(R.integer.user_bio_max_length)

    /**
     * This is assigned in onCreate only after the account check passes, so saveProfile depends on
     * onCreate having got that far.
     */
    private lateinit var avatarChooserComponent: AvatarChooser

    /**
     * Besides returning the result, this sets or clears the bio input's error. An empty bio is
     * allowed. With a limit of 160, a 161-character bio shows the too-long error and returns
     * false.
     */
    private fun validateBio(): Boolean {
        return if (bioEditText.text.length > userBioMaxLength) {
            bioTextInput.error = getString(R.string.fl_account_reason_too_long)
            false
        } else {
            bioTextInput.error = null
            true
        }
    }

    /**
     * An empty name gets the required error and a name over the limit gets the too-long error.
     * Each branch also sets or clears the error shown on the name input.
     */
    private fun validateName(): Boolean {
        val nameLength = nameEditText.text.length
        return when {
            nameLength == 0 -> {
                nameTextInput.error = getString(R.string.fl_account_reason_required)
                false
            }
            nameLength > userFullNameMaxLength -> {
                nameTextInput.error = getString(R.string.fl_account_reason_too_long)
                false
            }
            else -> {
                nameTextInput.error = null
                true
            }
        }
    }

    private fun saveProfile() {
        // The save tap does nothing while FlipboardManager reports isTouchActive.
        if (FlipboardManager.instance.isTouchActive) {
            return
        }
        // The same trimmed values are sent to the server and, on success, written into the local
        // account, so both copies match.
        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val screenName = usernameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.imageUrl
        val dialog = ProgressDialog(this, R.string.updating_account)
        // Cancelling only dismisses the dialog. The request subscription is not disposed here and
        // keeps running.
        dialog.setOnCancelListener { dismissProgressDialog(it) }
        showProgressDialog(dialog)
        // The UI work happens in doOnComplete and doOnError. The empty subscribe handlers only
        // start the chain and absorb the error after doOnError has run. bindLifecycle ties the
        // subscription to this activity.
        RxUtils.applySchedulers(FlipboardManager.instance.updateUserProfile(name, avatarUrl, bio, screenName))
                .doOnComplete {
                    // The local account is updated only if it still exists. Either way the dialog
                    // is dismissed and the screen finishes.
                    val flipboardAccount = FlipboardManager.instance.user.getAccount("flipboard")
                    if (flipboardAccount != null) {
                        flipboardAccount.screenName = screenName
                        flipboardAccount.name = name
                        flipboardAccount.userService.description = bio
                        flipboardAccount.profileImageUrl = avatarUrl
                    }
                    dismissProgressDialog(dialog)
                    finish()
                    onBackPressedComplete()
                }
                .doOnError {
                    dismissProgressDialog(dialog)
                    // The toast says the network is unavailable when offline, and shows the
                    // generic update failure otherwise.
                    val toastMessage = if (!FlipboardManager.instance.networkManager.isConnected) {
                        getString(R.string.network_not_available)
                    } else {
                        getString(R.string.updateaccount_failed_title)
                    }
                    UiUtils.showShortToast(this, toastMessage)
                }
                .bindLifecycle(this)
                .subscribe({ }, { })
    }

    override fun getPageName(): String = "account_update"

    fun updateSaveButtonState() {
        // The && short-circuits. With an empty name and an over-long bio, validateBio never runs,
        // so the bio error stays as it was until the name is valid.
        val isValid = validateName() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = isValid
        // An enabled button uses the theme's primary text color; a disabled one uses light gray.
        actionBarButton.setTextColor(if (isValid) {
            UiUtils.resolveThemeColor(this, R.attr.textPrimary)
        } else {
            UiUtils.getColorRes(this, R.color.text_lightgray)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the base class already started finishing, the layout is never inflated.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.edit_profile)

        // The switch and its row are disabled while AccountPromptHelper's update runs, and
        // re-enabled when it ends. On cancel, toggle() flips the switch back, which changes its
        // checked state and so calls this listener again with the reverted value.
        privateToggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            AccountPromptHelper.confirmPrivateAccount(this, isChecked, onUpdateBegin = {
                privateToggleContainer.isEnabled = false
                privateToggleSwitch.isEnabled = false
            }, onUpdateEnd = {
                privateToggleContainer.isEnabled = true
                privateToggleSwitch.isEnabled = true
            }, onUpdateCancel = {
                privateToggleSwitch.toggle()
            })
        }

        actionBarButton.setOnClickListener { saveProfile() }

        // Tapping anywhere on the row flips the switch, so the row goes through the same listener.
        privateToggleContainer.setOnClickListener { privateToggleSwitch.toggle() }

        val flipboardAccount = FlipboardManager.instance.user.getAccount("flipboard")

        // Without a "flipboard" account the screen closes before any field is filled.
        if (flipboardAccount == null) {
            finish()
            return
        }

        val avatarSubtitle: TextView = findViewById<TextView>(R.id.edit_profile_avatar_subtitle)!!
        avatarSubtitle.paint?.isUnderlineText = true
        val avatarImageView: ImageView = findViewById<ImageView>(R.id.edit_profile_avatar)!!
        // AvatarChooser gets the image and subtitle views, and saveProfile later reads its
        // imageUrl.
        avatarChooserComponent = AvatarChooser(this, avatarImageView, avatarSubtitle)

        // The text is set before the watcher is added, so the initial fill does not trigger
        // updateSaveButtonState.
        nameEditText.setText(flipboardAccount.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        usernameEditText.setText(flipboardAccount.screenName)
        // The username input reports its own state changes, and its hasValidInput feeds the
        // save-button check.
        usernameTextInput.onStateChanged = { updateSaveButtonState() }

        bioEditText.setText(flipboardAccount.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })

        privateToggleSwitch.isChecked = FlipboardManager.instance.user.isPrivate

        // Opens the configured account help URL, resolved by FlipboardManager, in a URL fragment
        // tagged "profile".
        findViewById<View>(R.id.edit_profile_more).setOnClickListener {
            Navigation.openUrlFragment(
                this,
                null,
                FlipboardManager.instance.resolveUrl(ConfigManager.config.accountHelpURLString),
                "profile")
        }
    }
}
