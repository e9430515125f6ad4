/*
 * Prepares the SDK for use by raising LOADING, loading the configuration and starting the
 * services. It then requires the device country to be enabled and consent under the current legal
 * rule. Each failed check throws IllegalArgumentException, which the caller must handle.
 */
package ats.helper

import app.consent2.logFine
import app.consent2.logWarning
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the configuration and checks country and consent; throws when the SDK can't be used.
 */
internal suspend fun loadSdkConfig(scope: CoroutineScope) {
    triggerEvent(
        LREvent.LOADING
    )
    val context = getContext()
    if (context == null) {
        throw IllegalArgumentException("Context is null.")
    }

    if (getConfiguration()?.isTestMode() == true) {
        logWarning(
            scope,
            "\n-------------------------------------------------------------------\nSDK is in test mode.  'Test Mode' feature is to be deprecated soon.\n-------------------------------------------------------------------"
        )
    }

    loadConfiguration()
    logFine(scope, "${getConfigService()?.configuration}")

    initEnvelopeService()
    initServices()

    val isCountryEnabled = isCountryEnabled()
    if (!isCountryEnabled) {
        throw  IllegalArgumentException("Device country is not enabled in ATS placement.")
    }
    val legalRule = getLegalRule()
    // The rule is stored before consent is checked, so it stays set even when the consent check
    // below throws.
    setLegalRule(legalRule)

    val hasConsent = checkConsentFor(legalRule)

    logFine(scope, "Consent present: $hasConsent")
    if (!hasConsent) {
        throw  IllegalArgumentException("No consent provided by user!")
    }
}
