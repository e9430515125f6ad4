package com.selmemex.ats.model

/**
 * A deal's bloom filter as kept in the database: the deal's id and name, the path of the downloaded
 * filter file (null until it is on disk), its status and version, its expiry and creation dates
 * (epoch milliseconds), and the filter's parameters (salt, number of inputs, size in bytes,
 * accuracy) and creator.
 */
data class BloomFilterData(
    val dealId: String,
    val filePath: String?,
    val dealName: String?,
    val status: String?,
    val version: Int?,
    val expiryDate: Long?,
    val salt: String?,
    val inputSize: Int?,
    val sizeInBytes: Long?,
    val dateCreated: Long?,
    val accuracy: Double?,
    val creator: String?
)
