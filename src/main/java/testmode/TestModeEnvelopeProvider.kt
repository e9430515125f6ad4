/*
 * Produces envelopes locally instead of requesting them from a server. Both methods ignore all of
 * their arguments. Each call builds a fresh Envelope from CodeGenerator output and logs it. The
 * retrofit client, configuration and consent providers are only passed on to the base repository.
 */
package testmode

import app.consent2.CodeGenerator
import app.consent2.ConsentRecord
import app.consent2.encodeSegments
import app.consent2.logFine
import ats.helper.AtsConfigState
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import selmemex.envelope.EnvelopeRepository
import app.network.BaseUrl

internal class TestModeEnvelopeProvider(
    retrofitClient: BaseUrl,
    configurationProvider: AtsConfigState?,
    consentTypeProvider: ConsentRecord?,
    private val stringGenerator: CodeGenerator = CodeGenerator()
) :
    EnvelopeRepository(retrofitClient, configurationProvider, consentTypeProvider) {
    override suspend fun getEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        identifierType: Int,
        legalRule: LegalRule,
        geolocation: Geolocation,
        applicationType: Int,
        applicationId: String?,
        srcForForceRefresh: Map<String, Any>,
    ): Envelope {
        // Five values in constructor order: three generateEnvelopeId calls with 258, 119 and 400,
        // plus generated tokens and digit codes, each list encoded with encodeSegments.
        return Envelope(
            stringGenerator.generateEnvelopeId(258),
            stringGenerator.generateEnvelopeId(119),
            stringGenerator.generateTokens().encodeSegments(),
            stringGenerator.generateDigitCodes().encodeSegments(),
            stringGenerator.generateEnvelopeId(400)
        ).also { logFine(this, "Envelope generated: $it") }
    }

    /**
     * The given envelope is not reused, so the refreshed envelope is built exactly as in
     * getEnvelope.
     */
    override suspend fun refreshEnvelope(
        envelope: Envelope,
        legalRule: LegalRule,
        geolocation: Geolocation,
        applicationType: Int,
        applicationId: String?
    ): Envelope {
        return Envelope(
            stringGenerator.generateEnvelopeId(258),
            stringGenerator.generateEnvelopeId(119),
            stringGenerator.generateTokens().encodeSegments(),
            stringGenerator.generateDigitCodes().encodeSegments(),
            stringGenerator.generateEnvelopeId(400)
        ).also { logFine(this, "Envelope refreshed: $it") }
    }
}
