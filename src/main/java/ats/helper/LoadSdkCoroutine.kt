package ats.helper

import app.consent2.logFine
import app.consent2.logSevere
import com.selmemex.ats.model.SdkStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the SDK configuration, marks the SDK ready and starts the synchronization step;
 * any failure puts the SDK into the error state.
 */
internal class LoadSdkCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                loadSdkConfig(this)
            }
            // Ready is signalled between the two IO steps: a configuration failure skips it, but a
            // sync failure still reaches the error branch after ready was sent.
            triggerSdkReady()
            withContext(Dispatchers.IO) {
                loadSdkSync()
            }
        } catch (e: CancellationException) {
            logFine(scope, "Fetching configuration has been canceled.")
        } catch (e: Exception) {
            // localizedMessage may be null; the completion falls back to a generic text, while the
            // log gets whatever value is present.
            logSevere(scope, e.localizedMessage)
            setSdkStatus(SdkStatus.ERROR)
            dispatchCompletion(false, AtsException(e.localizedMessage ?: "Unknown error occurred!"))
        }
    }
}
