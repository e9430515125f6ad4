/*
 * One deal from the bloom filter service, decoded by kotlinx.serialization with every field
 * optional, so missing keys become null.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/**
 * A deal as the bloom filter service lists it: its id and name (the name also names the filter
 * file), status ("active" for the deals in use), version, expiry and creation dates (epoch
 * seconds), and the filter's parameters (salt, number of inputs, size in bytes, accuracy).
 */
@Serializable
data class BloomFilterResponse(
    val dealId: String? = null,
    val dealName: String? = null,
    val status: String? = null,
    val version: Int? = null,
    val expiryDate: Long? = null,
    val salt: String? = null,
    val inputSize: Int? = null,
    val sizeInBytes: Long? = null,
    val dateCreated: Long? = null,
    val accuracy: Double? = null,
    val creator: String? = null
) {
    /**
     * The match ignores case, so "Active" and "ACTIVE" both count; a null or other status gives
     * false.
     */
    fun isActive(): Boolean = status.equals(STATUS_ACTIVE, ignoreCase = true)

    companion object {
        const val STATUS_ACTIVE = "active"
    }
}
