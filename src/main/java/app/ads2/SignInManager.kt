/*
 * Runs every account flow: password login, magic-link login and link requests, single sign-on
 * through an external service, and account creation. Each flow builds a request observable from
 * the account service, moves it to IO with results on the main thread through ioToMain, and
 * handles the result in a doOnNext callback that installs or updates the UserSession held by
 * FlipboardManager.instance. Failures pass through reportSignInError, which records a usage event
 * before calling the SignInListener on the main thread; successes pass through notifySignedIn,
 * which logs an analytics event first. Callers then run finishSignIn, and trackActivated reads and
 * clears the pending fields of OnboardingManager.
 */
package app.ads2

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.abtest.ExperimentManager
import flipboard.core.R
import flipboard.io.CacheManager
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.service.UserSession.SyncStatus
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import onboarding.OnboardingManager
import app.rx.ApiSubscriber
import app.math.RxUtils.ioToMain
import util.withRetry

object SignInManager {
    /**
     * The constant name is sent as the analytics "method" value in notifySignedIn and as target_id
     * in trackSignInError, so renaming a constant changes the reported data.
     */
    enum class SignInMethod {
        flipboard, facebook, google, samsung, twitter
    }

    /**
     * fromSmartLock and isSavedCredential decide the smart_lock_usage_type value that
     * notifySignedIn logs; password-based flows set fromSmartLock whenever a Smart Lock id token
     * is supplied and always pass false for isSavedCredential.
     */
    class UserCredential(val email: String, private val fullName: String?, val password: String, private val idToken: String?, val fromSmartLock: Boolean, val isSavedCredential: Boolean) {
        fun getIsFromSmartLock(): Boolean = fromSmartLock
    }

    interface SignInListener {
        /**
         * Callback for when the sign-in attempt fails.
         *
         * @param errorMessage       the message to display to the user
         * @param authFailedUserCredential the email/password entered by the user
         */
        fun onSignInError(errorMessage: String?, authFailedUserCredential: UserCredential?)

        /**
         * Callback for when the sign-in attempt succeeds.
         *
         * @param signInMethod  the method used to sign into the account
         * @param isExistingUser `true` if existing user or `false` if new account created
         * @param userCredential the email/password entered by the user (if applicable)
         */
        fun onSignedIn(signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: UserCredential?)
    }

    /**
     * Submits the activation usage event, marks onboarding state, and logs the same activation to
     * analytics and to Adjust; finishSignIn calls it for new accounts in the briefing-plus mode.
     */
    @JvmStatic
    fun trackActivated(navFrom: String) {
        val category = if (FlipboardManager.instance.isBranchEnabled) {
            EventCategory.branch_firstlaunch
        } else {
            EventCategory.firstlaunch
        }
        val usageEvent = UsageEvent.create(EventAction.activated, category)
                .set(CommonEventData.nav_from, navFrom)
        // Each onboarding field is copied into the event only when set and is cleared right after,
        // so a second call to this method sends none of them unless they are set again.
        val onboardingManager = OnboardingManager
        val method = onboardingManager.method
        if (method != null) {
            usageEvent.set(CommonEventData.method, method)
            onboardingManager.method = null
        }
        val sectionId = onboardingManager.sectionId
        if (sectionId != null) {
            usageEvent.set(CommonEventData.section_id, sectionId)
            onboardingManager.sectionId = null
        }
        val referUrl = onboardingManager.referUrl
        if (referUrl != null) {
            usageEvent.set(CommonEventData.refer_url, referUrl)
            onboardingManager.referUrl = null
        }
        val url = onboardingManager.url
        if (url != null) {
            usageEvent.set(CommonEventData.url, url)
            onboardingManager.url = null
        }
        usageEvent.set(CommonEventData.tracker_token, AdjustTracker.token)
        usageEvent.set(CommonEventData.ad_campaign, AdjustTracker.adCampaign)
        usageEvent.set(CommonEventData.ad_group, AdjustTracker.adGroup)
        usageEvent.submit()
        // Sets the onboarding state to the same value that finishSignIn sets on its non-briefing
        // signup path, so both signup paths leave it equal.
        OnboardingState.state = 3
        val b = Bundle()
        b.putString("source", navFrom)
        FlipboardManager.instance.analytics.logEvent("activated", b)
        val adjustEvent = AdjustEvent("jxr54r")
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * Makes sure the user's locally pending state reaches the server before an account request
     * runs; outside briefing-plus mode the request is returned untouched. Example: with a pending
     * state P, P is uploaded, and the account request is subscribed only once the upload emits.
     */
    private fun upsyncStateThen(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        if (!FlipboardManager.instance.isBriefingPlus) {
            return createObservable
        }
        val user = FlipboardManager.instance.user
        // offlineSync is switched on here even when nothing is pending and the method returns the
        // request unchanged on the next line.
        user.runStateChange {
            user.offlineSync = true
            true
        }
        // The pending state is taken and cleared as soon as this method is called, which is when
        // the caller builds its chain, not when the chain is subscribed.
        val oldState = user.pendingState ?: return createObservable
        user.pendingState = null
        // Upload the pending state first, then continue with the original request.
        return user.putStateAsync(oldState)
                .doOnError(object : Consumer<Throwable> {
                    @Throws(Exception::class)
                    override fun accept(t: Throwable) {
                        CrashReporter.logException(RuntimeException("Error upsyncing state before creating an account", t))
                        // Puts the old state back only if nothing newer has been queued meanwhile,
                        // so a later change is not overwritten by the failed upload.
                        if (user.pendingState == null) {
                            user.pendingState = oldState
                        }
                    }
                })
                .switchMap(object : Function<UserState, ObservableSource<out UserInfo>> {
                    @Throws(Exception::class)
                    override fun apply(userState: UserState): ObservableSource<out UserInfo> {
                        return createObservable
                    }
                })
    }

    /**
     * Turns a password or magic-link login response into either a listener error or a fully
     * installed UserSession. On success the listener hears about it only after the new session's
     * server sync ends, and isExistingUser is always true here.
     */
    private fun handleLoginResult(result: UserInfo, userCredential: UserCredential?, resultListener: SignInListener) {
        if (!result.success) {
            val errorMessage: String?
            val errorCode = result.errorcode
            val whichPassword: Boolean
            // For error code 1102 or 1107 the entered credential is handed back to the listener;
            // with loginDetails.error 3111 the server's own message is shown, otherwise a generic
            // unauthorized message. Any other code, such as 500, gives the "try again later" text
            // and no credential.
            if (errorCode == 1102 || errorCode == 1107) {
                whichPassword = true
                errorMessage = if (result.loginDetails?.error == 3111) {
                    // Use server-provided error message.
                    result.errormessage
                } else {
                    FlipboardManager.instance.context.getString(R.string.generic_unauthorized_err_msg)
                }
            } else {
                whichPassword = false
                errorMessage = FlipboardManager.instance.context.getString(R.string.please_try_again_later)
            }
            // The numeric code becomes the usage-event type as text, for example "1102".
            reportSignInError(resultListener, SignInMethod.flipboard, errorMessage, result.errorcode.toString(), true,
                    if (whichPassword) userCredential else null)
            return
        }
        ExperimentManager.saveServerExperiments(result.experiments)

        // Prefer the value from userInfo.
        var info: UserInfo? = result.userInfo
        // Some responses nest the account under userInfo and some carry it at the top level, so
        // both shapes are accepted.
        if (info == null) {
            // Fallback to the data in the root of the result.
            info = result
        }
        val appManager: FlipboardManager = FlipboardManager.instance
        // A fresh session replaces the current one rather than updating it, so any state held only
        // by the previous UserSession object is dropped.
        val user = UserSession(info.userid)
        user.isMeldeTorEligible = info.apEligible
        user.isMeldeTorEnabled = info.apEnabled
        user.setServices(info.myServices)
        user.magazines = info.magazines
        appManager.user = user
        appManager.user.fetchMagazines()
        appManager.user.fetchNotificationCount()

        // Clear the cache; the result is not used.
        CacheManager.clearCache()
        // Only the two final sync statuses finish the login; any other status reported to this
        // callback is ignored, so the listener is called once the sync has ended, whether it
        // succeeded or failed.
        appManager.user.syncWithServer { _, syncStatus, _ ->
            if (syncStatus == SyncStatus.SYNC_FAILED || syncStatus == SyncStatus.SYNC_SUCCEEDED) {
                FlipboardManager.instance.markFirstLaunchDone()
                notifySignedIn(resultListener, SignInMethod.flipboard, true, userCredential)
            }
        }
    }

    // The sign-in calls under the names the login screen uses.
    fun login(usernameOrEmail: String, password: String, smartLockIdToken: String?, forgetCurrentAccount: Boolean, resultListener: SignInListener) =
        signInWithPassword(usernameOrEmail, password, smartLockIdToken, forgetCurrentAccount, resultListener)

    fun loginWithLink(email: String, token: String, resultListener: SignInListener) = signInWithMagicLink(email, token, resultListener)

    fun signInWithSso(serviceIdentifier: String, token: String, tokenType: String?, apiServerUrl: String?, loginOnly: Boolean, resultListener: SignInListener) =
        signInWithService(serviceIdentifier, token, tokenType, apiServerUrl, loginOnly, resultListener)

    fun requestLoginLink(email: String, onRequestFinish: ((String?) -> Unit)) = requestMagicLink(email, onRequestFinish)

    fun trackFailure(errorType: String?, signInMethod: SignInMethod, userIntentWasLogin: Boolean) =
        trackSignInError(errorType, signInMethod, userIntentWasLogin)

    /**
     * Throws IllegalArgumentException for any identifier serviceForIdentifier does not map.
     */
    fun getSignInMethod(serviceIdentifier: String): SignInMethod = serviceForIdentifier(serviceIdentifier)

    /** After sign-in from the login screen: as [finishSignIn]. */
    fun setupAccount(loggedIntoExistingAccount: Boolean, navFrom: String) = finishSignIn(loggedIntoExistingAccount, navFrom)

    /**
     * True for a user who is not logged in, or when the "pref_pending_account_details" preference
     * is set, which defaults to false when absent.
     */
    @JvmStatic
    fun hasPendingAccount(): Boolean {
        return (FlipboardManager.instance.user.isNotLoggedIn
                || FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false))
    }

    /**
     * The usage event is recorded on the calling thread, and the listener call is posted to the
     * main thread afterwards.
     */
    private fun reportSignInError(resultListener: SignInListener, signInMethod: SignInMethod, errorMessage: String?, errorType: String?, userIntentWasLogin: Boolean, authFailedUserCredential: UserCredential? = null) {
        trackSignInError(errorType, signInMethod, userIntentWasLogin)
        FlipboardManager.instance.runOnMainThread { resultListener.onSignInError(errorMessage, authFailedUserCredential) }
    }

    /**
     * Logs "logged_in" or "created_account" to analytics before the listener call is posted to the
     * main thread.
     */
    private fun notifySignedIn(resultListener: SignInListener, signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: UserCredential?) {
        val eventType = if (isExistingUser) "logged_in" else "created_account"
        val b = Bundle()
        b.putString("method", signInMethod.name)
        // The Smart Lock detail is added only for credentials that came from Smart Lock; password
        // logins without a Smart Lock token log the method alone.
        if (userCredential != null && userCredential.fromSmartLock) {
            b.putString("smart_lock_usage_type", if (userCredential.isSavedCredential) "saved_credential" else "sign_in_hint")
        }
        FlipboardManager.instance.analytics.logEvent(eventType, b)
        FlipboardManager.instance.runOnMainThread { resultListener.onSignedIn(signInMethod, isExistingUser, userCredential) }
    }

    /**
     * Registers a new account with the entered details and tags the request with the app mode as
     * its source. The listener's isExistingUser comes from the response's hasToc, and all failures
     * are reported as signup attempts.
     */
    fun createAccount(usernameOrEmail: String, password: String, fullName: String?, smartLockIdToken: String?, resultListener: SignInListener) {
        val source = if (FlipboardManager.instance.isBriefingPlus) "briefing_plus" else "flipboard"
        val observable = FlipboardManager.instance.contentService.accountService().connectAccount(usernameOrEmail, fullName, password, null, source, smartLockIdToken)
        val clientObservable = ioToMain(observable)
        val onCreateSuccess: Consumer<UserInfo> = object : Consumer<UserInfo> {
            @Throws(Exception::class)
            override fun accept(result: UserInfo) {
                if (!result.success) {
                    reportSignInError(resultListener, SignInMethod.flipboard, result.errormessage, null, false)
                    return
                }
                ExperimentManager.saveServerExperiments(result.experiments)
                var userInfo: UserInfo? = result.userInfo
                if (userInfo == null) {
                    userInfo = result
                }

                val userid = userInfo.userid
                val app = FlipboardManager.instance
                // When the server returns an account other than the current session, a new session
                // is created and synced; otherwise services and magazines are written straight
                // into the current session and the listener is told at once.
                if (userid != app.user.uid) {
                    val user = UserSession(userid)
                    val info: UserInfo = userInfo
                    // The sync callback reads FlipboardManager.instance.user when it fires, so the
                    // services and magazines go to whichever session is installed then, normally
                    // the one assigned just below.
                    user.syncWithServer { _, syncStatus, _ ->
                        if (syncStatus == SyncStatus.SYNC_FAILED || syncStatus == SyncStatus.SYNC_SUCCEEDED) {
                            val currentUser = FlipboardManager.instance.user
                            currentUser.setServices(info.myServices)
                            currentUser.magazines = info.magazines
                            notifySignedIn(resultListener, SignInMethod.flipboard, result.hasToc,
                                    UserCredential(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false))
                        }
                    }
                    app.user = user
                } else {
                    val currentUser = app.user
                    currentUser.setServices(userInfo.myServices)
                    currentUser.magazines = userInfo.magazines
                    notifySignedIn(resultListener, SignInMethod.flipboard, result.hasToc,
                            UserCredential(usernameOrEmail, fullName, password, smartLockIdToken, smartLockIdToken != null, false))
                }
            }
        }
        // The success handler sits inside the observable given to upsyncStateThen, so it runs
        // only after any pending-state upload has finished; the error handler also covers a
        // failed upload.
        val upsyncThen = upsyncStateThen(clientObservable
                .doOnNext(onCreateSuccess))
                .doOnError(object : Consumer<Throwable> {
                    @Throws(Exception::class)
                    override fun accept(it: Throwable) {
                        // A thrown error, including a failed state upload, gives the listener a
                        // null message and records a null error type.
                        reportSignInError(resultListener, SignInMethod.flipboard, null, null, false)
                    }
                })
        upsyncThen.subscribe(ApiSubscriber())
    }

    /**
     * Signs in or creates an account with a token from an external service; loginOnly picks the
     * login or connect call and also whether errors are tracked as "signin" or "signup".
     */
    fun signInWithService(serviceIdentifier: String, token: String, tokenType: String?, apiServerUrl: String?, loginOnly: Boolean, resultListener: SignInListener) {
        // This runs before the token check, so an unsupported identifier throws to the caller
        // instead of reaching the listener.
        val signInMethod = serviceForIdentifier(serviceIdentifier)
        // A blank token is reported as "empty_token" without any request being made.
        if (token.isBlank()) {
            reportSignInError(resultListener, signInMethod, null, "empty_token", loginOnly)
            return
        }
        val observable = if (loginOnly)
            FlipboardManager.instance.contentService.accountService().loginWithSso(serviceIdentifier, token, tokenType, apiServerUrl)
        else
            FlipboardManager.instance.contentService.accountService().connectWithSso(serviceIdentifier, token, tokenType, apiServerUrl)
        // Unlike createAccount, the pending-state upload wraps the raw service request before
        // ioToMain, so the upload and the request share the same thread switch.
        val source = ioToMain(upsyncStateThen(observable))
        val thenUpsync = source
                .doOnNext(object : Consumer<UserInfo> {
                    @Throws(Exception::class)
                    override fun accept(info: UserInfo) {
                        if (info == null) {
                            reportSignInError(resultListener, signInMethod, "Unexpected null response from flap",
                                    "empty_flap_response", loginOnly)
                            return
                        }
                        if (!info.success) {
                            reportSignInError(resultListener, signInMethod, info.errormessage, info.errorcode.toString(), loginOnly)
                            return
                        }
                        ExperimentManager.saveServerExperiments(info.experiments)
                        // Session setup is delegated to loginWithResult; first launch is marked
                        // done here only for pure logins, and the listener gets no credential for
                        // this method.
                        FlipboardManager.instance.loginWithResult(info) { _, _, _ ->
                            if (loginOnly) {
                                FlipboardManager.instance.markFirstLaunchDone()
                            }
                            notifySignedIn(resultListener, signInMethod, info.hasToc, null)
                        }
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    @Throws(Exception::class)
                    override fun accept(e: Throwable) {
                        // The exception message serves as both the text shown to the user and the
                        // tracked error type, and may be null.
                        reportSignInError(resultListener, signInMethod, e.message, e.message, loginOnly)
                    }
                })
        thenUpsync.subscribe(ApiSubscriber())
    }

    /**
     * Logs in with an email or username and a password and passes the response to
     * handleLoginResult together with the credential, so a rejected password can be handed back to
     * the listener.
     */
    fun signInWithCredential(userCredential: UserCredential, forgetCurrentAccount: Boolean, resultListener: SignInListener) {
        val observable = FlipboardManager.instance.contentService.accountService().login(userCredential.email,
                userCredential.password, if (forgetCurrentAccount) true else null)
        val main = ioToMain(observable)
        val then = main
                .doOnNext(object : Consumer<UserInfo> {
                    @Throws(Exception::class)
                    override fun accept(result: UserInfo) {
                        handleLoginResult(result, userCredential, resultListener)
                    }
                })
                .doOnError(object : Consumer<Throwable> {
                    @Throws(Exception::class)
                    override fun accept(it: Throwable) {
                        val app = FlipboardManager.instance
                        val errorMessage: String
                        // A thrown error is reported with the offline message when no network is
                        // connected, otherwise with the generic retry message.
                        if (!app.networkManager.isConnected()) {
                            errorMessage = app.context.getString(R.string.fl_account_login_failed_offline_message)
                        } else {
                            errorMessage = app.context.getString(R.string.please_try_again_later)
                        }
                        reportSignInError(resultListener, SignInMethod.flipboard, errorMessage, null, true)
                    }
                })
        then.subscribe(ApiSubscriber())
    }

    /**
     * Wraps the entered values in a credential whose fromSmartLock is true exactly when a Smart
     * Lock id token is present.
     */
    fun signInWithPassword(usernameOrEmail: String, password: String, smartLockIdToken: String?, forgetCurrentAccount: Boolean, resultListener: SignInListener) {
        signInWithCredential(UserCredential(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false),
                forgetCurrentAccount, resultListener)
    }

    /**
     * Logs in with the token from an emailed link; results and thrown errors are handled the same
     * way as a password login.
     */
    fun signInWithMagicLink(email: String, token: String, resultListener: SignInListener) {
        val observable = FlipboardManager.instance.contentService.accountService().loginWithMagicLink(email, token)
        val magicLink = ioToMain(observable)
        val consumer: Consumer<UserInfo> = object : Consumer<UserInfo> {
            @Throws(Exception::class)
            override fun accept(result: UserInfo) {
                // No credential is passed, so even error codes 1102 and 1107 give the listener a
                // null credential.
                handleLoginResult(result, null, resultListener)
            }
        }
        val errorConsumer: Consumer<Throwable> = object : Consumer<Throwable> {
            @Throws(Exception::class)
            override fun accept(it: Throwable) {
                val app = FlipboardManager.instance
                val errorMessage: String = if (!app.networkManager.isConnected()) {
                    app.context.getString(R.string.fl_account_login_failed_offline_message)
                } else {
                    app.context.getString(R.string.please_try_again_later)
                }
                reportSignInError(resultListener, SignInMethod.flipboard, errorMessage, null, true)
            }
        }
        magicLink.doOnNext(consumer).doOnError(errorConsumer).subscribe(ApiSubscriber())
    }

    /**
     * "googleplus" maps to google, and no identifier maps to the flipboard method, which belongs
     * to the password and link flows.
     */
    fun serviceForIdentifier(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "twitter" -> SignInMethod.twitter
            "googleplus" -> SignInMethod.google
            "facebook" -> SignInMethod.facebook
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Asks the server to email a sign-in link; onRequestFinish receives null on success and a
     * user-facing message otherwise.
     */
    fun requestMagicLink(email: String, onRequestFinish: ((String?) -> Unit)) {
        val observable = FlipboardManager.instance.contentService.accountService().requestMagicLink(email)
        val main = ioToMain(observable)
        // withRetry is applied after the thread switch, so retries resubscribe to the whole IO
        // request.
        val retry = main.withRetry()
        val consumer: Consumer<FlapObjectResult<*>> = object : Consumer<FlapObjectResult<*>> {
            @Throws(Exception::class)
            override fun accept(result: FlapObjectResult<*>) {
                val errorCode: String? = null
                if (result.success) {
                    onRequestFinish(errorCode)
                    return
                }
                val errorCode1 = result.errorcode
                val error: String
                if (errorCode1 == 1102 || errorCode1 == 1107) {
                    error = FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                } else {
                    error = FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                }
                onRequestFinish(error)
            }
        }
        // Errors thrown by the stream, including after retries, reach onRequestFinish through
        // ErrorMessageConsumer.
        retry.doOnNext(consumer).doOnError(ErrorMessageConsumer(onRequestFinish)).subscribe(ApiSubscriber())
    }

    /**
     * Records a display_error event; nav_from is "signin" for login attempts and "signup" for
     * account creation, for example a failed createAccount logs "signup".
     */
    fun trackSignInError(errorType: String?, signInMethod: SignInMethod, userIntentWasLogin: Boolean) {
        val usageEvent = UsageEvent.create(EventAction.display_error, UsageEvent.EventCategory.general)
        usageEvent.set(CommonEventData.type, errorType)
        usageEvent.set(CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (userIntentWasLogin) "signin" else "signup")
        usageEvent.submit()
    }

    /**
     * @param isLogin True if this is a login, false if it is signup.
     */
    fun finishSignIn(isLogin: Boolean, navFrom: String) {
        // Signup only: briefing-plus mode sends the activation events, the other mode just sets
        // the onboarding state, and both add the topic-picker sections.
        if (!isLogin) {
            if (FlipboardManager.instance.isBriefingPlus) {
                trackActivated(navFrom)
            } else {
                OnboardingState.state = 3
            }
            FirstLaunchHelper.addTopicPickerSections()
        }
        val app = FlipboardManager.instance
        // Login and signup both mark first launch done, reset the session flag and drop the stored
        // "key_playstore_flipit_redirect" preference.
        app.markFirstLaunchDone()
        app.sessionFlag = false
        app.sharedPreferences.edit().remove("key_playstore_flipit_redirect").apply()
    }

    /** Whether the user still has to sign in before acting as an account (a read-only, anonymous user). */
    @JvmStatic
    fun requiresAccount(): Boolean = FlipboardManager.instance.user.isReadOnly
}
