/*
 * Every call is passed on to LRAtsManagerHelper, which holds the library's state; this object
 * keeps only the consent flag. A reset runs as a coroutine on the main dispatcher, so reset()
 * returns before the reset has happened.
 */
package ats.helper

import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The ATS library's public face: switch it on or off, start it with a configuration, ask for the
 * envelope of an identifier, reset it. The work is done by [LRAtsManagerHelper].
 */
object AtsSdkHelper {
    /**
     * The user's consent to share personal information where no privacy law applies (no consent
     * tool); null while it has not been given either way.
     */
    var consentForNoLegislation: Boolean? = null
        set(value) {
            field = value
            // Only an explicit true allows everything; both null (not yet asked) and false pass
            // false.
            LRAtsManagerHelper.setAllowAll(value == true)
        }

    /** Disabling stops the library; enabling lets it be initialized again. */
    fun setEnabled(enabled: Boolean) {
        LRAtsManagerHelper.isDisabled = !enabled
    }

    /**
     * Starts the library with [configuration]; [callback] hears how it went. A null configuration
     * throws NullPointerException, as the library cannot start without one.
     */
    fun initialize(configuration: LRAtsConfiguration?, callback: CompletionCallback) {
        // The !! throws before LRAtsManagerHelper is reached, so a null configuration leaves its
        // state as it was.
        LRAtsManagerHelper.initialize(configuration!!, callback)
    }

    fun status(): SdkStatus = LRAtsManagerHelper.sdkStatus

    /** Asks for the envelope of [identifier]; [listener] gets it or the error. */
    fun fetchEnvelope(identifier: LRIdentifierData, listener: EnvelopeListener) {
        LRAtsManagerHelper.requestEnvelope(identifier, listener)
    }

    /**
     * A second name for fetchEnvelope; it makes the same request.
     */
    fun getEnvelope(identifier: LRIdentifierData, listener: EnvelopeListener) = fetchEnvelope(identifier, listener)

    /** Stops the library and deletes its state and stored data; it must be initialized again. */
    fun reset() {
        // Each call makes a new scope and keeps no job, so the caller can neither cancel the reset
        // nor learn when it has ended.
        CoroutineScope(Dispatchers.Main).launch(block = ResetSdkCoroutine())
    }

    fun getSdkVersion(): String = LRAtsManagerHelper.getSdkVersion()
}
