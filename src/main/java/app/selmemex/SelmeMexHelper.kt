/*
 * Supplies a SelmeMex envelope ID for the signed-in flipboard account, as a suspend function and
 * as an RxJava Observable. getEnvelopeId runs on the IO dispatcher, checks a config switch and
 * normalizes the account email. When that email differs from the last one that produced an
 * envelope, it resets the SDK and the cached ID. With no cached ID, it initializes the SDK unless
 * its status is READY, then fetches an envelope from three hashes of the email. The callback-based
 * SDK calls are bridged to coroutines with suspendCoroutine, and a successful fetch stores the
 * email and the ID in two preference-backed properties that later calls read as a cache.
 */
package app.selmemex

import android.util.Log
import app.feed.text.PreferenceDelegates
import app.math.EmailNormalizer
import app.math.IdentifierHasher
import app.math.lazyDelegate
import ats.helper.CompletionCallback
import ats.helper.EnvelopeListener
import ats.helper.AtsException
import ats.helper.AtsSdkHelper
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRHashedEmailIdentifier
import com.selmemex.ats.model.SdkStatus
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPreferences
import flipboard.toolbox.TaggedLogger
import io.reactivex.rxjava3.core.Observable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper for interacting with the SelmeMex SDK
 */
object SelmeMexHelper {

    private val logger = TaggedLogger("selmemex")
    /**
     * Counts failed SDK initializations in memory only and is never reset here, so after three
     * failures initializeSdk stops calling the SDK for the rest of the process.
     */
    private var sdkInitFailures = 0

    /**
     * Holds the normalized email that produced the stored envelope ID, read and written through
     * the selmemex_last_email_used string preference; getEnvelopeId compares it with the current
     * account to detect a switch.
     */
    private var lastEmailUsed: String? by lazyDelegate {
        with(PreferenceDelegates) {
            SettingsPreferences.getUserPreferences().stringPref("selmemex_last_email_used", null) }
    }

    /**
     * Holds the cached envelope ID in the selmemex_envelope_id preference; it is cleared on an
     * account change and set only when retrieveEnvelopeId succeeds.
     */
    private var envelopeId: String? by lazyDelegate {
        with(PreferenceDelegates) {
            SettingsPreferences.getUserPreferences().stringPref("selmemex_envelope_id", null) }
    }

    private suspend fun initializeSdk(): Boolean {
        return suspendCoroutine { cont ->
            when {
                // For example, three failed callbacks raise the counter 0→1→2→3, so the fourth
                // call lands here and returns false without contacting the SDK.
                sdkInitFailures >= 3 -> {
                    if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[initializeSdk] init failed 3 times already, not trying again")
                    cont.resume(false)
                }
                else -> {

                    if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[initializeSdk] initializing...")
                    // The SDK is re-enabled before initialize on every attempt.
                    AtsSdkHelper.setEnabled(true)
                    AtsSdkHelper.initialize(
                            LRAtsConfiguration("YOUR_SELMEMEX_APP_ID", isTestMode = false),
                            object : CompletionCallback {
                                override fun onComplete(success: Boolean, error: AtsException?) {
                                    when {
                                        success -> if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[initializeSdk] success")
                                        else -> {
                                            if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[initializeSdk] failed, error: ${error?.message}")
                                            // Only a failed callback counts toward the limit of
                                            // three.
                                            sdkInitFailures++
                                        }
                                    }
                                    // The coroutine stays suspended until the SDK invokes
                                    // onComplete, then resumes once with the success flag.
                                    cont.resume(success)
                                }
                            })
                }
            }
        }
    }

    /**
     * Returns the cached or freshly fetched envelope ID, or null when the feature is disabled, the
     * account has no email, or initialization or fetch fails.
     */
    suspend fun getEnvelopeId(): String? {
        return withContext(Dispatchers.IO) {
            when {
                // This config switch short-circuits before any account lookup or SDK call.
                ConfigManager.getConfig().disableSelmeMexUnifiedId -> {
                    if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[getEnvelopeId] DisableSelmeMexUnifiedId = true, returning empty envelope ID")
                    null
                }
                else -> {
                    val account = FlipboardManager.instance.user.getAccount("flipboard")
                    // Both this value and lastEmailUsed are normalized strings, so the comparison
                    // below is like for like; a missing account or email gives null.
                    val accountEmail = if (account?.email != null) EmailNormalizer.normalize(account.email) else null

                    // Reset SDK if account has changed since the last time it was used
                    if (lastEmailUsed != accountEmail) {
                        if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[getEnvelopeId] account changed, resetting SelmeMex SDK")
                        AtsSdkHelper.reset()
                        // lastEmailUsed is not updated here but only after a successful fetch, so
                        // if the fetch fails or the user has no email, the next call sees the
                        // mismatch and resets again.
                        envelopeId = null
                    }

                    // Return current envelope ID if already set
                    when (val currentEnvelopeId = envelopeId) {
                        null -> {
                            // No email, return an empty one
                            when (accountEmail) {
                                null -> {
                                    if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[getEnvelopeId] no email or anonymous user, returning empty envelope ID")
                                    null
                                }
                                else -> {
                                    // Initialize and/or retrieve envelope ID from SelmeMex
                                    when (AtsSdkHelper.status()) {
                                        // Initialization is skipped only for READY. Any other
                                        // status goes through initializeSdk, which returns false
                                        // at once after the failure limit.
                                        SdkStatus.READY -> {
                                            if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[getEnvelopeId] SelmeMex already initialized")
                                            retrieveEnvelopeId(accountEmail)
                                        }
                                        else -> when {
                                            initializeSdk() -> retrieveEnvelopeId(accountEmail)
                                            else -> {
                                                if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[getEnvelopeId] SDK initialization failed, returning empty envelope ID")
                                                null
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        else -> {
                            if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[getEnvelopeId] using current envelope ID: $currentEnvelopeId")
                            currentEnvelopeId
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the callback-based fetchEnvelope into a suspend call that yields the envelope string
     * or null.
     */
    private suspend fun retrieveEnvelopeId(normalizedEmail: String): String? {
        return suspendCoroutine { cont ->
            if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[retrieveEnvelopeId] retrieving...")
            // The identifier carries three hashes of the same normalized email, from
            // IdentifierHasher's primary, secondary and tertiary functions.
            AtsSdkHelper.fetchEnvelope(
                    LRHashedEmailIdentifier(
                            IdentifierHasher.hashPrimary(normalizedEmail),
                            IdentifierHasher.hashSecondary(normalizedEmail),
                            IdentifierHasher.hashTertiary(normalizedEmail)
                    ),
                    object : EnvelopeListener {
                        override fun onEnvelope(envelope: Envelope?, error: AtsException?) {
                            // A null Envelope object and a null envelope string both count as
                            // failure; the error is only logged and nothing is cached.
                            when (val extractedEnvelopeId = envelope?.envelope) {
                                null -> {
                                    if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[retrieveEnvelopeId] failed, envelope: $envelope, error: ${error?.message}")
                                    cont.resume(null)
                                }
                                else -> {
                                    if (TaggedLogger.isEnabled()) Log.d(logger.tag, "[retrieveEnvelopeId] success, envelope: $envelope")
                                    // Email and ID are written together only here, so the cache in
                                    // getEnvelopeId pairs an ID with the email it was fetched for.
                                    lastEmailUsed = normalizedEmail
                                    envelopeId = extractedEnvelopeId
                                    cont.resume(extractedEnvelopeId)
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Each subscription launches its own coroutine in GlobalScope, so every subscriber triggers a
     * separate getEnvelopeId run.
     */
    fun getEnvelopeIdRx(): Observable<String> {
        return Observable.create { emitter ->
            run {
                // Errors thrown while fetching are forwarded to the subscriber
                val exceptionHandler = CoroutineExceptionHandler { _, exception ->
                    emitter.onError(exception)
                }
                GlobalScope.launch(exceptionHandler) {
                    // A null result becomes an empty string because RxJava 3 does not accept null
                    // items; the stream emits one value and completes unless an exception escapes
                    // getEnvelopeId.
                    emitter.onNext(getEnvelopeId() ?: "")
                    emitter.onComplete()
                }
            }
        }
    }
}
