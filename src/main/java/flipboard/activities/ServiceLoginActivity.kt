package flipboard.activities

import app.ads2.SignInManager
import app.ads2.HelpshiftHelper.showFaq as showHelp
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.IconButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.gui.section.SectionLauncher
import flipboard.io.ApiCookieJar as FlipboardCookieJar
import flipboard.json.Json
import flipboard.model.ConfigService
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.DialogHelper.dismissDialogAsync
import flipboard.service.DialogHelper.showAuthenticatingDialog
import flipboard.service.DialogHelper.showErrorDialog
import flipboard.service.DialogHelper.showLoadingDialog
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import app.sso.GoogleSignIn
import app.sso.SignInResultListener
import app.rx.ApiSubscriber
import app.feed.text.hideKeyboardInActivity
import app.feed.text.showShortToastRes
import app.math.UrlUtils.decodeUrlQuietly
import app.math.StringFormatter.format as formatString
import app.math.DisplayUtils.isIntentResolvable
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.textfield.TextInputLayout
import java.util.regex.Pattern

class ServiceLoginActivity : FlipboardActivity() {
    private val reasonRequiredText: String by bindString(R.string.fl_account_reason_required)
    private val whiteColor: Int by bindColor(R.color.white)
    private val white30Color: Int by bindColor(R.color.white_30)
    /**
     * Comes from the "service" extra. It selects the ConfigService and the login URL, and becomes
     * the usage target id; completeLogin does nothing while it is null.
     */
    private var serviceName: String? = null
    private var serviceHost: String? = null
    /**
     * When true, the web path loads the subscribe URL instead of the login URL; serviceHost is
     * used only for the login URL.
     */
    private var subscribe = false
    /**
     * When present, appended to the web login URL as a token query parameter.
     */
    private var queryToken: String? = null
    /**
     * When set, this section id is opened after login in preference to the section returned by
     * handleServiceLogin.
     */
    private var entrySectionId: String? = null
    private var usageOpenedFrom: String? = null
    /**
     * Set in onCreate only after the lookup succeeds; updateTabletLayout returns early while it is
     * null.
     */
    private var config: ConfigService? = null
    /**
     * Set only by the web path, so onBackPressed falls straight to the default behaviour for
     * native and Google sign-in.
     */
    private var webView: FLWebView? = null
    /**
     * Uptime in milliseconds of the last back press that was allowed to walk WebView history.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Created only for youtube with Play services available; onActivityResult forwards results to
     * it.
     */
    private var signInHelper: GoogleSignIn? = null
    /**
     * Builds the native form. Both watchers re-validate their own field and recompute the button,
     * and the final updateButtonState call makes the button start disabled before anything is
     * typed.
     */
    private fun setupNativeLogin(configService: ConfigService) {
        setContentView(R.layout.service_login_native)
        val toolbar = findViewById<FLToolbar>(R.id.service_login_native_toolbar)
        // Bluesky gets a fixed title with a beta label; every other service shows its configured
        // name.
        if (configService.id == "bluesky") {
            toolbar.setTitle("Bluesky (beta)")
        } else {
            toolbar.setTitle(configService.name)
        }
        val helpButton = LayoutInflater.from(this@ServiceLoginActivity)
            .inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
        with(helpButton) {
            setText(R.string.help_button)
            isAllCaps = true
            setOnClickListener(fun(view: View?) {
                showHelp(this@ServiceLoginActivity)
            })
        }
        toolbar.addView(helpButton)
        setupToolbar(toolbar)
        val usernameLayout: TextInputLayout = findViewById(R.id.service_login_native_username_or_email_input_layout)
        val username = findViewById<EditText>(R.id.service_login_native_username_or_email)
        val passwordLayout: TextInputLayout = findViewById(R.id.service_login_native_password_input_layout)
        val password = findViewById<EditText>(R.id.service_login_native_password)
        val loginButton = findViewById<IconButton>(R.id.service_login_native_login_button)
        username.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // isBlank treats whitespace-only input as empty, which matches the rule
                    // updateButtonState uses, so the error and the disabled button agree.
                    usernameLayout.setError(
                        if (s != null && !s.isBlank()) {
                            null
                        } else {
                            reasonRequiredText
                        },
                    )
                    updateButtonState(username, password, loginButton)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            },
        )
        password.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    passwordLayout.setError(
                        if (s != null && !s.isBlank()) {
                            null
                        } else {
                            reasonRequiredText
                        },
                    )
                    updateButtonState(username, password, loginButton)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            },
        )
        // The username is trimmed but the password is sent exactly as typed.
        loginButton.setOnClickListener(fun(view: View) {
            val appPassword = password.text.toString()
            // Bluesky expects an app password, not the account password
            if (configService.id == "bluesky" &&
                !TOKEN_PATTERN.matcher(appPassword).matches()
            ) {
                // On a mismatch the user confirms before continuing: accept still calls
                // performLogin with the same values, and cancel leaves the form untouched.
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.bluesky_app_password_check_title)
                    .setMessage(R.string.bluesky_app_password_check_message)
                    .setPositiveButton(R.string.bluesky_app_password_check_accept) { _, _ ->
                        performLogin(configService, username.text.toString().trim(), appPassword)
                    }.setNegativeButton(R.string.cancel_button, null)
                    .show()
            } else {
                performLogin(configService, username.text.toString().trim(), appPassword)
            }
        })
        updateButtonState(username, password, loginButton)
    }

    /**
     * Enabled only when both fields hold a non-whitespace character. The dimmed 30% white colour
     * makes the disabled state visible.
     */
    private fun updateButtonState(usernameText: EditText, passwordText: EditText, nativeLoginButton: IconButton) {
        val isEnabled = !usernameText.text.isBlank() && !passwordText.text.isBlank()
        nativeLoginButton.isEnabled = isEnabled
        nativeLoginButton.setTextColor(
            if (isEnabled) {
                whiteColor
            } else {
                white30Color
            },
        )
    }

    /**
     * Sizes the dialog-style web login on tablets from the config, in dp converted to pixels; a
     * dimension of 0 means WRAP_CONTENT. Example: a width of 500 dp at density 2.0 becomes 1000
     * px. The gate checks only the portrait values, so landscape sizes apply only when a portrait
     * size is non-zero.
     */
    private fun updateTabletLayout() {
        val configService = config ?: return
        if (configService.loginPageTabletPortraitWidth > 0 || configService.loginPageTabletPortraitHeight > 0) {
            val width: Int
            val height: Int
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = configService.loginPageTabletPortraitWidth
                height = configService.loginPageTabletPortraitHeight
            } else {
                width = configService.loginPageTabletLandscapeWidth
                height = configService.loginPageTabletLandscapeHeight
            }
            // The size goes on the first child of the content view. If the content view is not a
            // ViewGroup, or it has no child, nothing changes.
            val viewGroup = getContentView() as? ViewGroup ?: return
            val contentView = viewGroup.getChildAt(0) ?: return
            val layoutParams = contentView.layoutParams
            val metrics = resources.displayMetrics
            layoutParams.width = if (width == 0) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width.toFloat(), metrics).toInt()
            }
            layoutParams.height = if (height == 0) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height.toFloat(), metrics).toInt()
            }
            contentView.layoutParams = layoutParams
        }
    }

    /**
     * Posts the credentials to the service's own endpoint when the config has one, otherwise to
     * xauthLogin with the service id. The username travels under the configured key, or "username"
     * if none is set.
     */
    private fun performLogin(configService: ConfigService, usernameOrEmail: String, password: String) {
        hideKeyboardInActivity(this)
        showAuthenticatingDialog(this)
        val emailField: Map<String, String> =
            mapOf(
                (configService.authenticationUserNameKey ?: "username") to usernameOrEmail,
            )
        val endpoint = configService.authenticationEndPoint
        val api =
            if (endpoint != null) {
                FlipboardManager.getInstance().apiClient().api().loginWithEndpoint(endpoint, emailField, password)
            } else {
                FlipboardManager.getInstance().apiClient().api().xauthLogin(emailField, password, configService.id)
            }
        // The request runs on the IO scheduler and its result is handled on the main thread,
        // because the handlers touch dialogs and toasts. Both doOnNext and doOnError dismiss the
        // authenticating dialog. A failed result only shows a toast and leaves the form open for
        // another try.
        api.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .doOnNext {
                dismissDialogAsync(this, "authenticating")
                if (it.success) {
                    showShortToastRes(this, R.string.native_sign_in_progress_login_succeeded)
                    completeLogin(it.get())
                    LOG.info("native login, service: %s", serviceName)
                } else {
                    showShortToastRes(this, R.string.native_sign_in_progress_login_failed)
                }
            }.doOnError {
                dismissDialogAsync(this, "authenticating")
                showShortToastRes(this, R.string.native_sign_in_progress_login_failed)
            }.subscribe(ApiSubscriber())
    }

    /**
     * Phones fill the window with MATCH_PARENT (-1). Tablets use the dialog layout with
     * WRAP_CONTENT (-2), which updateTabletLayout then overrides with configured sizes.
     */
    private fun setupWebLogin() {
        if (!FlipboardManager.getInstance().isTabletMode) {
            setContentView(R.layout.service_login_web)
            window.setLayout(-1, -1)
        } else {
            setContentView(R.layout.service_login_web_dialog)
            window.setLayout(-2, -2)
            updateTabletLayout()
        }
        autoRotate = false
        val session = FlipboardManager.getInstance().currentUser()
        val urlManager = FlipboardManager.getInstance().urlManager()
        var loginUrl =
            if (subscribe) {
                urlManager.subscribeUrl(session, serviceName)
            } else {
                urlManager.loginUrl(session, serviceName, serviceHost)
            }
        // the token stays out of the log
        val loggedUrl = loginUrl
        if (queryToken != null) {
            loginUrl =
                if (loginUrl!!.contains("?")) {
                    formatString(
                        "%s&token=%s",
                        loginUrl,
                        queryToken,
                    )
                } else {
                    formatString("%s?token=%s", loginUrl, queryToken)
                }
        }
        LOG.info("login: %s -> %s", serviceName, loggedUrl)
        // The WebView saves no passwords or form data and bypasses the cache, so credentials typed
        // on the page are not kept by it.
        webView = findViewById<FLWebView>(R.id.web_view).also {
            val webSettings = it.settings
            webSettings.setSavePassword(false)
            webSettings.setSaveFormData(false)
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        }
        // Clears the WebView's cookies, then copies every cookie from the app's HTTP client jar.
        // Page requests then carry the same cookies as the app's API calls. flush writes the store
        // before the first load.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.setAcceptCookie(true)
        val cookies = FlipboardManager.getInstance().networkManager().httpClient().cookieJar as? FlipboardCookieJar
        cookies?.cookies?.forEach { cookie ->
            cookieManager.setCookie(cookie.domain, cookie.toString())
        }
        cookieManager.flush()
        webView?.webViewClient =
            object : WebViewClient() {
                // The isActive checks keep callbacks that arrive after the activity is no longer
                // active from touching its dialogs or reporting page starts.
                override fun onPageFinished(view: WebView, url: String) {
                    LOG.info("page end: %s", url)
                    if (isActive) {
                        dismissDialogAsync(this@ServiceLoginActivity, "loading")
                    }
                }

                override fun onPageStarted(view: WebView, url: String, favIcon: Bitmap?) {
                    LOG.info("page start: %s", url)
                    if (isActive) {
                        FlipboardManager.getInstance().networkManager().notifyPageStarted(url)
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (!isActive) {
                        return true
                    }
                    LOG.info("loading: %s", url)
                    if (url.startsWith("flipboard://yoyo?json=")) {
                        val json: UserInfo = Json.fromStringAs(decodeUrlQuietly(url.substring(22)), UserInfo::class.java) ?: UserInfo()
                        if (json.success) {
                            showLoadingDialog(this@ServiceLoginActivity)
                            completeLogin(json.get())
                        } else if (json.errorcode == 1103) {
                            LOG.info("%s: login was canceled: %s", serviceName, json)
                            finish()
                        } else {
                            dismissDialogAsync(this@ServiceLoginActivity, "loading")
                            // Prefers the server's display message and falls back to the generic
                            // login error text.
                            val message = json.displaymessage ?: resources.getString(R.string.generic_login_err_msg)
                            showErrorDialog(this@ServiceLoginActivity, getString(R.string.generic_login_err_title), message, true)
                        }
                        return true
                    }
                    // Opens the "url" query parameter in an outside app. The WebView stays on its
                    // current page because true is returned.
                    if (url.startsWith("flipboard://openUrl?url=")) {
                        dismissDialogAsync(this@ServiceLoginActivity, "loading")
                        val nextUrl = Uri.parse(url).getQueryParameter("url")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nextUrl)))
                        return true
                    }
                    if (url.startsWith("market:")) {
                        dismissDialogAsync(this@ServiceLoginActivity, "loading")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                    // Mail links are handed off only when some app can take ACTION_SENDTO, and the
                    // login screen closes first. If none can, the link falls through and the
                    // WebView tries to load it.
                    if (url.startsWith("mailto:")) {
                        val mailIntent = Intent(Intent.ACTION_SENDTO).setDataAndType(Uri.parse(url), "text/html")
                        if (isIntentResolvable(this@ServiceLoginActivity, mailIntent)) {
                            finish()
                            startActivity(mailIntent)
                            return true
                        }
                    }
                    // Returning false lets the WebView load the URL itself; the loading dialog
                    // shown here is dismissed in onPageFinished.
                    showLoadingDialog(this@ServiceLoginActivity)
                    return false
                }
            }
        // This first loading dialog is dismissed by onPageFinished. The URL is logged without the
        // token.
        showLoadingDialog(this)
        LOG.info("load url %s", loggedUrl)
        webView?.loadUrl(loginUrl)
    }

    override fun getPageName() = "service_login"

    /**
     * Only the Google sign-in path starts an activity for a result, so the forward is a no-op when
     * signInHelper is null.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        signInHelper?.handleActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Example: with lastBackPressTime at 0, a press at 1000 ms is accepted, stored, and goes back
     * one page. A press at 1300 ms is 300 ms later, so it closes the activity. A press that is
     * accepted with no history left also closes it.
     */
    override fun onBackPressed() {
        val webView = webView
        if (webView != null) {
            val eventTime = SystemClock.uptimeMillis()
            val isCurrentTouchEnabled = FlipboardManager.getInstance().isCurrentTouchEnabled
            // Back presses closer than 400 ms apart, or arriving while a touch is active, skip
            // WebView history and close the activity instead.
            if (!isCurrentTouchEnabled && eventTime - lastBackPressTime >= 400L) {
                lastBackPressTime = eventTime
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
            }
        }
        super.onBackPressed()
    }

    /**
     * Re-applies the tablet size for the new orientation. It does nothing until config is set and
     * when the orientation-specific sizes are all 0.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateTabletLayout()
    }

    /**
     * Checks isFinishing after super, because the base class may already have finished the
     * activity. In that case no extras are read and no login UI is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        intent.let {
            serviceName = it.getStringExtra("service")
            serviceHost = it.getStringExtra("service_host")
            subscribe = it.getBooleanExtra("subscribe", false)
            queryToken = it.getStringExtra("extra_query_parameter_token")
            entrySectionId = it.getStringExtra("extra_entry_section_id")
            usageOpenedFrom = it.getStringExtra("extra_usage_login_opened_from")
        }
        val configService = FlipboardManager.getInstance().getConfigServiceByName(serviceName)
        // An unknown or missing service name closes the screen at once, without setting a result.
        if (configService == null) {
            LOG.debug("missing service for ServiceLoginActivity")
            finish()
            return
        }
        config = configService
        // youtube without Play services is not special-cased and takes the native or web path that
        // its config selects.
        if (serviceName == "youtube" &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS
        ) {
            signInHelper =
                GoogleSignIn(
                    this,
                    GoogleSignIn.GoogleAuthScope.YouTube,
                    3242,
                    object : SignInResultListener {
                        override fun onSignInSuccess(
                            serviceId: String,
                            token: String,
                            tokenType: String?,
                            apiServerUrl: String?,
                        ) {
                            // Exchanges the Google token for a login on the IO scheduler.
                            // LoginResultCallback then either completes the login or shows an
                            // error.
                            FlipboardManager.getInstance().apiClient().api().loginWithToken(serviceName, token, tokenType)
                                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                                .subscribe(LoginResultCallback())
                        }

                        override fun onSignInError(
                            serviceId: String,
                            errorMessage: String?,
                            errorType: String?,
                        ) {
                            // The error dialog is skipped unless the activity is resumed. In
                            // either case the activity stays open.
                            if (this@ServiceLoginActivity.isResumed()) {
                                showErrorDialog(this@ServiceLoginActivity, getString(R.string.generic_login_err_title), errorMessage, true)
                            }
                        }

                        override fun onSignInCancel(signInMethod: SignInManager.SignInMethod) =
                            run {
                                showShortToastRes(this@ServiceLoginActivity, R.string.google_sign_in_error_aborted)
                                finish()
                            }
                    },
                )
            signInHelper?.startSignIn(this)
        } else if (configService.authenticationMode == "native") {
            setupNativeLogin(configService)
        } else {
            setupWebLogin()
        }
    }

    /**
     * The shared success step for all three paths. The result is set to OK before
     * handleServiceLogin runs, and its completion is posted to the main thread so the section
     * launch and finish happen there.
     */
    internal fun completeLogin(userInfo: UserInfo) {
        val serviceName = serviceName ?: return
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social).let {
            it.set(UsageEvent.CommonEventData.target_id, serviceName)
            it.set(UsageEvent.CommonEventData.nav_from, usageOpenedFrom)
            it.submit()
        }
        setResult(Activity.RESULT_OK)
        FlipboardManager.getInstance().prepareServiceLogin(serviceName)
        FlipboardManager.getInstance().handleServiceLogin(serviceName, userInfo, "social_login") { _, section, _ ->
            FlipboardManager.getInstance().postOnMainThread { openSectionAndFinish(section) }
        }
    }

    /**
     * Does nothing, and does not finish, if the activity is no longer active. When neither an
     * entry section id nor a returned section exists, it only finishes.
     */
    private fun openSectionAndFinish(section: Section?) {
        if (isActive) {
            val sectionId = entrySectionId
            when {
                sectionId != null -> SectionLauncher.fromSectionId(sectionId).launchSection(this, "social_login")
                section != null -> SectionLauncher.fromSection(section).launchSection(this, "social_login")
            }
            finish()
        }
    }

    /**
     * Receives the token-login response from the Google path. On failure the error dialog is shown
     * and the activity stays open.
     */
    private inner class LoginResultCallback : ApiSubscriber<UserInfo>() {
        override fun onResult(userInfo: UserInfo) {
            if (userInfo.success) {
                completeLogin(userInfo.get())
            } else {
                val errorMessage = userInfo.displaymessage ?: resources.getString(R.string.generic_login_err_msg)
                showErrorDialog(this@ServiceLoginActivity, getString(R.string.generic_login_err_title), errorMessage, true)
            }
        }
    }

    companion object {
        private val LOG = FlipLog.getOrCreateLog("servicelogin")
        /**
         * matches() requires the whole input to be four hyphen-separated groups of four lowercase
         * letters or digits. "ab12-cd34-ef56-gh78" passes, while uppercase letters or an ordinary
         * password such as "secret123" fail.
         */
        private val TOKEN_PATTERN: Pattern = Pattern.compile("[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}")
    }
}
