/*
 * Runs one envelope fetch on the IO dispatcher and reports the outcome through dispatchEnvelope,
 * always passing identifierData along. A set envelope is dispatched as a success, and a null one
 * as an AtsException.
 */
package ats.helper

import app.consent2.logFine
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRIdentifierData
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the envelope for the given identifier and hands the result or the error to [dispatchEnvelope].
 */
internal class EnvelopeLookupCoroutine(
    private val identifierData: LRIdentifierData,
    private val map: HashMap<String, String>,
    private val attempt: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The IO block returns its result through this reference, which stays null unless
            // fetchEnvelope sets it.
            val envelope = AtomicReference<Envelope?>()
            withContext(Dispatchers.IO) {
                fetchEnvelope(
                    envelope, map, attempt
                )
            }

            val result = envelope.get()
            if (result != null) {
                dispatchEnvelope(result, null, identifierData)
            } else {
                dispatchEnvelope(null, AtsException("Unable to get the envelope for identifier."), identifierData)
            }
        } catch (e: CancellationException) {
            // A canceled fetch dispatches nothing, so callers get neither envelope nor error. This
            // catch sits before the Exception one because CancellationException is an Exception
            // and would otherwise be reported as a failure.
            logFine(scope, "Fetching envelope has been canceled.")
        } catch (e: Exception) {
            dispatchEnvelope(
                null,
                AtsException("Error occurred while getting the envelope: ${e.message}"),
                identifierData
            )
        }
    }
}
