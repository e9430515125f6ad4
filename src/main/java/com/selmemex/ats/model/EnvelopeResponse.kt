/*
 * Decodes the identity service's envelope answer; a missing list decodes as null.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/** The identity service's answer to an envelope request: one entry per envelope type. */
@Serializable
class EnvelopeResponse(val envelopes: List<EnvelopeValue>? = null) {

    /** One envelope of the answer: its type code, and its value or the error that kept it back. */
    @Serializable
    class EnvelopeValue(val type: Int, val value: String? = null, val error: String? = null) {
        /**
         * Each entry may carry a value, an error or neither, and all three are printed.
         */
        override fun toString(): String = "EnvelopeValue(type=$type, value=$value, error=$error)"
    }
}
