package com.selmemex.ats.model

/** Records that the user [userId] matches the deal [dealId] (its identifier is in the deal's bloom filter). */
data class IdentifierDeal(
    val userId: String,
    val dealId: String
)
