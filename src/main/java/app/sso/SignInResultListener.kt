/*
 * Receives each provider's outcome. Success carries the token, an optional token type and an
 * optional API server URL, while errors carry a service id, a message and an error type.
 */
package app.sso

import app.ads2.SignInManager

interface SignInResultListener {
    fun onSignInSuccess(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?)

    fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?)

    fun onSignInCancel(signInMethod: SignInManager.SignInMethod)
}
