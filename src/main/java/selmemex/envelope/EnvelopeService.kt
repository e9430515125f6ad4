/*
 * Holds a replaceable envelope repository and passes envelope storage to the database. When the
 * database is null, storing does nothing and lookups return null.
 */
package selmemex.envelope

import ats.helper.AtsConfigState
import com.selmemex.ats.database.AtsDatabase
import com.selmemex.ats.model.Envelope

/**
 * Gets envelopes through its [EnvelopeRepository] (set once the placement's approval is known,
 * or given up front in test mode) and keeps the last one of each identifier in [database].
 */
class EnvelopeService(
    private var repository: EnvelopeRepository?,
    private val database: AtsDatabase?,
    private val configurationProvider: AtsConfigState?
) {
    fun getRepository(): EnvelopeRepository? = repository

    /**
     * Can be swapped or cleared with null at any time; getRepository returns whatever was set
     * last.
     */
    fun setRepository(repository: EnvelopeRepository?) {
        this.repository = repository
    }

    /** Keeps [envelope] as the last one fetched for [identifierKey]. */
    fun storeEnvelope(identifierKey: String, envelope: Envelope) {
        database?.storeEnvelope(identifierKey, envelope)
    }

    /** The envelope last fetched for [identifierKey], or null. */
    fun getStoredEnvelope(identifierKey: String): Envelope? = database?.getStoredEnvelope(identifierKey)
}
