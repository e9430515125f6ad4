/*
 * Requests an envelope for a hashed identifier from the envelope repository. When one comes back,
 * it is stored under a key built from the identifier map. A missing service, a missing repository
 * or an unknown location each yield null before any request is made.
 */
package app.identifier

import app.consent2.logWarning
import app.network.BaseUrl
import ats.helper.AtsConfigState
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import selmemex.envelope.EnvelopeService

/**
 * Gets the envelope of an identifier (its hashes by kind: "sha1", "sha256", "md5", "customId")
 * through the envelope service's repository, and keeps it as the identifier's last envelope.
 * [retrofitClient] is the identifier api.
 */
class IdentifierService(
    val retrofitClient: BaseUrl,
    private val configurationProvider: AtsConfigState?,
    private val envelopeService: EnvelopeService?
) {
    suspend fun getEnvelope(
        identifier: Map<String, String>,
        identifierType: Int,
        legalRule: LegalRule,
        geolocation: Geolocation?
    ): Envelope? {
        // A null service or a null repository ends here with null, before the location is checked,
        // so no warning is logged in that case.
        val repository = envelopeService?.getRepository() ?: return null
        if (geolocation == null) {
            logWarning("Unable to get the envelope: the device's location is unknown.")
            return null
        }
        // Hash kinds absent from the map are passed as null, and the last argument is always null
        // here.
        val envelope = repository.getEnvelope(
            identifier["sha1"], identifier["sha256"], identifier["md5"], identifier["customId"],
            identifierType, legalRule, geolocation, APPLICATION_TYPE_ANDROID, null
        )
        // Sorting makes the key independent of map order: {sha256=b, md5=a} gives
        // "md5=a,sha256=b", so the same identifier always reaches the same stored entry.
        val key = identifier.toSortedMap().entries.joinToString(",") { "${it.key}=${it.value}" }
        // A null envelope stores nothing, leaving whatever was stored under that key untouched by
        // this call.
        envelope?.let { envelopeService.storeEnvelope(key, it) }
        return envelope
    }

    companion object {
        /** Application type of Android apps at the envelope api ("at"). */
        const val APPLICATION_TYPE_ANDROID = 2
    }
}
