/*
 * Runs as a coroutine block. It builds a map from hash name to hash value and passes it to
 * LRAtsManagerHelper.fetchIdentifiers, together with a type code and the original identifier data.
 */
package ats.helper

import com.selmemex.ats.model.LRHashedEmailIdentifier
import com.selmemex.ats.model.LRIdentifierData
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope

/**
 * Turns the requested identifier into the identifier values to look up (by kind) and starts the
 * envelope lookup for them.
 */
internal class EnvelopeRequestCoroutine(
    private val identifierData: LRIdentifierData
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val identifier = HashMap<String, String>()
        // Any identifier that is not a hashed e-mail keeps type 0 and leaves the map empty.
        var identifierType = IDENTIFIER_TYPE_OTHER
        if (identifierData is LRHashedEmailIdentifier) {
            identifierType = IDENTIFIER_TYPE_EMAIL
            // Null and empty hashes are left out; for example, a hashed e-mail with only sha256
            // set gives a map holding just "sha256".
            identifierData.sha1?.takeIf { it.isNotEmpty() }?.let { identifier["sha1"] = it }
            identifierData.sha256?.takeIf { it.isNotEmpty() }?.let { identifier["sha256"] = it }
            identifierData.md5?.takeIf { it.isNotEmpty() }?.let { identifier["md5"] = it }
        }
        // An empty map is reported as a failure to every waiting listener.
        LRAtsManagerHelper.fetchIdentifiers(identifier, identifierType, identifierData)
    }

    companion object {
        /** Identifier type of hashed e-mail addresses at the envelope api ("it"). */
        const val IDENTIFIER_TYPE_EMAIL = 4
        /**
         * The type code sent for every identifier that is not a hashed e-mail.
         */
        const val IDENTIFIER_TYPE_OTHER = 0
    }
}
