/*
 * Holds one identifier's envelopes in mutable fields, so the database can fill a fresh instance
 * field by field. createdAt defaults to the time of construction.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/**
 * The envelopes issued for one identifier: the main envelope and those for the partner formats
 * (24 Facebook, 25 PAIR, 26 Google SSP, 27 ATS direct). A field is null when none was issued.
 */
@Serializable
class Envelope(
    var envelope: String? = null,
    var envelope24: String? = null,
    var envelope25: String? = null,
    var envelope26: String? = null,
    var envelope27: String? = null,
    /** When the envelopes were fetched, in epoch milliseconds. */
    var createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Leaves out createdAt, so envelopes fetched at different times print alike.
     */
    override fun toString(): String =
        "Envelope(envelope=$envelope, envelope24=$envelope24, envelope25=$envelope25, envelope26=$envelope26, envelope27=$envelope27)"
}
