/*
 * This is a plain interface, not a fun interface, so Kotlin callers implement it with an object
 * expression.
 */
package ats.helper

import com.selmemex.ats.model.Envelope

/**
 * Gets the envelope asked for, or the error that kept it from being made.
 */
interface EnvelopeListener {
    fun onEnvelope(envelope: Envelope?, error: AtsException?)
}
