/*
 * Fetches and refreshes envelopes from a remote service through a Retrofit client, then maps the
 * reply onto an Envelope object. Both getEnvelope and refreshEnvelope first push the latest legal
 * rule and geolocation into the optional consent record. They then read that record's consent
 * fields into the request, so those update calls must run before the request is built. Successful
 * replies go through handleResponse, which copies each typed envelope value into its matching
 * slot. Failed replies and thrown exceptions are logged and turn into null.
 */
package selmemex.envelope

import app.consent2.ConsentRecord
import app.consent2.PrivacyConstants
import app.consent2.logFine
import app.consent2.logWarning
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeResponse
import com.selmemex.ats.model.EnvelopeType
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import configuration.ConfigurationProvider
import app.network.BaseUrl
import retrofit2.Response

open class EnvelopeRepository(
    private val retrofitClient: BaseUrl,
    private val configurationProvider: ConfigurationProvider?,
    private val consentTypeProvider: ConsentRecord?
) {
    open suspend fun getEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        identifierType: Int,
        legalRule: LegalRule,
        geolocation: Geolocation,
        applicationType: Int,
        applicationId: String?,
        srcForForceRefresh: Map<String, Any> = emptyMap()
    ): Envelope? {
        // A fresh Envelope is built on every call, so any slot the reply does not mention keeps
        // its initial value.
        val envelope = Envelope()
        // Update consent provider with latest consent values
        consentTypeProvider?.updateConsentValue(legalRule)
        // The value update runs before the type update, and both run before the request. The
        // request reads consentType, consentValue, usStateId and gppString from the record, so a
        // null record sends null for all four.
        consentTypeProvider?.updateConsentType(legalRule, geolocation)
        try {
            // Each identifier travels with its own type argument, which is identifierType only
            // when that identifier is non-null. For example, with only sha256 given, the sha1, md5
            // and customId type slots are all null. A null configuration provider or configuration
            // sends a null pId.
            val response = retrofitClient.getService()
                .getEnvelope(
                    configurationProvider?.getConfiguration()?.pId, if (sha1 != null) identifierType else null,
                    sha1, if (sha256 != null) identifierType else null,
                    sha256, if (md5 != null) identifierType else null,
                    md5, if (customId != null) identifierType else null,
                    customId,
                    consentTypeProvider?.consentType,
                    consentTypeProvider?.consentValue,
                    consentTypeProvider?.usStateId,
                    consentTypeProvider?.gppString,
                    applicationType,
                    applicationId,
                    srcForForceRefresh
                )
            // The true flag marks a first retrieval and changes only the wording of the log
            // messages.
            return if (response.isSuccessful()) {
                handleResponse(response, envelope, true)
            } else {
                logFailure(response.errorBody()?.string(), true)
                null
            }
        } catch (e: Exception) {
            // Any exception, such as a network failure, is logged and reported as null instead of
            // being thrown to the caller.
            logWarning("Failed to retrieve envelope. ${e.message}")
            return null
        }
    }

    /**
     * Asks the service for new values of an existing envelope and writes them back into that same
     * object, which is also returned on success.
     */
    open suspend fun refreshEnvelope(
        envelope: Envelope, legalRule: LegalRule,
        geolocation: Geolocation, applicationType: Int, applicationId: String?
    ): Envelope? {
        // Update consent provider with latest consent values
        consentTypeProvider?.updateConsentValue(legalRule)
        consentTypeProvider?.updateConsentType(legalRule, geolocation)
        try {
            // Only the envelope and envelope24 values are sent, each tagged with its type code
            // only when present; the other slots are not part of the request.
            val response = retrofitClient.getService()
                .refreshEnvelope(
                    configurationProvider?.getConfiguration()?.pId,
                    if (envelope.envelope != null) EnvelopeType.SELMEMEX.code else null,
                    envelope.envelope,
                    if (envelope.envelope24 != null) EnvelopeType.FACEBOOK.code else null,
                    envelope.envelope24,
                    consentTypeProvider?.consentType,
                    consentTypeProvider?.consentValue,
                    consentTypeProvider?.usStateId,
                    consentTypeProvider?.gppString,
                    applicationType,
                    applicationId
                )
            return if (response.isSuccessful()) {
                handleResponse(response, envelope, false)
            } else {
                logFailure(response.errorBody()?.string(), false)
                null
            }
        } catch (e: Exception) {
            logWarning("Failed to refresh envelope. ${e.message}")
            return null
        }
    }

    /**
     * True selects the word retrieve and false selects refresh; a null error body is printed as
     * the text null.
     */
    private fun logFailure(error: String?, isEnvelopeCreated: Boolean) {
        logWarning("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} envelope: $error")
    }

    /**
     * Returns the envelope only for HTTP 200; 204 and every other status code end with null.
     */
    private fun handleResponse(
        response: Response<EnvelopeResponse>,
        envelope: Envelope, isEnvelopeCreated: Boolean
    ): Envelope? {
        when (response.code()) {
            PrivacyConstants.HttpStatus.OK.value -> {
                logFine("${if (isEnvelopeCreated) "Generating new" else "Refreshing"} envelope: ${response.raw().request.url}")
                logFine("Response ${if (isEnvelopeCreated) "get" else "refresh"} envelope: ${response.body()?.envelopes}")
                // A missing body or envelope list leaves the envelope untouched, yet it is still
                // returned, so a 200 with no list yields the unchanged object.
                response.body()?.envelopes?.let {
                    for (envelopeModel in it) {
                        // Entries are matched by type code, and a code not listed here is skipped.
                        // If a type appears twice, the later entry overwrites the earlier one.
                        when (envelopeModel.type) {
                            EnvelopeType.SELMEMEX.code -> {
                                if (envelopeModel.error != null) {
                                    logWarning("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} SelmeMex envelope: ${envelopeModel.error}")
                                    // An entry that carries an error clears its slot. A refresh
                                    // that fails for one type therefore drops that old value while
                                    // the other types keep theirs.
                                    envelope.envelope = null
                                } else {
                                    envelope.envelope = envelopeModel.value
                                }
                            }
                            EnvelopeType.FACEBOOK.code -> {
                                if (envelopeModel.error != null) {
                                    logWarning("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} Facebook envelope: ${envelopeModel.error}")
                                    envelope.envelope24 = null
                                } else {
                                    envelope.envelope24 = envelopeModel.value
                                }
                            }
                            EnvelopeType.PAIR.code -> {
                                if (envelopeModel.error != null) {
                                    logWarning("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} Pair envelope: ${envelopeModel.error}")
                                    envelope.envelope25 = null
                                } else {
                                    envelope.envelope25 = envelopeModel.value
                                }
                            }
                            EnvelopeType.ATSDIRECT.code -> {
                                if (envelopeModel.error != null) {
                                    logWarning("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} ATS Direct envelope: ${envelopeModel.error}")
                                    envelope.envelope26 = null
                                } else {
                                    envelope.envelope26 = envelopeModel.value
                                }
                            }
                            EnvelopeType.GOOGLESSP.code -> {
                                if (envelopeModel.error != null) {
                                    logWarning("Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} Google SSP envelope: ${envelopeModel.error}")
                                    envelope.envelope27 = null
                                } else {
                                    envelope.envelope27 = envelopeModel.value
                                }
                            }
                        }
                    }
                }
                return envelope
            }
            // 204 is logged as a placement configuration problem and falls through to the null
            // return.
            PrivacyConstants.HttpStatus.NO_CONTENT.value -> {
                logWarning("Backend response no content. Please check placement configuration.")
            }
            else -> {
                // Any other status logs the error body with the same retrieve or refresh wording
                // as a failed call.
                logFailure(response.errorBody()?.string(), isEnvelopeCreated)
            }
        }
        return null
    }
}
