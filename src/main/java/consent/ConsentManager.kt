/*
 * Keeps one process-wide stream for the consent answer and a check of whether ads must still wait.
 * isWaitingForConsent is computed afresh on each call, and onConsentDecided posts the answer on
 * the stream that consentReady returns.
 */
package consent

import app.consent.ConsentHelper
import app.rx.EventSubject
import app.settings.InternalToolsFragment
import flipboard.service.FlipboardManager

/**
 * Whether ads must wait for the user's consent choice, and the event that ends the wait. Under the
 * GDPR no ad is requested until the user answered the consent prompt; the answer (true when
 * accepted) is sent on [consentReady], and feeds that held their ad requests make them then.
 */
object ConsentManager {
    /**
     * One subject, shared by every caller of consentReady.
     */
    private val consentReady = EventSubject<Boolean>()

    @JvmStatic
    fun consentReady(): EventSubject<Boolean> = consentReady

    /** True while the GDPR applies (and its consent is switched on) and no choice is stored yet. */
    @JvmStatic
    fun isWaitingForConsent(): Boolean {
        val context = FlipboardManager.instance.context
        // The checks run left to right and stop at the first false, so with the internal switch
        // off the consent helper is never consulted.
        return InternalToolsFragment.isGdprConsentEnabled &&
            ConsentHelper.gdprApplies(context) &&
            !ConsentHelper.hasGdprDecision(context)
    }

    /** The user made a consent choice; waiting feeds may request their ads. */
    @JvmStatic
    fun onConsentDecided(accepted: Boolean) {
        // Each call posts again; nothing here stops a second decision from being sent.
        consentReady.post(accepted)
    }
}
