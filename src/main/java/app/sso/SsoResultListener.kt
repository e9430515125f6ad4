/*
 * Maps the generic sign-in callbacks onto SSO-named ones: each SignInResultListener method gets a
 * default body that forwards its arguments unchanged to the matching onSso method, so implementers
 * write only those three.
 */
package app.sso

import app.ads2.SignInManager

/**
 * A screen that hears the single sign-on providers under its own names: a token received, an
 * error, a cancel.
 */
interface SsoResultListener : SignInResultListener {
    fun onSsoTokenReceived(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?)

    fun onSsoError(serviceId: String, errorMessage: String?, errorType: String?)

    fun onSsoCancelled(signInMethod: SignInManager.SignInMethod)

    /**
     * Overriding this in an implementer would cut onSsoTokenReceived out of the path.
     */
    override fun onSignInSuccess(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?) =
        onSsoTokenReceived(serviceId, token, tokenType, apiServerUrl)

    override fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?) =
        onSsoError(serviceId, errorMessage, errorType)

    override fun onSignInCancel(signInMethod: SignInManager.SignInMethod) = onSsoCancelled(signInMethod)
}
