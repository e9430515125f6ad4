/*
 * Runs the full-screen account sign-in and sign-up flow. A ViewFlipper moves between pages named
 * by LoginStep: the sign-in buttons, email input, a login-link "check your email" page and profile
 * details. Every move goes through showPage, so AccountLoginState.page always matches the visible
 * child. On the email page a LoginInputState decides whether only the username-or-email field
 * shows or a password field as well; comparing the activity's inputState with state.inputState
 * tells the code which step is active. Single sign-on and email sign-in both end in
 * finishAuthentication for existing accounts or in the details page for new ones. The
 * LoginLauncher companion builds the intents whose extras onCreate reads.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.edit
import auth.AccountAttribution
import app.ads2.SignInManager
import auth.SignInUsage
import auth.openUrl
import auth.setDialogTitle
import com.flipboard.branch.BranchProvider
import com.google.android.material.textfield.TextInputLayout
import dialog.AlertDialogBuilder as FLAlertDialogBuilder
import app.math.StringFormatter.format as formatSafely
import app.math.observeOnMain
import app.math.subscribeOnIo
import flipboard.core.R
import flipboard.gui.AvatarChooser as AvatarChooserComponent
import flipboard.gui.FLTextInputEditText
import flipboard.gui.FieldValidator
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindColor
import flipboard.gui.bindInteger
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.setTosAndPrivacyText
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.ConfigManager
import flipboard.service.DialogHelper as DialogHandler
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import java.util.regex.Pattern
import login.AccountCreatedEvent
import login.ExistingAccountLoginEvent
import login.LoginEvent
import login.LoginManager
import flipboard.activities.ResultHolderViewModel
import app.rx.ObserverAdapter
import app.rx.bindToLifecycle
import session.SessionManager
import app.sso.SmartLockApiHelper as CredentialStore
import app.sso.SsoResultListener as Open
import app.sso.SignInCoordinator
import app.feed.text.AndroidUtil

@Suppress("DEPRECATION")
class AccountLoginActivity : AccountLoginActivityBase(), SignInManager.SignInListener, Open {
    /**
     * contentLayout and viewFlipper are bound to the same view id. contentLayout is used for the
     * slide-in and slide-out animations of the whole screen, and viewFlipper for switching pages.
     */
    private val contentLayout: View by bindView(R.id.account_login_viewflipper)
    private val viewFlipper: ViewFlipper by bindView(R.id.account_login_viewflipper)
    private val skipButton: View by bindView(R.id.account_login_buttons_skip)
    private val buttonsHeaderTextView: TextView by bindView(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bindView(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton by bindView(R.id.account_login_email_button)
    private val googleSsoButton: View by bindView(R.id.account_login_google_button)
    private val facebookSsoButton: View by bindView(R.id.account_login_facebook_button)
    private val twitterSsoButton: View by bindView(R.id.account_login_twitter_button)
    private val samsungSsoButton: View by bindView(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView: TextView by bindView(R.id.account_login_tos_and_privacy_policy)
    private val emailButtonLoginLink: TextView by bindView(R.id.account_login_email_button_login_link)
    private val emailHeaderTextView: TextView by bindView(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView by bindView(R.id.account_login_email_subheader)
    private val usernameOrEmailInputLayout: TextInputLayout by bindView(R.id.account_login_username_or_email_input_layout)
    private val usernameOrEmailEditText: EditText by bindView(R.id.account_login_username_or_email)
    private val avatarImageView: ImageView by bindView(R.id.account_login_avatar)
    private val fullNameEditText: FLTextInputEditText by bindView(R.id.account_login_full_name)
    private val fullNameTextLayout: TextInputLayout by bindView(R.id.account_login_full_name_layout)
    private val usernameTextLayout: UsernameTextInput by bindView(R.id.account_login_username_input_layout)
    private val usernameEditText: FLTextInputEditText by bindView(R.id.account_login_username)
    private val userBioTextLayout: TextInputLayout by bindView(R.id.account_login_user_bio_input_layout)
    private val userBioEditText: FLTextInputEditText by bindView(R.id.account_login_user_bio)
    private val passwordInputLayout: TextInputLayout by bindView(R.id.account_login_password_input_layout)
    private val passwordEditText: EditText by bindView(R.id.account_login_password)
    private val helpLinkTextView: TextView by bindView(R.id.account_login_help_link)
    private val emailNextButton: IconButton by bindView(R.id.account_login_email_next_button)
    private val detailsNextButton: IconButton by bindView(R.id.account_login_details_next_button)

    /**
     * These limits come from integer resources. The full-name and bio length validators built in
     * onCreate compare against them.
     */
    private val userFullNameMaxLength: Int by bindInteger(R.integer.user_full_name_max_length)
    private val userBioMaxLength: Int by bindInteger(R.integer.user_bio_max_length)

    private val whiteColorRes: Int by bindColor(R.color.white)
    private val white30ColorRes: Int by bindColor(R.color.white_30)

    private val reasonRequiredMessage: String by bindString(R.string.fl_account_reason_required)
    private val reasonInvalidMessage: String by bindString(R.string.fl_account_reason_invalid)
    private val reasonInvalidEmailMessage: String by bindString(R.string.fl_account_reason_invalid_email)
    /**
     * This is lazy because it formats the configured minimum password length into the message, so
     * it reads ConfigManager.config() on first use rather than at construction.
     */
    private val passwordLengthMessage: String by lazy { getString(R.string.password_minimum_length_info_format, ConfigManager.config().passwordMinLength) }
    private val reasonTooLongMessage: String by bindString(R.string.fl_account_reason_too_long)
    private val signingInMessage: String by bindString(R.string.signing_in)
    private val createAccountProgressMessage: String by bindString(R.string.fl_account_progress_create)

    /**
     * This is assigned in onCreate before any click listener is set. onActivityResult and the SSO
     * click handlers rely on that.
     */
    private lateinit var loginHelper: SignInCoordinator

    private lateinit var avatarChooserComponent: AvatarChooserComponent

    /**
     * isLoginOnly is read from the launch intent. It hides the Twitter button unless true,
     * switches the base input state to INPUT_EMAIL_LOGIN_ONLY, and blocks the sign-up password
     * step in checkUsernameOrEmail.
     */
    private var isLoginOnly = false
    private var inFirstLaunch = false
    private var navFrom = "unknown"
    /**
     * This is the base input state for the email page: INPUT_EMAIL or INPUT_EMAIL_LOGIN_ONLY.
     * Whenever state.inputState equals it, only the username-or-email field is shown and the next
     * button runs the account check instead of submitting credentials.
     */
    private var inputState: LoginInputState = LoginInputState.INPUT_EMAIL

    /**
     * The category is computed once, on first access, and then cached. inFirstLaunch must be set
     * before any usage event is built; onCreate reads it from the intent before the first tracking
     * call.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (inFirstLaunch && state.isFromBranch) {
            UsageEvent.EventCategory.branch_firstlaunch
        } else {
            UsageEvent.EventCategory.firstlaunch
        }
    }

    /**
     * All page and progress state shared by this screen lives in this AccountLoginState rather
     * than in the activity's own fields. The changes made by showPage, updateInputState and the
     * sign-in callbacks all land here.
     */
    private val state: AccountLoginState by lazy(AccountLoginViewModelInitializer(this))

    /**
     * This passes any text with a non-whitespace character and rejects empty or blank text with
     * the "required" message.
     */
    private val requiredValidator: FieldValidator by lazy {
        FieldValidator(reasonRequiredMessage) { it.isNotBlank() }
    }

    /**
     * This validator is also used outside the field validators: checkUsernameOrEmail uses it to
     * choose between the email check and the username check.
     */
    private val emailValidator: FieldValidator by lazy {
        FieldValidator(reasonInvalidEmailMessage) {
            Patterns.EMAIL_ADDRESS.matcher(it).matches()
        }
    }

    /**
     * "[^@]+" must match the whole text, so any '@' or an empty string fails. For example, "Ann
     * Lee" passes and "ann@x" does not. It is applied to the full name, not to the username field.
     */
    private val usernameValidator: FieldValidator by lazy {
        FieldValidator(reasonInvalidMessage) {
            Pattern.compile("[^@]+").matcher(it).matches()
        }
    }

    val tag: String
        get() = "account_login"

    val viewModel: AccountLoginState
        get() = state

    /**
     * Instead of closing at once, the screen slides down by its own height over 300 ms and only
     * then calls the real finish. Code that runs after finish() in the same call, as in
     * finishAuthentication, therefore still runs while the activity is alive.
     */
    override fun finish() {
        contentLayout.animate()
            .translationY(contentLayout.height.toFloat())
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super@AccountLoginActivity.finish()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of started sign-in activities are forwarded so the coordinator can finish an SSO
        // flow and report back through the Open callbacks.
        loginHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // From the "check your email" page, back returns to the email page in its base input state
        // and selects the typed address so it can be corrected.
        if (state.page == LoginStep.LOGIN_LINK_CHECK_EMAIL) {
            showPage(LoginStep.EMAIL_INPUT)
            updateInputState(inputState)
            usernameOrEmailEditText.run {
                requestFocus()
                selectAll()
            }
            return
        }

        // Unlike other steps, the system back button pops the input variations stack,
        // i.e. back from password input to email input to the sign-in buttons
        if (state.page == LoginStep.EMAIL_INPUT) {
            // A password step is showing. Back drops to the base state, which hides the password
            // field, before it would leave the email page.
            if (state.inputState != inputState) {
                updateInputState(inputState)
                usernameOrEmailEditText.run {
                    requestFocus()
                    selectAll()
                }
                return
            }

            // This reverses the forward slide direction used when entering the email page, so the
            // buttons page comes back from the start side.
            viewFlipper.apply {
                setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_start)
                setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_end)
            }
            showPage(LoginStep.BUTTONS)
        } else {
            // Any other page uses the default back handling, which ends in the animated finish
            // above.
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onActivityResultNeeded = false

        setContentView(R.layout.account_login_full_screen)

        // All launch options come from intent extras set by the LoginLauncher functions. Missing
        // extras fall back to false, or to "unknown" for navFrom.
        isLoginOnly = intent.getBooleanExtra("extra_is_login_only", false)
        inFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        navFrom = intent.getStringExtra("extra_nav_from") ?: navFrom
        val showSkip = intent.getBooleanExtra("extra_show_skip_button", false)

        if (showSkip) {
            skipButton.setOnClickListener(::onSkipClicked)
        } else {
            skipButton.visibility = View.GONE
        }

        tosAndPrivacyTextView.setTosAndPrivacyText(navFrom)
        // Each SSO button is shown only when the coordinator reports that method as available.
        // Twitter is additionally limited to login-only mode.
        loginHelper = SignInCoordinator(this, this)
        googleSsoButton.visibility = if (loginHelper.isGoogleSignInAvailable(131)) View.VISIBLE else View.GONE
        facebookSsoButton.visibility = if (loginHelper.isFacebookSignInAvailable()) View.VISIBLE else View.GONE
        twitterSsoButton.visibility = if (isLoginOnly && loginHelper.isTwitterSignInAvailable()) View.VISIBLE else View.GONE
        samsungSsoButton.visibility = if (loginHelper.isSamsungSignInAvailable(133, 134)) View.VISIBLE else View.GONE

        // A missing extra gives -1, which falls to the generic header. For example, type 1 with
        // topic name "Tech" formats read_more_from with "Tech", type 1 without a name uses
        // get_more_topics, and type 2 uses collect_and_share_stories.
        val briefingType = intent.getIntExtra("briefing_action_type", -1)
        val briefingTopicName: String? = intent.getStringExtra("briefing_topic_name")
        buttonsHeaderTextView.text = when (briefingType) {
            1 -> if (briefingTopicName != null) {
                formatSafely(getString(R.string.read_more_from), briefingTopicName)
            } else {
                getString(R.string.get_more_topics)
            }

            2 -> getString(R.string.collect_and_share_stories)
            else -> {
                if (isLoginOnly) {
                    getString(R.string.account_login_header)
                } else {
                    getString(R.string.onboarding_account_sign_up_title)
                }
            }
        }

        // Types 1 and 2 share the subheader logic: with a topic name the explanation is formatted
        // with that name, otherwise the generic topics explanation is used. For other types the
        // text depends on isLoginOnly.
        buttonsSubheaderTextView.text = if (briefingType == 1 || briefingType == 2) {
            if (briefingTopicName != null) {
                formatSafely(getString(R.string.read_more_from_explanation), briefingTopicName)
            } else {
                getString(R.string.get_more_topics_explanation)
            }
        } else if (isLoginOnly) {
            getString(R.string.account_login_subheader)
        } else {
            getString(R.string.account_signup_subheader)
        }

        // The button stays disabled until emailNextButtonWatcher sees input with no field errors.
        emailNextButton.isEnabled = false

        // This watcher is added before emailNextButtonWatcher, so it sets or clears the field
        // error before that watcher reads it on the same edit.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val username = s.toString().trim()
                // Any change to the trimmed address resets the email page to its base input state.
                // A password entered for the previous address is cleared and the account check
                // must run again.
                if (state.email != username) {
                    state.email = username
                    updateInputState(inputState)
                }

                // Blank input gets the required message. Text that is neither a valid email nor
                // matches UsernameTextInput.usernamePattern gets the invalid-email message.
                if (username.isBlank()) {
                    usernameOrEmailInputLayout.error = reasonRequiredMessage
                } else if (
                    !Patterns.EMAIL_ADDRESS.matcher(username).matches()
                    && !UsernameTextInput.usernamePattern.matcher(username).matches()
                ) {
                    usernameOrEmailInputLayout.error = reasonInvalidEmailMessage
                } else {
                    usernameOrEmailInputLayout.error = null
                }
            }
        })

        val emailNextButtonWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // In the base state only the username-or-email error matters. In a password state
                // both fields must be error-free. Right after a switch to a password state the
                // cleared password carries the required error, so the button stays disabled until
                // a password is typed.
                val isValid = if (state.inputState == inputState) {
                    usernameOrEmailInputLayout.error == null
                } else {
                    usernameOrEmailInputLayout.error == null && passwordInputLayout.error == null
                }
                emailNextButton.isEnabled = isValid
                emailNextButton.setTextColor(if (isValid) whiteColorRes else white30ColorRes)
            }
        }
        usernameOrEmailEditText.addTextChangedListener(emailNextButtonWatcher)

        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                if (password.isBlank()) {
                    passwordInputLayout.error = reasonRequiredMessage
                } else if (state.inputState.enforcePasswordCharacterLimit && password.length < ConfigManager.config().passwordMinLength) {
                    passwordInputLayout.error = passwordLengthMessage
                } else {
                    passwordInputLayout.error = null
                }
            }
        })
        // The password watcher is registered before the shared button watcher, so the password
        // error is current when the button's enabled state is recomputed.
        passwordEditText.addTextChangedListener(emailNextButtonWatcher)

        detailsNextButton.isEnabled = false
        // One watcher is shared by the full name, username and bio fields. Any edit in one of them
        // re-runs validation of all of them through updateDetailsNextButton.
        val detailsNextButtonWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateDetailsNextButton()
            }
        }

        fullNameEditText.addTextChangedListener(detailsNextButtonWatcher)

        val fullNameLengthValidator = FieldValidator(reasonTooLongMessage) {
            it.length <= userFullNameMaxLength
        }
        // Validators are added in order: required, no '@', then maximum length against
        // userFullNameMaxLength.
        fullNameEditText.addValidator(requiredValidator).addValidator(usernameValidator).addValidator(fullNameLengthValidator)
        // The full name is validated when focus leaves the field, so the layout shows its error
        // even if the user moves on without typing.
        fullNameEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                fullNameEditText.validate(fullNameTextLayout)
            }
        }
        // An empty username is accepted. The details button still waits for hasValidInput and for
        // onStateChanged calls from the username layout.
        usernameTextLayout.allowEmptyInput = true
        usernameTextLayout.onStateChanged = ::onDetailsStateChanged
        usernameEditText.addTextChangedListener(detailsNextButtonWatcher)
        emailButton.setOnClickListener(::onEmailNextClicked)

        userBioEditText.addTextChangedListener(detailsNextButtonWatcher)
        userBioEditText.setHints(userBioTextLayout, getString(R.string.account_setup_bio_field_title), getString(R.string.onboarding_profile_creation_bio_hint))
        // The bio has only a length check, so an empty bio is valid.
        val bioLengthValidator = FieldValidator(reasonTooLongMessage) {
            it.length <= userBioMaxLength
        }
        userBioEditText.addValidator(bioLengthValidator)
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView, onChooseComplete = ::onAvatarChooserDone)

        // When LoginManager reports that details are still pending, the user is treated as already
        // signed in and the screen opens on the details page. Marking the state authenticated
        // keeps onDestroy from logging a failed sign-in.
        if (LoginManager.shouldShowDetailsInput()) {
            state.authenticated = true
            showDetailsInput()
        } else {
            SignInUsage.trackScreenEnter(inFirstLaunch, state.page.usageName, navFrom, eventCategory)
        }

        // The base input state must be set before state.init runs, because init copies it into the
        // state on its first call.
        inputState = if (isLoginOnly) {
            LoginInputState.INPUT_EMAIL_LOGIN_ONLY
        } else {
            LoginInputState.INPUT_EMAIL
        }

        state.init {
            this.inputState = this@AccountLoginActivity.inputState
        }

        // This restores whatever page the state holds: the buttons page by default, or the details
        // page if showDetailsInput ran above.
        showPage(state.page)

        // Reapplying the stored input state sets the email page texts and field visibility, and
        // clears any password.
        updateInputState(state.inputState)

        emailButtonLoginLink.setOnClickListener(::onLoginLinkClicked)
        googleSsoButton.setOnClickListener(::onGoogleSsoClicked)
        facebookSsoButton.setOnClickListener(::onFacebookSsoClicked)
        twitterSsoButton.setOnClickListener(::onTwitterSsoClicked)
        samsungSsoButton.setOnClickListener(::onSamsungSsoClicked)
        helpLinkTextView.setOnClickListener(::onHelpLinkClicked)
        emailNextButton.setOnClickListener(::onNextClicked)
        detailsNextButton.setOnClickListener(::onDetailsNextClicked)
        usernameOrEmailEditText.setOnEditorActionListener(this::onEmailEditorAction)
        passwordEditText.setOnEditorActionListener(this::onPasswordEditorAction)
        // This is posted so contentLayout.height is read after the view has been laid out.
        // Otherwise the starting offset of the slide-in would be zero.
        contentLayout.post {
            animateContentIn()
        }

        val loginLinkEmail = intent.getStringExtra("login_link_email")
        val loginLinkToken = intent.getStringExtra("login_link_token")
        // Both the login-link email and token must be non-empty to sign in directly. A login-link
        // launch without them shows an error toast instead.
        if (!loginLinkEmail.isNullOrEmpty() && !loginLinkToken.isNullOrEmpty()) {
            showProgress(true)
            SignInManager.loginWithLink(loginLinkEmail, loginLinkToken, this)
        } else if (navFrom == "login_link") {
            AndroidUtil.showErrorToast(this, R.string.login_link_error)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // A screen closed without any successful sign-in is reported as a sign-in result with no
        // method and a success value of 0.
        if (!state.authenticated) {
            SignInUsage.trackSignInResult(inFirstLaunch, eventCategory, state.page.usageName, navFrom, null, false, null, 0)
        }
    }

    private fun checkUsernameOrEmail() {
        // When offline, the failure is tracked and the method returns before the button enters its
        // loading state.
        if (SignInUsage.isOffline(this)) {
            SignInManager.trackFailure("no_network", SignInManager.SignInMethod.flipboard, isLoginOnly)
            return
        }

        emailNextButton.startLoading(null)
        val username = usernameOrEmailEditText.text.toString()

        // Text that passes the email validator is checked as an email address; anything else is
        // checked as a username.
        if (emailValidator.isValid(username)) {
            FlipboardManager.instance.flap.client.checkEmail(username)
                .subscribeOnIo()
                // Ignore responses for input that has changed since the request
                .filter { usernameOrEmailEditText.text.toString() == username }
                .observeOnMain()
                .doOnNext { checkEmailResponse: CheckEmailResponse ->
                    if (!isLoginOnly && checkEmailResponse.valid) {
                        // For a sign-up, a valid email moves to the sign-up password step. Error
                        // code 3109 moves to the login password step in either mode. Any other
                        // response marks the field as invalid.
                        updateInputState(LoginInputState.INPUT_PASSWORD_SIGNUP)
                    } else if (checkEmailResponse.errorcode == 3109) {
                        updateInputState(LoginInputState.INPUT_PASSWORD_LOGIN)
                    } else {
                        usernameOrEmailInputLayout.error = reasonInvalidEmailMessage
                    }
                }
                .doFinally { emailNextButton.stopLoading() }
                .subscribe(ObserverAdapter())
        } else {
            FlipboardManager.instance.flap.client.checkUsername(username)
                .subscribeOnIo()
                // Ignore responses for input that has changed since the request
                .filter { usernameOrEmailEditText.text.toString() == username }
                .observeOnMain()
                .doOnNext { checkUsernameResponse: CheckUsernameResponse ->
                    if (checkUsernameResponse.available) {
                        usernameOrEmailInputLayout.error = reasonInvalidEmailMessage
                    } else {
                        updateInputState(LoginInputState.INPUT_PASSWORD_LOGIN)
                    }
                }
                .doFinally { emailNextButton.stopLoading() }
                .subscribe(ObserverAdapter())
        }
    }

    override fun onSsoTokenReceived(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) {
        // The SSO token is exchanged through SignInManager, which reports back to this activity's
        // onSignedIn or onSignInError.
        showProgress(true)
        SignInManager.signInWithSso(serviceId, token, tokenType, apiServerUrl, isLoginOnly, this)
    }

    override fun onSsoError(serviceId: String, errorMessage: String?, errorType: String?) {
        // An SSO error is tracked and then shown through the same dialog path as a failed sign-in.
        SignInManager.trackFailure(errorType, SignInManager.getSignInMethod(serviceId), isLoginOnly)
        onSignInError(errorMessage, null)
    }

    override fun onSsoCancelled(signInMethod: SignInManager.SignInMethod) {
        SignInManager.trackFailure("user_cancelled", signInMethod, isLoginOnly)
    }

    override fun onSignedIn(
        signInMethod: SignInManager.SignInMethod,
        isExistingUser: Boolean,
        userCredential: SignInManager.UserCredential?
    ) {
        // Authentication is recorded first, so closing the screen from any later step is not
        // logged as a failed sign-in.
        state.authenticated = true
        SignInUsage.trackSignInResult(
            inFirstLaunch,
            eventCategory,
            state.page.usageName,
            navFrom,
            signInMethod,
            isExistingUser,
            userCredential,
            1
        )

        AccountAttribution.onAccountAuthenticated(isExistingUser)

        hideProgress()

        // Existing accounts finish immediately. New accounts get their Flipboard account name
        // prefilled and the pending-details flag saved, so an interrupted profile setup can resume
        // at the details page.
        if (isExistingUser) {
            finishAuthentication(true)
        } else {
            fullNameEditText.setText(FlipboardManager.instance.user.getAccount("flipboard")?.name)
            if (inFirstLaunch) {
                LoginManager.completeAccountStep()
            }

            FlipboardManager.instance.sharedPreferences.edit {
                putBoolean("pref_pending_account_details", true)
            }

            showDetailsInput()
        }
    }

    override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {
        hideProgress()
        showLoginError(true, errorMessage)
    }

    /**
     * Focus goes to the first empty field in this order: full name, username, bio. The bio gets
     * focus when the other two are filled. Clearing focus before requesting it makes the request
     * take effect even if that field already has focus.
     */
    private fun focusFirstEmptyField() {
        val fullName = fullNameEditText.text
        when {
            fullName.isNullOrBlank() ->
                fullNameEditText

            usernameEditText.text.isNullOrBlank() ->
                usernameEditText

            else ->
                userBioEditText
        }.run {
            clearFocus()
            requestFocus()
        }
    }

    private fun updateDetailsNextButton() {
        // The button is enabled only when full name, username and bio all validate and the
        // username layout reports valid input. Calling validate also updates the error shown in
        // each layout.
        val isValid = fullNameEditText.validate(fullNameTextLayout) && usernameEditText.isValid() && userBioEditText.validate(userBioTextLayout) && usernameTextLayout.hasValidInput
        detailsNextButton.isEnabled = isValid
        detailsNextButton.setTextColor(if (isValid) whiteColorRes else white30ColorRes)
    }

    private fun finishAuthentication(loggedIntoExistingAccount: Boolean) {
        AndroidUtil.hideSoftKeyboard(contentView)

        // The result is set before finish so the caller receives RESULT_OK together with the
        // existing-account flag that startForResult reads into LoginResult.
        setResult(RESULT_OK, Intent().putExtra("logged_into_existing_account", loggedIntoExistingAccount))
        val k: LoginEvent = if (loggedIntoExistingAccount) {
            ExistingAccountLoginEvent()
        } else {
            AccountCreatedEvent()
        }
        // Existing sign-ins post an ExistingAccountLoginEvent and new accounts an
        // AccountCreatedEvent. The session is then started for the current user id.
        LoginManager.eventBus.post(k)
        val uid = FlipboardManager.instance.user.uid
        SessionManager.onLogin(uid, true)
        // Because finish animates before the activity actually closes, the account setup and the
        // main-activity launch below still run from a live activity.
        finish()

        if (intent.getBooleanExtra("extra_setup_account_after_login", false)) {
            SignInManager.setupAccount(loggedIntoExistingAccount, navFrom)
        }

        if (intent.getBooleanExtra("extra_launch_main_activity_after_login", false)) {
            // NEW_TASK together with CLEAR_TASK starts the launch activity in a fresh task,
            // replacing the activities already in it.
            startActivity(LaunchActivity.createIntent(this, "firstlaunch").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
        }
    }

    /**
     * The trimmed full name, the chosen avatar URL, the username and the bio are sent together in
     * one profile update. The subscription is tied to this activity's lifecycle.
     */
    private fun submitAccountDetails() {
        val fullName = fullNameEditText.text.toString().trim()
        val avatarFileUrl = avatarChooserComponent.imageUrl
        val username = usernameEditText.text.toString()
        val bio = userBioEditText.text.toString()
        FlipboardManager.instance.updateUserProfile(fullName, avatarFileUrl, bio, username)
            .observeOnMain()
            .bindToLifecycle(this)
            .subscribe(object : ObserverAdapter<UserInfo>() {
                // Only a completed update logs a successful exit from the details page and clears
                // the pending-details flag.
                override fun onComplete() {
                    UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
                        set(UsageEvent.CommonEventData.type, LoginStep.DETAILS_INPUT.usageName)
                        set(UsageEvent.CommonEventData.success, 1)
                    }.submit()

                    FlipboardManager.instance.sharedPreferences.edit {
                        putBoolean("pref_pending_account_details", false)
                    }

                    finishAuthentication(false)
                }

                // A failed update still finishes authentication as a new account, but the
                // pending-details flag stays set.
                override fun onError(e: Throwable) {
                    finishAuthentication(false)
                }
            })
    }

    private fun startEmailSignIn() {
        // Starting email sign-in always resets to the base input state, whatever step was shown
        // before.
        inputState = if (isLoginOnly) LoginInputState.INPUT_EMAIL_LOGIN_ONLY else LoginInputState.INPUT_EMAIL
        state.inputState = inputState
        updateInputState(state.inputState)
        SignInUsage.trackSignInStart(inFirstLaunch, eventCategory, navFrom, SignInManager.SignInMethod.flipboard)
        val retrieveListener = object : CredentialStore.RetrieveListener {
            override fun onCredentialRetrieved(userCredential: SignInManager.UserCredential) {
                showProgress(true)
                SignInManager.signInWithCredential(userCredential, true, this@AccountLoginActivity)
            }

            override fun onCredentialUnavailable() {
                resetToEmailInput()
            }
        }
        // A saved credential is tried first unless saved credentials are skipped. When
        // retrieveSavedCredential returns true, this method stops and the listener's callbacks
        // continue the flow, either signing in or falling back to email input.
        if (!FlipboardManager.skipSavedCredentials) {
            if (loginHelper.retrieveSavedCredential(true, retrieveListener)) {
                return
            }
        }
        resetToEmailInput()
    }

    private fun resetToEmailInput() {
        // Clearing the fields triggers their text watchers, which set "required" errors. The
        // errors are cleared after the text so the page opens without error messages.
        state.errorMessage = null
        usernameOrEmailEditText.setText(null)
        passwordEditText.setText(null)
        fullNameEditText.setText(null)
        usernameOrEmailInputLayout.error = null
        passwordInputLayout.error = null
        fullNameEditText.error = null
        val t = state.page
        // The slide animation and the enter event happen only when arriving from another page, not
        // when the email page is already shown.
        if (t != LoginStep.EMAIL_INPUT) {
            viewFlipper.apply {
                setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_end)
                setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_start)
            }
            showPage(LoginStep.EMAIL_INPUT)

            UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
                .set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                .set(UsageEvent.CommonEventData.method, if (inFirstLaunch) UsageEvent.MethodEventData.unknown else SignInUsage.currentMethodEventData())
                .submit()
        }

        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            usernameOrEmailEditText.requestFocus()
        } else {
            checkUsernameOrEmail()
        }
    }

    private fun submitEmailCredentials() {
        // A sign-in happens only in the login password step. Any other password step creates an
        // account.
        val isSignIn = state.inputState == LoginInputState.INPUT_PASSWORD_LOGIN

        if (SignInUsage.isOffline(this)) {
            SignInManager.trackFailure("no_network", SignInManager.SignInMethod.flipboard, isSignIn)
            return
        }

        // If the next button is not clickable, no request is sent.
        if (!emailNextButton.isClickable) {
            return
        }

        emailNextButton.startLoading(if (isSignIn) signingInMessage else createAccountProgressMessage)

        val username = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()
        val isLogin = isSignIn

        // This listener replaces the activity's own SignInListener for email credentials. It
        // tracks the exit from the email page with new-user or existing-user data.
        val signInListener = object : SignInManager.SignInListener {
            override fun onSignedIn(
                signInMethod: SignInManager.SignInMethod,
                isExistingUser: Boolean,
                userCredential: SignInManager.UserCredential?
            ) {
                state.authenticated = true
                UsageEvent.create(UsageEvent.EventAction.exit, eventCategory).apply {
                    set(UsageEvent.CommonEventData.type, LoginStep.EMAIL_INPUT.usageName)
                    set(UsageEvent.CommonEventData.method, if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                    set(UsageEvent.CommonEventData.success, 1)
                }.submit()

                SignInUsage.trackSignInResult(
                    inFirstLaunch,
                    eventCategory,
                    state.page.usageName,
                    navFrom,
                    signInMethod,
                    isExistingUser,
                    userCredential,
                    1
                )

                // Attribution is recorded only for the account-creation path.
                if (!isLogin) {
                    AccountAttribution.onAccountAuthenticated(isExistingUser)
                }

                // The rest runs only after saveCredential calls back. An existing user finishes; a
                // new user gets the pending-details flag and the details page, and the button
                // leaves its loading state.
                loginHelper.saveCredential(userCredential) {
                    if (isExistingUser) {
                        finishAuthentication(true)
                    } else {
                        if (inFirstLaunch) {
                            LoginManager.completeAccountStep()
                        }
                        FlipboardManager.instance.sharedPreferences.edit {
                            putBoolean("pref_pending_account_details", true)
                        }
                        showDetailsInput()
                        emailNextButton.stopLoading()
                    }
                }
            }

            override fun onSignInError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {
                // On error the button leaves its loading state. The error dialog is the login
                // style or the account-creation style depending on isLogin.
                emailNextButton.stopLoading()
                showLoginError(isLogin, errorMessage)
            }
        }
        if (isLogin) {
            SignInManager.login(username, password, state.errorMessage, true, signInListener)
        } else {
            SignInManager.createAccount(username, password, null, state.errorMessage, signInListener)
        }
    }

    /**
     * The login-link button is made unclickable and the next button shows progress until the
     * request's callback runs, so the link cannot be requested twice at once.
     */
    private fun requestLoginLink() {
        emailButtonLoginLink.isClickable = false
        emailNextButton.startLoading(signingInMessage)
        AndroidUtil.hideSoftKeyboard(contentView)

        val username = usernameOrEmailEditText.text.toString().trim()
        SignInManager.requestLoginLink(username) {
            emailButtonLoginLink.isClickable = true
            emailNextButton.stopLoading()
            // A null callback value means the link was requested, and the "check your email" page
            // slides in. A non-null value is shown as a login error message.
            if (it == null) {
                viewFlipper.apply {
                    setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_end)
                    setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_start)
                }
                showPage(LoginStep.LOGIN_LINK_CHECK_EMAIL)
            } else {
                showLoginError(true, it)
            }
        }
    }

    private fun openAccountHelp() {
        openUrl(this, null, FlipboardManager.instance.resolveUrl(ConfigManager.config().accountHelpURLString), navFrom)
    }

    private fun onNextClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // In the base state the next button checks the typed account. In a password state it
        // submits the credentials.
        if (state.inputState == inputState) {
            checkUsernameOrEmail()
        } else {
            submitEmailCredentials()
        }
    }

    private fun onEmailNextClicked(@Suppress("UNUSED_PARAMETER") v: View) {
        startEmailSignIn()
    }

    private fun onLoginLinkClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        requestLoginLink()
    }

    private fun onGoogleSsoClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        loginHelper.startSignIn(SignInManager.SignInMethod.google, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onFacebookSsoClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        loginHelper.startSignIn(SignInManager.SignInMethod.facebook, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onTwitterSsoClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        loginHelper.startSignIn(SignInManager.SignInMethod.twitter, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onSamsungSsoClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        loginHelper.startSignIn(SignInManager.SignInMethod.samsung, inFirstLaunch, isLoginOnly, navFrom)
    }

    private fun onHelpLinkClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        openAccountHelp()
    }

    private fun onDetailsNextClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        submitAccountDetails()
    }

    private fun onEmailEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The action counts only for the IME "next" action or an Enter key event, and only when
        // the field has no error. Returning false leaves the event to the default handling.
        val enter = (actionId == EditorInfo.IME_ACTION_NEXT
                ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))
                &&
                usernameOrEmailInputLayout.error == null
        if (enter) {
            onNextClicked(v)
        }
        return enter
    }

    private fun onPasswordEditorAction(
        @Suppress("UNUSED_PARAMETER") v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Submitting from the password field requires the "done" action or Enter, and no error on
        // either the password or the username-or-email field.
        val enter = (actionId == EditorInfo.IME_ACTION_DONE
                ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))
                &&
                passwordInputLayout.error == null
                &&
                usernameOrEmailInputLayout.error == null
        if (enter) {
            submitEmailCredentials()
        }
        return enter
    }

    private fun onSkipClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // Skipping during first launch still completes the account step, and the caller gets
        // RESULT_OK without the existing-account extra.
        if (inFirstLaunch) {
            LoginManager.completeAccountStep()
        }
        setResult(RESULT_OK)
        finish()
    }

    private fun animateContentIn() {
        // The content starts one full height below its place and slides up over 300 ms, mirroring
        // the animation in finish.
        contentLayout.translationY = contentLayout.height.toFloat()
        contentLayout.animate()
            .translationY(0f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(300L)
    }

    private fun onDetailsStateChanged() {
        updateDetailsNextButton()
    }

    private fun onAvatarChooserDone() {
        focusFirstEmptyField()
    }

    /**
     * The parameter shadows the state field, so this.state is the shared AccountLoginState.
     * Clearing the password triggers its watcher, which sets a "required" error, so the error is
     * reset right after.
     */
    private fun updateInputState(state: LoginInputState) {
        this.state.inputState = state
        emailHeaderTextView.setText(state.headerTextResId)
        emailSubheaderTextView.setText(state.subheaderTextResId)
        emailNextButton.setText(state.buttonTextResId)
        passwordEditText.setText(null)
        passwordInputLayout.error = null

        when (state) {
            // The first branch compares against the activity's base inputState rather than a fixed
            // constant, so it matches both INPUT_EMAIL and INPUT_EMAIL_LOGIN_ONLY, whichever the
            // mode uses.
            inputState -> {
                passwordInputLayout.visibility = View.GONE
                emailButtonLoginLink.visibility = View.GONE
            }

            // Only the login password step shows the login-link button and the help link. Other
            // password steps show just the password field.
            LoginInputState.INPUT_PASSWORD_LOGIN -> {
                passwordInputLayout.visibility = View.VISIBLE
                emailButtonLoginLink.visibility = View.VISIBLE
                passwordEditText.requestFocus()
            }

            else -> {
                passwordInputLayout.visibility = View.VISIBLE
                emailButtonLoginLink.visibility = View.GONE
                passwordEditText.requestFocus()
            }
        }

        helpLinkTextView.visibility =
            if (state == LoginInputState.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    private fun showPage(page: LoginStep) {
        // LoginStep.index must be the position of that page among the ViewFlipper's children.
        state.page = page
        viewFlipper.displayedChild = page.index
    }

    private fun showDetailsInput() {
        // Pages slide forward from the end side. The enter event is logged and the first empty
        // details field gets focus.
        viewFlipper.apply {
            setInAnimation(this@AccountLoginActivity, R.anim.slide_in_from_end)
            setOutAnimation(this@AccountLoginActivity, R.anim.slide_out_to_start)
        }
        val t: LoginStep = LoginStep.DETAILS_INPUT
        showPage(t)

        UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
            .set(UsageEvent.CommonEventData.type, t.usageName)
            .submit()

        focusFirstEmptyField()
    }

    private fun showLoginError(isLogin: Boolean, errorMessage: String?) {
        // A null or blank message is replaced with the generic "please try again later" text.
        val errorMessageChecked = if (errorMessage.isNullOrBlank()) {
            getString(R.string.please_try_again_later)
        } else {
            errorMessage
        }

        val context = this
        if (isLogin) {
            val b = FLAlertDialogBuilder(this)
            b.setDialogTitle(getString(R.string.generic_login_err_title))
            b.setPositiveButton(R.string.ok_button, null)
            b.setNegativeButton(R.string.help_button) { _, _ ->
                openUrl(context, null, FlipboardManager.instance.resolveUrl(ConfigManager.config().accountHelpURLString), navFrom)
            }
            b.setMessageText(errorMessageChecked)
            // The login-style dialog is posted to the content view, so it is shown after the
            // current UI work finishes.
            contentView.post { showDialog(b) }
        } else {
            DialogHandler.showErrorDialog(
                context,
                getString(R.string.createaccount_failed_title),
                errorMessageChecked,
                false
            )
        }
    }

    /**
     * isLogin only picks the message. Every call in this class passes true, so the "signing in"
     * text is shown. The dialog cannot be cancelled by the user.
     */
    private fun showProgress(isLogin: Boolean) {
        val progressString = if (isLogin) {
            R.string.signing_in
        } else {
            R.string.fl_account_progress_create
        }

        progressDialog.setMessage(progressString).setCancelable(false).show()
    }

    /**
     * This holds the page, typed email, input state, authentication flag and error message that
     * the activity reads back in onCreate, onBackPressed and onDestroy.
     */
    class AccountLoginState(
        private val branchProvider: BranchProvider
    ) : ActivityState() {
        var page = LoginStep.BUTTONS
        var email = ""
        var inputState = LoginInputState.INPUT_EMAIL
        var authenticated = false
        var errorMessage: String? = null

        /**
         * This guard makes init run its block only on the first call for a given state object.
         * Later calls keep the existing values, including inputState.
         */
        private var initialized = false

        /**
         * Whether the app was opened through a Branch link is asked from the provider on every
         * read. eventCategory reads it once and caches the result.
         */
        val isFromBranch: Boolean
            get() = branchProvider.wasOpenedViaBranch()

        fun init(initialization: AccountLoginState.() -> Unit) {
            if (!initialized) {
                initialized = true
                initialization()
            }
        }
    }

    companion object LoginLauncher {
        /**
         * These extras are the ones onCreate reads. navFrom may be null, and onCreate then falls
         * back to "unknown".
         */
        fun createIntent(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String?,
            setupAccountAfterLogin: Boolean = false
        ): Intent {
            return Intent(context, AccountLoginActivity::class.java).apply {
                putExtra("extra_is_login_only", isLoginOnly)
                putExtra("in_first_launch", inFirstLaunch)
                putExtra("extra_nav_from", navFrom)
                putExtra("extra_setup_account_after_login", setupAccountAfterLogin)
            }
        }

        @JvmStatic
        fun startFromBriefingCard(
            context: Context,
            isLoginOnly: Boolean,
            inFirstLaunch: Boolean,
            navFrom: String,
            action: TypedTopic
        ) {
            context.apply {
                // Although false is passed here, the extra is overwritten with true below, so
                // launches from a briefing card always set up the account and launch the main
                // activity after login.
                val intent = createIntent(this, isLoginOnly, inFirstLaunch, navFrom, false)
                    .apply {
                        putExtra("extra_setup_account_after_login", true)
                        putExtra("extra_launch_main_activity_after_login", true)
                        putExtra("briefing_action_type", action.actionType)
                        putExtra("briefing_topic_name", action.topicName)
                    }
                // The default activity transition is turned off only when the context is an
                // Activity. The screen's own slide-in animation is used instead.
                startActivity(intent)
                (context as? Activity)?.overridePendingTransition(0, 0)
            }
        }

        @JvmStatic
        fun startWithLoginLink(context: Context, email: String?, token: String?) {
            context.apply {
                // This intent carries no login-only, first-launch or skip extras, so onCreate uses
                // false for all of them and signs in with the email and token.
                val intent = Intent(context, AccountLoginActivity::class.java)
                    .apply {
                        putExtra("extra_launch_main_activity_after_login", true)
                        putExtra("extra_nav_from", "login_link")
                        putExtra("login_link_email", email)
                        putExtra("login_link_token", token)
                    }
                startActivity(intent)
            }
        }

        /** Sign-up from a briefing card or a push: as [startFromBriefingCard]. */
        @JvmStatic
        fun startFromBriefing(context: Context, isLoginOnly: Boolean, inFirstLaunch: Boolean, navFrom: String, action: TypedTopic) =
            startFromBriefingCard(context, isLoginOnly, inFirstLaunch, navFrom, action)

        /** The sign-in links of the e-mails: as [startWithLoginLink]. */
        @JvmStatic
        fun startFromLoginLink(context: Context, email: String?, token: String?) = startWithLoginLink(context, email, token)

        /** Sign-in or sign-up for a result: as [startForResult]. */
        fun startLogin(
            activity: FlipboardActivity,
            navFrom: String?,
            navAction: TypedTopic? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            clearTopActivityStack: Boolean = false,
            requestCode: Int = 2421,
            onResult: (LoginResult) -> Unit
        ) = startForResult(activity, navFrom, navAction, isLoginOnly, inFirstLaunch, showSkipButton, setupAccountAfterLogin, clearTopActivityStack, requestCode, onResult)

        @JvmStatic
        fun startForResult(
            activity: FlipboardActivity,
            navFrom: String?,
            navAction: TypedTopic? = null,
            isLoginOnly: Boolean = false,
            inFirstLaunch: Boolean = false,
            showSkipButton: Boolean = false,
            setupAccountAfterLogin: Boolean = true,
            clearTopActivityStack: Boolean = false,
            requestCode: Int = 2421,
            onResult: (LoginResult) -> Unit
        ) {
            // The briefing extras are added only when an action is given. Without them onCreate
            // falls back to the generic headers.
            val intent = createIntent(activity, isLoginOnly, inFirstLaunch, navFrom, setupAccountAfterLogin)
                .apply {
                    if (navAction != null) {
                        putExtra("briefing_action_type", navAction.actionType)
                        putExtra("briefing_topic_name", navAction.topicName)
                    }
                    putExtra("extra_show_skip_button", showSkipButton)

                    if (clearTopActivityStack) {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                }

            // LoginResult receives the raw result code and whether it was RESULT_OK. It also
            // receives whether it was RESULT_OK with a user that is not anonymous, and whether the
            // existing-account extra was true. A skip or a close without data gives false for that
            // last flag.
            activity.launchActivityForResult(intent, requestCode) { _, resultCode: Int, data: Intent? ->
                onResult(
                    LoginResult(
                        resultCode,
                        resultCode == Activity.RESULT_OK,
                        resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.isAnonymous(),
                        data != null && data.getBooleanExtra("logged_into_existing_account", false),
                        data
                    )
                )
            }
            // The default transition is disabled because the activity animates its own content in
            // and out.
            activity.overridePendingTransition(0, 0)
        }
    }
}
